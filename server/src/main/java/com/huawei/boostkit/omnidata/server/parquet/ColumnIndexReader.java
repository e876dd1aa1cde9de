/*
 * Builds, eagerly in create, an in-memory store of the column index and offset index for each
 * requested column of one row group. Each index's bytes are read at the offset and length the
 * footer gave, then decoded with Parquet's format utilities. Columns that are not requested, or
 * that lack either reference, are skipped, so both maps always hold the same keys. A missing
 * column index reads as null, while a missing offset index throws.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import io.prestosql.parquet.ParquetDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.internal.column.columnindex.ColumnIndex;
import org.apache.parquet.internal.column.columnindex.OffsetIndex;
import org.apache.parquet.internal.filter2.columnindex.ColumnIndexStore;
import org.apache.parquet.internal.hadoop.metadata.IndexReference;

/**
 * Reads the column and offset indexes of a row group's columns.
 */
public final class ColumnIndexReader implements ColumnIndexStore {
    private final Map<ColumnPath, ColumnIndex> columnIndexes = new HashMap<>();

    private final Map<ColumnPath, OffsetIndex> offsetIndexes = new HashMap<>();

    /**
     * Instances are made only by create, which fills the maps.
     */
    private ColumnIndexReader() {
    }

    /**
     * The indexes of the given columns of the row group that have both.
     */
    public static ColumnIndexStore create(ParquetDataSource dataSource, BlockMetaData block, Set<ColumnPath> paths) {
        ColumnIndexReader store = new ColumnIndexReader();
        try {
            for (ColumnChunkMetaData column : block.getColumns()) {
                IndexReference columnIndex = column.getColumnIndexReference();
                IndexReference offsetIndex = column.getOffsetIndexReference();
                // Both references are needed, so a column with only one of them gets no entry in
                // either map.
                if (!paths.contains(column.getPath()) || columnIndex == null || offsetIndex == null) {
                    continue;
                }
                // The column's primitive type is passed so that the min and max values are
                // interpreted with the right type.
                store.columnIndexes.put(column.getPath(), ParquetMetadataConverter.fromParquetColumnIndex(
                        column.getPrimitiveType(), Util.readColumnIndex(read(dataSource, columnIndex))));
                store.offsetIndexes.put(column.getPath(), ParquetMetadataConverter.fromParquetOffsetIndex(
                        Util.readOffsetIndex(read(dataSource, offsetIndex))));
            }
        } catch (IOException e) {
            // I/O errors from decoding are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return store;
    }

    private static ByteArrayInputStream read(ParquetDataSource dataSource, IndexReference reference) {
        // Reads the whole index in one positioned read of the length the reference gives.
        byte[] bytes = new byte[reference.getLength()];
        dataSource.readFully(reference.getOffset(), bytes);
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public ColumnIndex getColumnIndex(ColumnPath column) {
        // Null means the column has no index, so callers must check before asking for the offset
        // index.
        return columnIndexes.get(column);
    }

    @Override
    public OffsetIndex getOffsetIndex(ColumnPath column) {
        OffsetIndex offsetIndex = offsetIndexes.get(column);
        if (offsetIndex == null) {
            // Unlike getColumnIndex, asking for an absent offset index is an error.
            throw new MissingOffsetIndexException(column);
        }
        return offsetIndex;
    }
}
