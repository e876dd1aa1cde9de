/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

import java.util.Arrays;

/**
 * A vector of short values.
 */
public class ShortVec extends Vec<ShortVec> {
    private final short[] values;

    public ShortVec(int size) {
        super(size, (long) Short.BYTES * size);
        values = new short[size];
    }

    @Override
    public ShortVec newVec(int newSize) {
        return new ShortVec(newSize);
    }

    @Override
    protected void setValueFrom(ShortVec from, int fromIndex, int index) {
        values[index] = from.values[fromIndex];
    }

    public short get(int index) {
        return values[index];
    }

    public short[] get(int index, int length) {
        return Arrays.copyOfRange(values, index, index + length);
    }

    public void set(int index, short value) {
        values[index] = value;
    }

    /**
     * Copies src[start, start + length) to [index, index + length).
     */
    public void put(short[] src, int index, int start, int length) {
        System.arraycopy(src, start, values, index, length);
    }
}
