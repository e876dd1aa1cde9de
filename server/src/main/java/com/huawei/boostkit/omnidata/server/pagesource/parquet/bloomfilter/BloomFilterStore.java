/*
 * Finds and reads the bloom filters of one row group's filtered columns. The constructor keeps,
 * for each filtered column, the bloom-filter offset that footer reading placed in the shared map.
 * getBloomFilter reads from the file at that offset. It first decodes a Thrift compact header of
 * unknown length from a read of at most 256 bytes, then reads the bitset that follows, sized by
 * the header. Columns without an offset give empty.
 */
package com.huawei.boostkit.omnidata.server.pagesource.parquet.bloomfilter;

import io.prestosql.hive.$internal.parquet.org.apache.thrift.TException;
import io.prestosql.hive.$internal.parquet.org.apache.thrift.protocol.TCompactProtocol;
import io.prestosql.hive.$internal.parquet.org.apache.thrift.transport.TIOStreamTransport;
import io.prestosql.parquet.ParquetDataSource;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.parquet.format.BloomFilterHeader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;

/**
 * The bloom filters of a row group's filtered columns, read from the offsets the footer gives.
 */
public class BloomFilterStore {
    /**
     * Room for a bloom-filter header, whose encoded length is not stored.
     */
    private static final int MAX_HEADER_LENGTH = 256;

    private final ParquetDataSource dataSource;

    /**
     * Offsets only for columns that are both filtered and listed in the footer's bloom-filter map.
     */
    private final Map<ColumnPath, Long> bloomFilterOffsets = new HashMap<>();

    public BloomFilterStore(ParquetDataSource dataSource, BlockMetaData block, Set<ColumnPath> columnsFiltered,
                            Map<ColumnChunkMetaData, Long> columnChunkCache) {
        this.dataSource = dataSource;
        for (ColumnChunkMetaData column : block.getColumns()) {
            if (columnsFiltered.contains(column.getPath()) && hasBloomFilter(column, columnChunkCache)) {
                // The map is keyed by this row group's column metadata objects, as
                // ParquetFooterReader.readFooter fills it.
                bloomFilterOffsets.put(column.getPath(), columnChunkCache.get(column));
            }
        }
    }

    public static boolean hasBloomFilter(ColumnChunkMetaData column, Map<ColumnChunkMetaData, Long> columnChunkCache) {
        // A column counts as having a filter exactly when footer reading recorded an offset for
        // it.
        return columnChunkCache.containsKey(column);
    }

    public Optional<BloomFilter2> getBloomFilter(ColumnPath columnPath) {
        Long offset = bloomFilterOffsets.get(columnPath);
        if (offset == null) {
            return Optional.empty();
        }
        // Reads 256 bytes, or fewer near the end of the file; for example, with a file size of
        // 1000 and offset 900, it reads 100.
        byte[] headerBytes = new byte[(int) Math.min(MAX_HEADER_LENGTH, dataSource.getSize() - offset)];
        dataSource.readFully(offset, headerBytes);
        ByteArrayInputStream headerStream = new ByteArrayInputStream(headerBytes);
        BloomFilterHeader header = new BloomFilterHeader();
        try {
            // Decoding consumes only the header's bytes, and the stream's remaining count shows
            // how many were left unused.
            header.read(new TCompactProtocol(new TIOStreamTransport(headerStream)));
        } catch (TException e) {
            // Thrift decode failures surface as an unchecked I/O error naming the column.
            throw new UncheckedIOException(new java.io.IOException("Invalid bloom filter header of " + columnPath, e));
        }
        byte[] bitset = new byte[header.getNumBytes()];
        // The bitset starts right after the header. For example, if 256 bytes were read and 230
        // remain, the header is 26 bytes long and the bitset starts at offset+26.
        dataSource.readFully(offset + headerBytes.length - headerStream.available(), bitset);
        return Optional.of(new BloomFilter2(bitset));
    }
}
