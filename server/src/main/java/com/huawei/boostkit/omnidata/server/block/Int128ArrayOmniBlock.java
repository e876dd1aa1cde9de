/*
 * Presents a vector of 128-bit decimals as a fixed-width block of 16 bytes per position, with each
 * value held as an array of two longs. getLong picks one of the two longs by byte offset, and
 * writePositionTo writes both of them in the same order.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;

import nova.hetu.omniruntime.vector.Decimal128Vec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Long decimal values over a vector, two longs a position.
 */
public class Int128ArrayOmniBlock
        extends AbstractFixedWidthOmniBlock<long[], Decimal128Vec> {
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(Int128ArrayOmniBlock.class).instanceSize();

    public Int128ArrayOmniBlock(int positionCount, Decimal128Vec values) {
        // The width is 2 * 8 = 16 bytes per position.
        super(INSTANCE_SIZE, 2 * Long.BYTES, positionCount, values);
    }

    @Override
    protected Block<long[]> create(int positionCount, Decimal128Vec vector) {
        return new Int128ArrayOmniBlock(positionCount, vector);
    }

    /**
     * Each position holds two longs, at offsets 0 and 8.
     */
    @Override
    public long getLong(int position, int offset) {
        checkPosition(position);
        // Only the starts of the two longs are accepted. Offset 8 gives 8 / 8 = index 1, offset 0
        // gives index 0, and an offset such as 4 throws.
        if (offset != 0 && offset != Long.BYTES) {
            throw new IllegalArgumentException("offset must be 0 or 8");
        }
        return values.get(position)[offset / Long.BYTES];
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        // Index 0 is written before index 1, the same order in which getLong maps offsets 0 and 8.
        blockBuilder.writeLong(values.get(position)[0]);
        blockBuilder.writeLong(values.get(position)[1]);
        blockBuilder.closeEntry();
    }

    @Override
    public String getEncodingName() {
        return "INT128_ARRAY";
    }

    @Override
    public long[] get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
