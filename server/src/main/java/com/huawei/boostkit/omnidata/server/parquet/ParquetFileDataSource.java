/*
 * Implements the engine's Parquet data source on top of a Hadoop input stream. Every read is a
 * positioned readFully, which fills the whole requested range or throws. Successful reads add to
 * running totals of bytes read and nanoseconds spent reading.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import io.prestosql.parquet.ParquetDataSource;
import io.prestosql.parquet.ParquetDataSourceId;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * A Parquet file read through a Hadoop input stream.
 */
public class ParquetFileDataSource implements ParquetDataSource {
    private final ParquetDataSourceId id;

    private final long size;

    private final FSDataInputStream inputStream;

    /**
     * Total bytes from every successful read since construction.
     */
    private long readBytes;

    /**
     * Total time spent in successful reads, in nanoseconds.
     */
    private long readTimeNanos;

    public ParquetFileDataSource(ParquetDataSourceId id, long size, FSDataInputStream inputStream,
                                 ParquetReaderOptions options) {
        this.id = id;
        this.size = size;
        this.inputStream = inputStream;
    }

    @Override
    public ParquetDataSourceId getId() {
        return id;
    }

    @Override
    public long getReadBytes() {
        return readBytes;
    }

    @Override
    public long getReadTimeNanos() {
        return readTimeNanos;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void readFully(long position, byte[] buffer) {
        readFully(position, buffer, 0, buffer.length);
    }

    @Override
    public void readFully(long position, byte[] buffer, int bufferOffset, int bufferLength) {
        long start = System.nanoTime();
        try {
            // A positioned read, so the stream's current offset is not used; a short file makes it
            // throw.
            inputStream.readFully(position, buffer, bufferOffset, bufferLength);
        } catch (IOException e) {
            // Converted to unchecked, with the source id and position in the message.
            throw new UncheckedIOException("Error reading from " + id + " at position " + position, e);
        }
        // The counters are updated only after a read succeeds, so a failed read adds nothing.
        readTimeNanos += System.nanoTime() - start;
        readBytes += bufferLength;
    }

    @Override
    public void close() throws IOException {
        // Closes the underlying stream.
        inputStream.close();
    }
}
