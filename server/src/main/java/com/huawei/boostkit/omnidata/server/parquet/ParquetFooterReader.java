/*
 * Reads a Parquet footer twice. The first pass uses the engine's MetadataReader to get the
 * ParquetMetadata that is returned. The second reads the raw footer bytes from the file tail and
 * decodes the Thrift FileMetaData. From that, it copies column-index and offset-index references
 * onto the matching ColumnChunkMetaData, and records bloom-filter offsets in the caller's map. Row
 * groups and columns are matched by position, and each loop stops at the shorter of its two lists.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import io.prestosql.parquet.ParquetCorruptionException;
import io.prestosql.parquet.reader.MetadataReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.format.ColumnChunk;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.format.Util;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.internal.hadoop.metadata.IndexReference;

/**
 * Reads a Parquet footer with the column-index and offset-index references and the bloom-filter
 * offsets that the engine's footer reader leaves out.
 */
public final class ParquetFooterReader {
    /**
     * The file ends with a four-byte footer length followed by a four-byte magic.
     */
    private static final int FOOTER_TAIL_LENGTH = Integer.BYTES + 4;

    private ParquetFooterReader() {
    }

    /**
     * @param columnChunkCache receives the bloom-filter offset of each column chunk that has one
     */
    public static ParquetMetadata readFooter(FSDataInputStream inputStream, Path path, long fileSize,
                                             Map<ColumnChunkMetaData, Long> columnChunkCache) throws IOException {
        ParquetMetadata footer = MetadataReader.readFooter(inputStream, path, fileSize);
        byte[] tail = new byte[FOOTER_TAIL_LENGTH];
        // Reads the last eight bytes of the file.
        inputStream.readFully(fileSize - FOOTER_TAIL_LENGTH, tail);
        // The first four tail bytes hold the footer length, in little-endian order.
        int footerLength = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The length must be positive and must fit before the tail; for example, with a file size
        // of 1000, a length of 995 exceeds 992 and is rejected.
        if (footerLength <= 0 || footerLength > fileSize - FOOTER_TAIL_LENGTH) {
            throw new ParquetCorruptionException("Invalid footer length %s in %s", footerLength, path);
        }
        byte[] footerBytes = new byte[footerLength];
        // The footer ends just before the tail; for example, with a file size of 1000 and length
        // 200, it starts at 792.
        inputStream.readFully(fileSize - FOOTER_TAIL_LENGTH - footerLength, footerBytes);
        FileMetaData fileMetaData = Util.readFileMetaData(new ByteArrayInputStream(footerBytes));
        List<BlockMetaData> blocks = footer.getBlocks();
        List<RowGroup> rowGroups = fileMetaData.getRow_groups();
        // Row group i of the engine's metadata is paired with row group i of the Thrift metadata.
        for (int group = 0; group < blocks.size() && group < rowGroups.size(); group++) {
            List<ColumnChunkMetaData> columns = blocks.get(group).getColumns();
            List<ColumnChunk> chunks = rowGroups.get(group).getColumns();
            for (int column = 0; column < columns.size() && column < chunks.size(); column++) {
                ColumnChunk chunk = chunks.get(column);
                ColumnChunkMetaData metaData = columns.get(column);
                // Set only when present, so the reference otherwise stays unset, and
                // ColumnIndexReader skips any column whose reference is null.
                if (chunk.isSetColumn_index_offset()) {
                    metaData.setColumnIndexReference(new IndexReference(chunk.getColumn_index_offset(),
                            chunk.getColumn_index_length()));
                }
                if (chunk.isSetOffset_index_offset()) {
                    metaData.setOffsetIndexReference(new IndexReference(chunk.getOffset_index_offset(),
                            chunk.getOffset_index_length()));
                }
                // The bloom-filter offset is inside the chunk's own metadata, which may be absent.
                if (chunk.isSetMeta_data() && chunk.getMeta_data().isSetBloom_filter_offset()) {
                    // Keyed by the metadata object itself, which is how BloomFilterStore later
                    // finds the offset.
                    columnChunkCache.put(metaData, chunk.getMeta_data().getBloom_filter_offset());
                }
            }
        }
        return footer;
    }
}
