package com.huawei.boostkit.omnidata.server.parquet;

import io.airlift.units.DataSize;

/**
 * How Parquet files are read: whether column indexes prune row groups, and the largest block a
 * read may return.
 */
public class ParquetReaderOptions {
    private static final DataSize DEFAULT_MAX_READ_BLOCK_SIZE = new DataSize(16, DataSize.Unit.MEGABYTE);

    public boolean isUseColumnIndex() {
        return true;
    }

    public DataSize getMaxReadBlockSize() {
        return DEFAULT_MAX_READ_BLOCK_SIZE;
    }
}
