/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

import java.util.Arrays;

/**
 * A vector of boolean values.
 */
public class BooleanVec extends Vec<BooleanVec> {
    private final boolean[] values;

    public BooleanVec(int size) {
        super(size, (long) Byte.BYTES * size);
        values = new boolean[size];
    }

    @Override
    public BooleanVec newVec(int newSize) {
        return new BooleanVec(newSize);
    }

    @Override
    protected void setValueFrom(BooleanVec from, int fromIndex, int index) {
        values[index] = from.values[fromIndex];
    }

    public boolean get(int index) {
        return values[index];
    }

    public boolean[] get(int index, int length) {
        return Arrays.copyOfRange(values, index, index + length);
    }

    public void set(int index, boolean value) {
        values[index] = value;
    }

    /**
     * Copies src[start, start + length) to [index, index + length).
     */
    public void put(boolean[] src, int index, int start, int length) {
        System.arraycopy(src, start, values, index, length);
    }
}
