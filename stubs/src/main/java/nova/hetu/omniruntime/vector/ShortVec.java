/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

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

    public void set(int index, short value) {
        values[index] = value;
    }
}
