/*
 * Wraps an omniruntime IntVec as a Presto Block of integers, so its values and null flags are read
 * through the Block interface. One constructor adopts an existing vector; the other copies arrays
 * into a new one. Accessors check positions against positionCount before reading. Region, copy and
 * single-value methods return new blocks over sliced, copied or new vectors. The two filter
 * methods narrow a selection of positions by a Bloom filter or by a predicate.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.block.BlockUtil;
import io.prestosql.spi.util.BloomFilter;

import java.util.function.BiConsumer;
import java.util.function.Function;

import nova.hetu.omniruntime.vector.IntVec;

import org.openjdk.jol.info.ClassLayout;

public class IntArrayOmniBlock
        implements Block<Integer> {
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(IntArrayOmniBlock.class).instanceSize();

    private final int positionCount;
    private final IntVec values;
    private final long sizeInBytes;
    private final long retainedSizeInBytes;

    private boolean hasNull;

    public IntArrayOmniBlock(int positionCount, IntVec values) {
        this.positionCount = positionCount;
        this.values = values;
        // Counts one int plus one byte per position, so 10 positions give 5 * 10 = 50 bytes; the
        // long cast keeps large counts from overflowing int.
        sizeInBytes = (Integer.BYTES + Byte.BYTES) * (long) positionCount;
        retainedSizeInBytes = INSTANCE_SIZE + this.values.getCapacityInBytes();
        // Taken from the vector, so it reflects whatever null flags the adopted vector already
        // holds.
        hasNull = values.hasNull();
    }

    public IntArrayOmniBlock(int arrayOffset, int positionCount, byte[] nulls, int[] valueArray) {
        if (arrayOffset < 0) {
            throw new IllegalArgumentException("arrayOffset is negative");
        }
        if (positionCount < 0) {
            throw new IllegalArgumentException("positionCount is negative");
        }
        this.positionCount = positionCount;

        // Checked before the vector is allocated: with arrayOffset 2 and an array of 10, at most 8
        // positions fit.
        if (valueArray.length - arrayOffset < positionCount) {
            throw new IllegalArgumentException("values length is less than positionCount");
        }

        values = new IntVec(positionCount);
        // Copies valueArray from arrayOffset into the new vector starting at index 0, so the block
        // itself always begins at position 0.
        values.put(valueArray, 0, arrayOffset, positionCount);

        if (nulls != null && nulls.length - arrayOffset < positionCount) {
            throw new IllegalArgumentException("isNull length is less than positionCount");
        }
        if (nulls != null) {
            values.setNulls(0, nulls, arrayOffset, positionCount);
            // Set whenever a nulls array is given, even if none of its entries marks a null, so
            // mayHaveNull can report true for a block with no nulls.
            hasNull = true;
        }

        sizeInBytes = (Integer.BYTES + Byte.BYTES) * (long) positionCount;
        retainedSizeInBytes = INSTANCE_SIZE + values.getCapacityInBytes();
    }

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public long getRetainedSizeInBytes() {
        return retainedSizeInBytes;
    }

    public void setClosable(boolean closable) {
        values.setClosable(closable);
    }

    @Override
    public long getRegionSizeInBytes(int positionOffset, int length) {
        // Depends only on length; the offset does not change the size.
        return (Integer.BYTES + Byte.BYTES) * (long) length;
    }

    @Override
    public long getSizeInBytes() {
        return sizeInBytes;
    }

    @Override
    public long getPositionsSizeInBytes(boolean[] used) {
        // Only entries set to true count, so used = {true, false, true} gives 2 * 5 = 10 bytes.
        return (Integer.BYTES + Byte.BYTES) * (long) BlockUtil.countUsedPositions(used);
    }

    @Override
    public int getPositionCount() {
        return positionCount;
    }

    @Override
    public long getEstimatedDataSizeForStats(int position) {
        return isNull(position) ? 0 : Integer.BYTES;
    }

    public void retainedBytesForEachPart(BiConsumer<Object, Long> consumer) {
        // Reports the vector's values for positions 0 to positionCount with the vector's capacity,
        // then the block instance with its layout size.
        consumer.accept(values.get(0, positionCount), (long) values.getCapacityInBytes());
        consumer.accept(this, (long) INSTANCE_SIZE);
    }

    @Override
    public int getInt(int position, int offset) {
        checkPosition(position);
        if (offset != 0) {
            throw new IllegalArgumentException("offset must be zero");
        }
        return values.get(position);
    }

    @Override
    public long getLong(int position, int offset) {
        // Widens the stored int, so the same offset rule and position check apply.
        return getInt(position, offset);
    }

    @Override
    public void close() {
        values.close();
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    public boolean mayHaveNull() {
        return this.hasNull;
    }

    @Override
    public boolean isNull(int position) {
        checkPosition(position);
        return values.isNull(position);
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeInt(values.get(position));
        blockBuilder.closeEntry();
    }

    @Override
    public Block getSingleValueBlock(int position) {
        checkPosition(position);
        return new IntArrayOmniBlock(
                0,
                1,
                isNull(position) ? new byte[]{1} : null,
                new int[]{values.get(position)});
    }

    @Override
    public Block copyPositions(int[] positions, int offset, int length) {
        BlockUtil.checkArrayRange(positions, offset, length);
        IntVec copyVec = values.copyPositions(positions, offset, length);
        // The new block adopts the copied vector and takes its size from length, not from this
        // block.
        return new IntArrayOmniBlock(length, copyVec);
    }

    @Override
    public Block getRegion(int positionOffset, int length) {
        BlockUtil.checkValidRegion(getPositionCount(), positionOffset, length);
        IntVec regionVec = values.slice(positionOffset, length);
        return new IntArrayOmniBlock(length, regionVec);
    }

    public Block copyRegion(int positionOffset, int length) {
        BlockUtil.checkValidRegion(getPositionCount(), positionOffset, length);
        IntVec copyVec = values.slice(positionOffset, length);
        // Closes this block's own vector after slicing, so this block is left with a closed
        // vector.
        values.close();
        return new IntArrayOmniBlock(length, copyVec);
    }

    public String getEncodingName() {
        return "INT_ARRAY";
    }

    private void checkPosition(int position) {
        if (position < 0 || position >= getPositionCount()) {
            throw new IllegalArgumentException("position is not valid");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("IntArrayOmniBlock{");
        sb.append("positionCount=").append(getPositionCount());
        sb.append('}');
        return sb.toString();
    }

    public boolean[] filter(BloomFilter filter, boolean[] selected) {
        for (int i = 0; i < positionCount; i++) {
            // ANDs each result into the caller's array in place and returns that same array, which
            // must hold at least positionCount entries.
            selected[i] = selected[i] && filter.test(values.get(i));
        }
        return selected;
    }

    /**
     * Writes each position from outputs that passes test into ids in order and returns how many
     * were written; with outputs {0, 2, 5}, size 3 and only position 2 passing, ids[0] = 2 and the
     * result is 1.
     */
    public int filter(int[] outputs, int size, int[] ids, Function<Object, Boolean> test) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (values.isNull(outputs[i])) {
                // Null positions are passed to test as null rather than skipped.
                if (test.apply(null)) {
                    ids[index++] = outputs[i];
                }
            } else if (test.apply(values.get(outputs[i]))) {
                ids[index++] = outputs[i];
            }
        }
        return index;
    }

    @Override
    public Integer get(int i) {
        // Unlike the other accessors, this does not call checkPosition, and a null position
        // returns null instead of an int.
        if (values.isNull(i)) {
            return null;
        } else {
            return values.get(i);
        }
    }
}
