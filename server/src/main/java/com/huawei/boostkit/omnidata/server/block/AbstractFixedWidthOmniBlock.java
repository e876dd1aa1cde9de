/*
 * Wraps a fixed-width vector as an engine Block. Subclasses supply the shallow object size, the
 * width of one value, the vector type and create(); this class answers size, null, filter, region
 * and copy queries from that vector. getRegion, copyPositions and getSingleValueBlock build a new
 * block of the subclass's own type through create(), over a slice or a copy of the vector.
 * mayHaveNull reports the vector's null state as read once in the constructor.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockUtil;

import java.util.function.BiConsumer;
import java.util.function.Function;

import nova.hetu.omniruntime.vector.Vec;

/**
 * What the fixed-width blocks over a vector share, as IntArrayOmniBlock does it: each position
 * counts its value bytes plus 1 null-flag byte.
 *
 * @param <T> the boxed value type
 * @param <V> the vector type
 */
public abstract class AbstractFixedWidthOmniBlock<T, V extends Vec<V>>
        implements Block<T> {
    protected final V values;

    /**
     * Shallow size of the concrete block object; it is added to the vector's capacity for the
     * retained size and reported as its own part.
     */
    private final int instanceSize;

    /**
     * Width of one value in bytes, such as Double.BYTES (8) for the double block.
     */
    private final int valueBytes;

    private final int positionCount;

    private final boolean hasNull;

    protected AbstractFixedWidthOmniBlock(int instanceSize, int valueBytes, int positionCount, V values) {
        this.instanceSize = instanceSize;
        this.valueBytes = valueBytes;
        this.positionCount = positionCount;
        this.values = values;
        this.hasNull = values.hasNull();
    }

    /**
     * A block of this type over the vector.
     */
    protected abstract Block<T> create(int positionCount, V vector);

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public long getRetainedSizeInBytes() {
        return instanceSize + values.getCapacityInBytes();
    }

    public void setClosable(boolean closable) {
        values.setClosable(closable);
    }

    /**
     * The offset is not used, because every position costs the same; the long cast keeps the
     * product from overflowing int. For doubles, 100 positions give (8 + 1) * 100 = 900 bytes.
     */
    @Override
    public long getRegionSizeInBytes(int positionOffset, int length) {
        return (valueBytes + Byte.BYTES) * (long) length;
    }

    @Override
    public long getSizeInBytes() {
        return getRegionSizeInBytes(0, positionCount);
    }

    /**
     * Only the number of true entries matters: used = {true, false, true} with 8-byte values gives
     * 2 * 9 = 18 bytes.
     */
    @Override
    public long getPositionsSizeInBytes(boolean[] used) {
        return getRegionSizeInBytes(0, BlockUtil.countUsedPositions(used));
    }

    @Override
    public int getPositionCount() {
        return positionCount;
    }

    /**
     * A null position counts 0 bytes, not valueBytes.
     */
    @Override
    public long getEstimatedDataSizeForStats(int position) {
        return isNull(position) ? 0 : valueBytes;
    }

    /**
     * The two parts together add up to getRetainedSizeInBytes().
     */
    @Override
    public void retainedBytesForEachPart(BiConsumer<Object, Long> consumer) {
        consumer.accept(values, values.getCapacityInBytes());
        consumer.accept(this, (long) instanceSize);
    }

    @Override
    public void close() {
        values.close();
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    @Override
    public boolean mayHaveNull() {
        return hasNull;
    }

    @Override
    public boolean isNull(int position) {
        // Checked here so that a position outside the block fails with IllegalArgumentException
        // before the vector is read.
        checkPosition(position);
        return values.isNull(position);
    }

    @Override
    public Block<T> getSingleValueBlock(int position) {
        // Goes through copyPositions, so the single-value block gets a copied vector rather than a
        // slice of this one.
        checkPosition(position);
        return copyPositions(new int[]{position}, 0, 1);
    }

    @Override
    public Block<T> copyPositions(int[] positions, int offset, int length) {
        BlockUtil.checkArrayRange(positions, offset, length);
        return create(length, values.copyPositions(positions, offset, length));
    }

    @Override
    public Block<T> getRegion(int positionOffset, int length) {
        // The region is checked against positionCount before slicing; the new block's position
        // count is length.
        BlockUtil.checkValidRegion(positionCount, positionOffset, length);
        return create(length, values.slice(positionOffset, length));
    }

    @Override
    public Block<T> copyRegion(int positionOffset, int length) {
        // This block's vector is closed once the region is taken, so only the returned block
        // should be used afterwards.
        Block<T> region = getRegion(positionOffset, length);
        values.close();
        return region;
    }

    protected void checkPosition(int position) {
        // Valid positions run from 0 to positionCount - 1.
        if (position < 0 || position >= positionCount) {
            throw new IllegalArgumentException("position is not valid");
        }
    }

    /**
     * Each position holds one value, so only offset 0 is accepted.
     */
    protected void checkOffset(int position, int offset) {
        checkPosition(position);
        if (offset != 0) {
            throw new IllegalArgumentException("offset must be zero");
        }
    }

    /**
     * Tests only the positions listed in outputs[0..size), nulls as null, and packs the matching
     * ones from the front of ids. Returns how many matched.
     */
    @Override
    public int filter(int[] outputs, int size, int[] ids, Function<Object, Boolean> test) {
        // The write index never passes the read index, so ids may be the same array as outputs.
        // For example, outputs = {4, 1, 7} and size 3, with positions 4 and 7 passing, give ids[0]
        // = 4, ids[1] = 7 and a return value of 2.
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (test.apply(get(outputs[i]))) {
                ids[index++] = outputs[i];
            }
        }
        return index;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{positionCount=" + positionCount + '}';
    }
}
