package com.huawei.boostkit.omnidata.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.RowExpression;

import java.util.List;
import java.util.Objects;

/**
 * Aggregations of a task: the aggregate calls (such as count or sum over input columns) and the
 * grouping keys; no keys is one global group. The output is the keys, then one column per call.
 */
public class AggregationInfo {
    private final List<CallExpression> aggregations;

    private final List<RowExpression> groupingKeys;

    @JsonCreator
    public AggregationInfo(@JsonProperty("aggregations") List<CallExpression> aggregations,
                           @JsonProperty("groupingKeys") List<RowExpression> groupingKeys) {
        this.aggregations = Objects.requireNonNull(aggregations, "aggregations is null");
        this.groupingKeys = Objects.requireNonNull(groupingKeys, "groupingKeys is null");
    }

    @JsonProperty
    public List<CallExpression> getAggregations() {
        return aggregations;
    }

    @JsonProperty
    public List<RowExpression> getGroupingKeys() {
        return groupingKeys;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AggregationInfo && aggregations.equals(((AggregationInfo) other).aggregations)
                && groupingKeys.equals(((AggregationInfo) other).groupingKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aggregations, groupingKeys);
    }
}
