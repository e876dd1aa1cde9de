/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector of 128-bit decimals, two longs a position.
 */
public class Decimal128Vec extends Vec<Decimal128Vec> {
    private final long[] values;

    public Decimal128Vec(int size) {
        super(size, 2L * Long.BYTES * size);
        values = new long[2 * size];
    }

    @Override
    public Decimal128Vec newVec(int newSize) {
        return new Decimal128Vec(newSize);
    }

    @Override
    protected void setValueFrom(Decimal128Vec from, int fromIndex, int index) {
        set(index, from.get(fromIndex));
    }

    /**
     * The two longs at index, in block order.
     */
    public long[] get(int index) {
        return new long[] {values[2 * index], values[2 * index + 1]};
    }

    public void set(int index, long[] value) {
        values[2 * index] = value[0];
        values[2 * index + 1] = value[1];
    }
}
