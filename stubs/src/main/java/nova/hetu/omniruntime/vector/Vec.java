/*
 * Stand-in for the native vector engine, which cannot be had: vectors are Java arrays with a null
 * flag per position, counted against a global memory limit.
 */
package nova.hetu.omniruntime.vector;

/**
 * A column of values.
 *
 * @param <V> the concrete vector type
 */
public abstract class Vec<V extends Vec<V>> {
    private static final Object LOCK = new Object();

    private static long globalMemoryLimit = Long.MAX_VALUE;

    private static long allocated;

    private final int size;

    private final boolean[] nulls;

    private long capacityInBytes;

    private boolean closable = true;

    private boolean closed;

    protected Vec(int size, long valueBytes) {
        this.size = size;
        this.nulls = new boolean[size];
        allocate(valueBytes + size);
    }

    /**
     * Vector allocations past this many bytes in all throw.
     */
    public static void setGlobalMemoryLimit(long limit) {
        synchronized (LOCK) {
            globalMemoryLimit = limit;
        }
    }

    protected void allocate(long bytes) {
        synchronized (LOCK) {
            if (allocated + bytes > globalMemoryLimit) {
                throw new IllegalStateException("Vector allocation of " + bytes + " bytes exceeds the global memory limit "
                        + globalMemoryLimit);
            }
            allocated += bytes;
        }
        capacityInBytes += bytes;
    }

    public int getSize() {
        return size;
    }

    public boolean isNull(int index) {
        return nulls[index];
    }

    public void setNull(int index) {
        nulls[index] = true;
    }

    /**
     * Copies null flags (non-zero is null) from nulls[start, start + length) to [index, index + length).
     */
    public void setNulls(int index, byte[] isNull, int start, int length) {
        for (int i = 0; i < length; i++) {
            nulls[index + i] = isNull[start + i] != 0;
        }
    }

    public boolean hasNull() {
        for (boolean isNull : nulls) {
            if (isNull) {
                return true;
            }
        }
        return false;
    }

    public long getCapacityInBytes() {
        return capacityInBytes;
    }

    /**
     * A vector that is not closable stays allocated when closed: its owner frees it.
     */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public void close() {
        if (closable && !closed) {
            closed = true;
            synchronized (LOCK) {
                allocated -= capacityInBytes;
            }
        }
    }

    /**
     * A new vector of this type with the given number of positions.
     */
    public abstract V newVec(int newSize);

    protected abstract void setValueFrom(V from, int fromIndex, int index);

    /**
     * Copies position fromIndex of from, value or null, to index.
     */
    public void setFrom(V from, int fromIndex, int index) {
        if (from.isNull(fromIndex)) {
            setNull(index);
        } else {
            setValueFrom(from, fromIndex, index);
        }
    }

    @SuppressWarnings("unchecked")
    public V slice(int start, int length) {
        V result = newVec(length);
        for (int i = 0; i < length; i++) {
            result.setFrom((V) this, start + i, i);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public V copyPositions(int[] positions, int offset, int length) {
        V result = newVec(length);
        for (int i = 0; i < length; i++) {
            result.setFrom((V) this, positions[offset + i], i);
        }
        return result;
    }
}
