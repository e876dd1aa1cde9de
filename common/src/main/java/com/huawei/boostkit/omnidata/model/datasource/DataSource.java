package com.huawei.boostkit.omnidata.model.datasource;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;

/**
 * Where a task reads its data; the JSON names the kind of source.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes(@JsonSubTypes.Type(value = HdfsParquetDataSource.class, name = "hdfs-parquet"))
public abstract class DataSource {
}
