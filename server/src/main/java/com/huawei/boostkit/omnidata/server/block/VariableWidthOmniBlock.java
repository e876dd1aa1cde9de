/*
 * Presents a varchar vector as the engine's variable-width block. Most reads take each value's
 * bytes straight from the vector. The slice-based reads of the base class get one contiguous copy
 * of all values and a table of offsets, built lazily on the first call to getRawSlice or
 * getPositionOffset. Sizes are summed from value lengths. Regions and copies are new blocks over a
 * slice or a copy of the vector.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.prestosql.spi.block.AbstractVariableWidthBlock;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockUtil;

import java.util.function.BiConsumer;

import nova.hetu.omniruntime.vector.VarcharVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Variable-width values (varchar, char, varbinary) over a vector.
 */
public class VariableWidthOmniBlock
        extends AbstractVariableWidthBlock<byte[]> {
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(VariableWidthOmniBlock.class).instanceSize();

    private final int positionCount;

    private final VarcharVec values;

    /**
     * Read once at construction, so mayHaveNull does not ask the vector again.
     */
    private final boolean hasNull;

    /**
     * All values in one slice, as the engine's encoding reads them, built on first use.
     */
    private Slice rawSlice;

    /**
     * positionCount + 1 start offsets into rawSlice. The array is set in the same step as rawSlice
     * and is null until then.
     */
    private int[] offsets;

    public VariableWidthOmniBlock(int positionCount, VarcharVec values) {
        this.positionCount = positionCount;
        this.values = values;
        this.hasNull = values.hasNull();
    }

    @Override
    protected Slice getRawSlice(int position) {
        // The copy covers every position, so the position argument is not used. Values "ab", "",
        // "xyz" give offsets {0, 2, 2, 5} and a slice of 5 bytes.
        if (rawSlice == null) {
            offsets = new int[positionCount + 1];
            for (int i = 0; i < positionCount; i++) {
                offsets[i + 1] = offsets[i] + values.get(i).length;
            }
            rawSlice = Slices.allocate(offsets[positionCount]);
            for (int i = 0; i < positionCount; i++) {
                rawSlice.setBytes(offsets[i], values.get(i));
            }
        }
        return rawSlice;
    }

    @Override
    protected int getPositionOffset(int position) {
        // This call only makes sure the offsets table exists before it is read.
        getRawSlice(position);
        return offsets[position];
    }

    @Override
    protected boolean isEntryNull(int position) {
        return values.isNull(position);
    }

    @Override
    public int getSliceLength(int position) {
        checkReadablePosition(position);
        // The length comes straight from the vector, so the raw slice is not built.
        return values.get(position).length;
    }

    @Override
    public int getPositionCount() {
        return positionCount;
    }

    @Override
    public long getSizeInBytes() {
        return getRegionSizeInBytes(0, positionCount);
    }

    /**
     * The value bytes of the region plus an offset and a null flag a position.
     */
    @Override
    public long getRegionSizeInBytes(int positionOffset, int length) {
        BlockUtil.checkValidRegion(positionCount, positionOffset, length);
        // Each position costs 4 bytes for an offset and 1 byte for a null flag. Three positions of
        // lengths 2, 0 and 3 give 15 + 5 = 20.
        long size = (Integer.BYTES + Byte.BYTES) * (long) length;
        for (int i = positionOffset; i < positionOffset + length; i++) {
            size += values.get(i).length;
        }
        return size;
    }

    @Override
    public long getPositionsSizeInBytes(boolean[] positions) {
        long size = 0;
        // positions must have at least positionCount entries, and index i stands for position i.
        for (int i = 0; i < positionCount; i++) {
            if (positions[i]) {
                size += Integer.BYTES + Byte.BYTES + values.get(i).length;
            }
        }
        return size;
    }

    @Override
    public long getRetainedSizeInBytes() {
        return INSTANCE_SIZE + values.getCapacityInBytes();
    }

    @Override
    public void retainedBytesForEachPart(BiConsumer<Object, Long> consumer) {
        consumer.accept(values, values.getCapacityInBytes());
        consumer.accept(this, (long) INSTANCE_SIZE);
    }

    @Override
    public Block<byte[]> copyPositions(int[] positions, int offset, int length) {
        BlockUtil.checkArrayRange(positions, offset, length);
        // The new block holds length positions over a vector copied from the given positions.
        return new VariableWidthOmniBlock(length, values.copyPositions(positions, offset, length));
    }

    @Override
    public Block<byte[]> getRegion(int positionOffset, int length) {
        BlockUtil.checkValidRegion(positionCount, positionOffset, length);
        // The new block is built over the vector's slice of the region.
        return new VariableWidthOmniBlock(length, values.slice(positionOffset, length));
    }

    @Override
    public Block<byte[]> copyRegion(int positionOffset, int length) {
        // This returns the same kind of block that getRegion builds.
        return getRegion(positionOffset, length);
    }

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public boolean mayHaveNull() {
        return hasNull;
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    @Override
    public void close() {
        values.close();
    }

    @Override
    public byte[] get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
