/*
 * Presents a container vector as the engine's row block, with the field blocks passed in by the
 * caller. Each row takes exactly one position in every field, even a null row. Because of that,
 * the field offsets are simply 0 to positionCount. The null flags are copied once from the
 * container at construction. The size methods add up the container and the field blocks, and close
 * releases the container.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.AbstractRowBlock;
import io.prestosql.spi.block.Block;

import java.util.function.BiConsumer;

import nova.hetu.omniruntime.vector.ContainerVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Rows over a container vector; each field is a block over the field's vector, and a null row
 * still holds a position in every field.
 */
public class RowOmniBlock<T>
        extends AbstractRowBlock<T> {
    private static final int INSTANCE_SIZE = ClassLayout.parseClass(RowOmniBlock.class).instanceSize();

    private final int positionCount;

    private final ContainerVec values;

    private final Block[] fieldBlocks;

    private final int[] fieldBlockOffsets;

    private final boolean[] rowIsNull;

    public RowOmniBlock(int positionCount, ContainerVec values, Block[] fieldBlocks) {
        super(fieldBlocks.length);
        this.positionCount = positionCount;
        this.values = values;
        this.fieldBlocks = fieldBlocks;
        // The array holds positionCount + 1 entries, and row i spans field positions offsets[i] to
        // offsets[i + 1]. Three rows give {0, 1, 2, 3}, and offsets[0] stays 0 by default.
        this.fieldBlockOffsets = new int[positionCount + 1];
        this.rowIsNull = new boolean[positionCount];
        for (int i = 0; i < positionCount; i++) {
            fieldBlockOffsets[i + 1] = i + 1;
            rowIsNull[i] = values.isNull(i);
        }
    }

    @Override
    protected Block[] getRawFieldBlocks() {
        return fieldBlocks;
    }

    @Override
    protected int[] getFieldBlockOffsets() {
        return fieldBlockOffsets;
    }

    @Override
    protected int getOffsetBase() {
        // The offsets array starts at row 0, so no base is added.
        return 0;
    }

    @Override
    protected boolean[] getRowIsNull() {
        return rowIsNull;
    }

    @Override
    public int getPositionCount() {
        return positionCount;
    }

    @Override
    public long getSizeInBytes() {
        // The size of the region that covers every row, computed by the base class's region logic.
        return getRegionSizeInBytes(0, positionCount);
    }

    @Override
    public long getRetainedSizeInBytes() {
        // The retained size is this object, plus the container's capacity, plus each field block's
        // own retained size.
        long size = INSTANCE_SIZE + values.getCapacityInBytes();
        for (Block fieldBlock : fieldBlocks) {
            size += fieldBlock.getRetainedSizeInBytes();
        }
        return size;
    }

    @Override
    public void retainedBytesForEachPart(BiConsumer<Object, Long> consumer) {
        for (Block fieldBlock : fieldBlocks) {
            // Each field block is reported with its retained size, then this object with its
            // shallow size.
            consumer.accept(fieldBlock, fieldBlock.getRetainedSizeInBytes());
        }
        consumer.accept(this, (long) INSTANCE_SIZE);
    }

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    @Override
    public void close() {
        values.close();
    }
}
