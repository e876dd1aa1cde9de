package com.huawei.boostkit.omnidata.server.parquet;

import io.prestosql.parquet.Field;
import io.prestosql.parquet.reader.ParquetReader;
import io.prestosql.spi.block.Block;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the selected row groups batch by batch, one column block at a time.
 */
public class ParquetRowReader implements Closeable {
    private final ParquetReader reader;

    public ParquetRowReader(ColumnChunkReader columnChunkReader, RowGroupReader rowGroupReader) {
        this.reader = new ParquetReader(columnChunkReader.getFileCreatedBy(), columnChunkReader.getMessageColumnIO(),
                rowGroupReader.getRowGroups(), rowGroupReader.getDataSource(), columnChunkReader.getTimeZone(),
                columnChunkReader.getSystemMemoryContext(), columnChunkReader.getOptions().getMaxReadBlockSize());
    }

    /**
     * The row count of the next batch; 0 or less at the end.
     */
    public int nextBatch() {
        return reader.nextBatch();
    }

    public Block readBlock(Field field) throws IOException {
        return reader.readBlock(field);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
