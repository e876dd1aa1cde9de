/*
 * Holds one column of a task as an immutable value that Jackson reads through the annotated
 * creator and writes through the getters. equals and hashCode cover all five fields, so two
 * columns are equal only when index, name, type, partition flag and partition value all match.
 */
package com.huawei.boostkit.omnidata.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.type.Type;

import java.util.Objects;

/**
 * A column a task reads: its index in the file schema, its name and type, and, for a partition
 * key, the partition's value as text (null when the partition has none).
 */
public class Column {
    private final int fieldId;

    private final String name;

    private final Type type;

    private final boolean isPartitionKey;

    private final String partitionKeyValue;

    @JsonCreator
    public Column(@JsonProperty("fieldId") int fieldId,
                  @JsonProperty("name") String name,
                  @JsonProperty("type") Type type,
                  @JsonProperty("partitionKey") boolean isPartitionKey,
                  @JsonProperty("partitionKeyValue") String partitionKeyValue) {
        this.fieldId = fieldId;
        // Name and type must be present; a missing one fails at construction, and so also while
        // reading JSON, with the given message.
        this.name = Objects.requireNonNull(name, "name is null");
        this.type = Objects.requireNonNull(type, "type is null");
        this.isPartitionKey = isPartitionKey;
        // Not checked against isPartitionKey, so a non-key column may carry a value and a key
        // column may carry null.
        this.partitionKeyValue = partitionKeyValue;
    }

    @JsonProperty
    public int getFieldId() {
        return fieldId;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public Type getType() {
        return type;
    }

    /**
     * The explicit name matches the creator's "partitionKey" property, so a written column reads
     * back with its flag.
     */
    @JsonProperty("partitionKey")
    public boolean isPartitionKey() {
        return isPartitionKey;
    }

    @JsonProperty
    public String getPartitionKeyValue() {
        return partitionKeyValue;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Column)) {
            return false;
        }
        Column that = (Column) other;
        // partitionKeyValue goes through Objects.equals because it is the only field that may be
        // null.
        return fieldId == that.fieldId && name.equals(that.name) && type.equals(that.type)
                && isPartitionKey == that.isPartitionKey && Objects.equals(partitionKeyValue, that.partitionKeyValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldId, name, type, isPartitionKey, partitionKeyValue);
    }
}
