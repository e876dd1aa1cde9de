/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector of double values.
 */
public class DoubleVec extends Vec<DoubleVec> {
    private final double[] values;

    public DoubleVec(int size) {
        super(size, (long) Double.BYTES * size);
        values = new double[size];
    }

    @Override
    public DoubleVec newVec(int newSize) {
        return new DoubleVec(newSize);
    }

    @Override
    protected void setValueFrom(DoubleVec from, int fromIndex, int index) {
        values[index] = from.values[fromIndex];
    }

    public double get(int index) {
        return values[index];
    }

    public void set(int index, double value) {
        values[index] = value;
    }
}
