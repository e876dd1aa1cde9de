/*
 * Bundles a data source, a predicate, a page size limit and a group id into an immutable value
 * that Jackson reads and writes. The data source and predicate are required, the other two are
 * taken as given, and equals and hashCode cover all four.
 */
package com.huawei.boostkit.omnidata.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.boostkit.omnidata.model.datasource.DataSource;

import java.util.Objects;

/**
 * A pushed-down task: what to read, what to compute over it, and how large a result page may be.
 */
public class TaskSource {
    private final DataSource dataSource;

    private final Predicate predicate;

    private final int maxPageSizeInBytes;

    private final String groupId;

    @JsonCreator
    public TaskSource(@JsonProperty("dataSource") DataSource dataSource,
                      @JsonProperty("predicate") Predicate predicate,
                      @JsonProperty("maxPageSizeInBytes") int maxPageSizeInBytes,
                      @JsonProperty("groupId") String groupId) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource is null");
        this.predicate = Objects.requireNonNull(predicate, "predicate is null");
        // Not checked here; the shown callers pass 1 << 20 and 1024 bytes.
        this.maxPageSizeInBytes = maxPageSizeInBytes;
        // May be null, as in the reader test, which is why equals compares it with Objects.equals.
        this.groupId = groupId;
    }

    @JsonProperty
    public DataSource getDataSource() {
        return dataSource;
    }

    @JsonProperty
    public Predicate getPredicate() {
        return predicate;
    }

    @JsonProperty
    public int getMaxPageSizeInBytes() {
        return maxPageSizeInBytes;
    }

    /**
     * Tasks of one group are deleted together by a force delete.
     */
    @JsonProperty
    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TaskSource)) {
            return false;
        }
        TaskSource that = (TaskSource) other;
        return dataSource.equals(that.dataSource) && predicate.equals(that.predicate)
                && maxPageSizeInBytes == that.maxPageSizeInBytes && Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSource, predicate, maxPageSizeInBytes, groupId);
    }
}
