/*
 * Chooses, at construction, which row groups of a file to read. A row group without a column-index
 * store is always kept. For a row group with one, each indexed column's pages become statistics,
 * and the predicate is asked whether any page might match. The group is dropped as soon as one
 * indexed column has no such page. The kept groups form an immutable list, which ParquetRowReader
 * reads together with the data source.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.prestosql.parquet.ParquetCorruptionException;
import io.prestosql.parquet.predicate.Predicate;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.internal.column.columnindex.ColumnIndex;
import org.apache.parquet.internal.column.columnindex.OffsetIndex;
import org.apache.parquet.internal.filter2.columnindex.ColumnIndexStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The row groups of a file to read: those given, less any whose column index shows that no page
 * of some column can satisfy the predicate.
 */
public class RowGroupReader {
    private static final Logger LOG = LoggerFactory.getLogger(RowGroupReader.class);

    private final ParquetFileDataSource dataSource;

    private final List<BlockMetaData> rowGroups;

    public RowGroupReader(ParquetFileDataSource dataSource, Predicate predicate, List<BlockMetaData> rowGroups,
                          List<Optional<ColumnIndexStore>> columnIndexes) throws ParquetCorruptionException {
        this.dataSource = dataSource;
        ImmutableList.Builder<BlockMetaData> selected = ImmutableList.builder();
        // columnIndexes is read at the same positions as rowGroups, so it needs an entry for every
        // row group.
        for (int i = 0; i < rowGroups.size(); i++) {
            // With no store, nothing can rule the group out, so it is kept.
            if (!columnIndexes.get(i).isPresent() || pagesMayMatch(predicate, rowGroups.get(i), columnIndexes.get(i).get())) {
                selected.add(rowGroups.get(i));
            } else {
                // Dropped groups are only logged, at debug level.
                LOG.debug("use ColumnIndex filter RowGroup");
            }
        }
        this.rowGroups = selected.build();
    }

    private boolean pagesMayMatch(Predicate predicate, BlockMetaData block, ColumnIndexStore store)
            throws ParquetCorruptionException {
        for (ColumnChunkMetaData column : block.getColumns()) {
            ColumnIndex columnIndex = store.getColumnIndex(column.getPath());
            // A column without a column index cannot exclude the group, so it is skipped.
            if (columnIndex == null) {
                continue;
            }
            // Reached only when a column index exists; ColumnIndexReader keeps both indexes
            // paired, and would otherwise throw MissingOffsetIndexException.
            OffsetIndex offsetIndex = store.getOffsetIndex(column.getPath());
            // Built with repetition and definition levels of 0, giving only the path and type.
            ColumnDescriptor descriptor = new ColumnDescriptor(column.getPath().toArray(), column.getPrimitiveType(), 0, 0);
            boolean anyPage = false;
            // Stops at the first page that might match.
            for (int page = 0; page < offsetIndex.getPageCount() && !anyPage; page++) {
                // The page's row count is its last row index minus its first, plus one, with the
                // total row count passed to bound the last page. For example, rows 100 to 199 give
                // 100.
                long rows = offsetIndex.getLastRowIndex(page, block.getRowCount()) - offsetIndex.getFirstRowIndex(page) + 1;
                Statistics.Builder statistics = Statistics.getBuilderForReading(column.getPrimitiveType())
                        .withNumNulls(columnIndex.getNullCounts() == null ? 0 : columnIndex.getNullCounts().get(page));
                // Pages that hold only nulls have no min or max, so their statistics carry just
                // the null count.
                if (!columnIndex.getNullPages().get(page)) {
                    statistics.withMin(bytes(columnIndex.getMinValues().get(page)))
                            .withMax(bytes(columnIndex.getMaxValues().get(page)));
                }
                // The predicate sees one page's statistics as if they described a whole chunk of
                // that many rows.
                anyPage = predicate.matches(rows, ImmutableMap.of(descriptor, statistics.build()), dataSource.getId(), false);
            }
            // No page of this column can match, so no row of the group can satisfy the predicate.
            if (!anyPage) {
                return false;
            }
        }
        return true;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Copies through a duplicate so that the index's own buffer position is not moved.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    public ParquetFileDataSource getDataSource() {
        return dataSource;
    }

    public List<BlockMetaData> getRowGroups() {
        return rowGroups;
    }
}
