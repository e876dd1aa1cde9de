/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

import java.util.Arrays;

/**
 * A vector of int values.
 */
public class IntVec extends Vec<IntVec> {
    private final int[] values;

    public IntVec(int size) {
        super(size, (long) Integer.BYTES * size);
        values = new int[size];
    }

    @Override
    public IntVec newVec(int newSize) {
        return new IntVec(newSize);
    }

    @Override
    protected void setValueFrom(IntVec from, int fromIndex, int index) {
        values[index] = from.values[fromIndex];
    }

    public int get(int index) {
        return values[index];
    }

    public int[] get(int index, int length) {
        return Arrays.copyOfRange(values, index, index + length);
    }

    public void set(int index, int value) {
        values[index] = value;
    }

    /**
     * Copies src[start, start + length) to [index, index + length).
     */
    public void put(int[] src, int index, int start, int length) {
        System.arraycopy(src, start, values, index, length);
    }
}
