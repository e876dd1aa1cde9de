/*
 * Groups the per-file settings that ParquetRowReader passes to the engine's ParquetReader: the
 * writer string, the column IO for the requested columns, the time zone, the memory context and
 * the reader options. Every field is final and set once in the constructor, and nothing is
 * computed from them here.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import io.prestosql.memory.context.AggregatedMemoryContext;

import java.util.Optional;

import org.apache.parquet.io.MessageColumnIO;
import org.joda.time.DateTimeZone;

/**
 * How the columns of a file are decoded: the writer, the requested columns, the time zone, the
 * memory context and the reader options.
 */
public class ColumnChunkReader {
    private final Optional<String> fileCreatedBy;

    private final MessageColumnIO messageColumnIO;

    private final DateTimeZone timeZone;

    /**
     * The memory context that the reader's allocations are accounted against.
     */
    private final AggregatedMemoryContext systemMemoryContext;

    /**
     * ParquetRowReader uses these options for the largest block size a read may return.
     */
    private final ParquetReaderOptions options;

    public ColumnChunkReader(Optional<String> fileCreatedBy, MessageColumnIO messageColumnIO, DateTimeZone timeZone,
                             AggregatedMemoryContext systemMemoryContext, ParquetReaderOptions options) {
        this.fileCreatedBy = fileCreatedBy;
        this.messageColumnIO = messageColumnIO;
        this.timeZone = timeZone;
        this.systemMemoryContext = systemMemoryContext;
        this.options = options;
    }

    public Optional<String> getFileCreatedBy() {
        return fileCreatedBy;
    }

    public MessageColumnIO getMessageColumnIO() {
        return messageColumnIO;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public AggregatedMemoryContext getSystemMemoryContext() {
        return systemMemoryContext;
    }

    public ParquetReaderOptions getOptions() {
        return options;
    }
}
