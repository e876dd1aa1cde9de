/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector of long values.
 */
public class LongVec extends Vec<LongVec> {
    private final long[] values;

    public LongVec(int size) {
        super(size, (long) Long.BYTES * size);
        values = new long[size];
    }

    @Override
    public LongVec newVec(int newSize) {
        return new LongVec(newSize);
    }

    @Override
    protected void setValueFrom(LongVec from, int fromIndex, int index) {
        values[index] = from.values[fromIndex];
    }

    public long get(int index) {
        return values[index];
    }

    public void set(int index, long value) {
        values[index] = value;
    }
}
