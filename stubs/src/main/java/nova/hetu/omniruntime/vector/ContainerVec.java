/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector of rows: one child vector per field.
 */
public class ContainerVec extends Vec<ContainerVec> {
    private final Vec[] fieldVecs;

    public ContainerVec(int size, Vec[] fieldVecs) {
        super(size, 0);
        this.fieldVecs = fieldVecs;
    }

    public Vec[] getFieldVecs() {
        return fieldVecs;
    }

    @Override
    public ContainerVec newVec(int newSize) {
        Vec[] fields = new Vec[fieldVecs.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fieldVecs[i].newVec(newSize);
        }
        return new ContainerVec(newSize, fields);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setValueFrom(ContainerVec from, int fromIndex, int index) {
        for (int i = 0; i < fieldVecs.length; i++) {
            fieldVecs[i].setFrom(from.fieldVecs[i], fromIndex, index);
        }
    }

    @Override
    public void close() {
        for (Vec fieldVec : fieldVecs) {
            fieldVec.close();
        }
        super.close();
    }
}
