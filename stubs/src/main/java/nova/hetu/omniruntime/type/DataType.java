/*
 * Stand-in for the native vector engine's types, which cannot be had.
 */
package nova.hetu.omniruntime.type;

/**
 * The type of a vector: an id, the width of a varchar or char (the precision of a decimal), the
 * scale of a decimal, and the field types of a container.
 */
public class DataType {
    /**
     * Type ids.
     */
    public enum DataTypeId {
        OMNI_INT, OMNI_LONG, OMNI_SHORT, OMNI_DOUBLE, OMNI_BOOLEAN, OMNI_DATE32, OMNI_DECIMAL64, OMNI_DECIMAL128,
        OMNI_VARCHAR, OMNI_CHAR, OMNI_CONTAINER
    }

    private final DataTypeId id;

    private final int width;

    private final int scale;

    private final DataType[] fieldTypes;

    public DataType(DataTypeId id) {
        this(id, 0, 0, new DataType[0]);
    }

    public DataType(DataTypeId id, int width, int scale) {
        this(id, width, scale, new DataType[0]);
    }

    public DataType(DataTypeId id, DataType[] fieldTypes) {
        this(id, 0, 0, fieldTypes);
    }

    private DataType(DataTypeId id, int width, int scale, DataType[] fieldTypes) {
        this.id = id;
        this.width = width;
        this.scale = scale;
        this.fieldTypes = fieldTypes;
    }

    public DataTypeId getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getScale() {
        return scale;
    }

    public DataType[] getFieldTypes() {
        return fieldTypes;
    }
}
