/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector of variable-width byte strings.
 */
public class VarcharVec extends Vec<VarcharVec> {
    private static final byte[] EMPTY = new byte[0];

    private final byte[][] values;

    public VarcharVec(int size) {
        super(size, (long) Integer.BYTES * size);
        values = new byte[size][];
    }

    @Override
    public VarcharVec newVec(int newSize) {
        return new VarcharVec(newSize);
    }

    @Override
    protected void setValueFrom(VarcharVec from, int fromIndex, int index) {
        set(index, from.get(fromIndex));
    }

    /**
     * The bytes at index; a null position reads as empty.
     */
    public byte[] get(int index) {
        return values[index] == null ? EMPTY : values[index];
    }

    public void set(int index, byte[] value) {
        allocate(value.length);
        values[index] = value;
    }
}
