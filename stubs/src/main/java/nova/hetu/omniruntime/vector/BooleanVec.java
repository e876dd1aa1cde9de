/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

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

    public void set(int index, boolean value) {
        values[index] = value;
    }
}
