/*
 * Describes one split of a Parquet file by path, byte start, byte length and a column-lookup flag.
 * Under DataSource's type info it is written to JSON with "@type" set to "hdfs-parquet", so it
 * reads back as this class. Only the path is required, and equals and hashCode cover all four
 * fields.
 */
package com.huawei.boostkit.omnidata.model.datasource.hdfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.boostkit.omnidata.model.datasource.DataSource;

import java.util.Objects;

/**
 * A split of a Parquet file on a Hadoop file system: the row groups whose midpoint lies in
 * [start, start + length).
 */
public class HdfsParquetDataSource extends DataSource {
    private final String path;

    private final long start;

    private final long length;

    private final boolean useParquetColumnNames;

    @JsonCreator
    public HdfsParquetDataSource(@JsonProperty("path") String path,
                                 @JsonProperty("start") long start,
                                 @JsonProperty("length") long length,
                                 @JsonProperty("useParquetColumnNames") boolean useParquetColumnNames) {
        this.path = Objects.requireNonNull(path, "path is null");
        // Start and length are not checked. The example passes 0 and Long.MAX_VALUE to cover a
        // whole file, and the reader test passes 0 and 1.
        this.start = start;
        this.length = length;
        this.useParquetColumnNames = useParquetColumnNames;
    }

    @JsonProperty
    public String getPath() {
        return path;
    }

    @JsonProperty
    public long getStart() {
        return start;
    }

    @JsonProperty
    public long getLength() {
        return length;
    }

    /**
     * Columns are looked up by name instead of by field id.
     */
    @JsonProperty
    public boolean isUseParquetColumnNames() {
        return useParquetColumnNames;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HdfsParquetDataSource)) {
            return false;
        }
        HdfsParquetDataSource that = (HdfsParquetDataSource) other;
        return path.equals(that.path) && start == that.start && length == that.length
                && useParquetColumnNames == that.useParquetColumnNames;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, start, length, useParquetColumnNames);
    }
}
