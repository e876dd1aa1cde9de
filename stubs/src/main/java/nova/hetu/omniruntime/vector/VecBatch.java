/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

import java.util.List;

/**
 * Vectors of equal length that make up one batch of rows.
 */
public class VecBatch {
    private final Vec[] vectors;

    private final int rowCount;

    public VecBatch(List<Vec> vectors) {
        this(vectors.toArray(new Vec[0]), vectors.isEmpty() ? 0 : vectors.get(0).getSize());
    }

    public VecBatch(Vec[] vectors, int rowCount) {
        this.vectors = vectors;
        this.rowCount = rowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public Vec[] getVectors() {
        return vectors;
    }

    public void releaseAllVectors() {
        for (Vec vector : vectors) {
            vector.close();
        }
    }

    /**
     * Frees the batch itself; its vectors stay with whoever holds them.
     */
    public void close() {
    }
}
