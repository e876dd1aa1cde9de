package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.util.BloomFilter;

import nova.hetu.omniruntime.vector.DoubleVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Double values over a vector; the engine reads a double as the long holding its bits.
 */
public class DoubleArrayOmniBlock
        extends AbstractFixedWidthOmniBlock<Double, DoubleVec> {
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(DoubleArrayOmniBlock.class).instanceSize();

    public DoubleArrayOmniBlock(int positionCount, DoubleVec values) {
        super(INSTANCE_SIZE, Double.BYTES, positionCount, values);
    }

    @Override
    protected Block<Double> create(int positionCount, DoubleVec vector) {
        return new DoubleArrayOmniBlock(positionCount, vector);
    }

    @Override
    public long getLong(int position, int offset) {
        checkOffset(position, offset);
        return Double.doubleToLongBits(values.get(position));
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeLong(Double.doubleToLongBits(values.get(position)));
        blockBuilder.closeEntry();
    }

    @Override
    public String getEncodingName() {
        return "LONG_ARRAY";
    }

    /**
     * Narrows an existing selection: a position stays selected only if it already was and its
     * stored value passes the filter.
     */
    @Override
    public boolean[] filter(BloomFilter filter, boolean[] selected) {
        for (int i = 0; i < getPositionCount(); i++) {
            selected[i] = selected[i] && filter.test(values.get(i));
        }
        return selected;
    }

    @Override
    public Double get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
