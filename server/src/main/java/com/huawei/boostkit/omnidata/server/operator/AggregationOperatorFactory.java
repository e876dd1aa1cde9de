/*
 * Builds an aggregation operator only when the task's predicate has aggregations. Otherwise it
 * returns empty.
 */
package com.huawei.boostkit.omnidata.server.operator;

import com.huawei.boostkit.omnidata.model.AggregationInfo;
import com.huawei.boostkit.omnidata.model.TaskSource;

import java.util.Optional;

/**
 * Makes the aggregation operator of a task that has aggregations.
 */
public final class AggregationOperatorFactory {
    private AggregationOperatorFactory() {
    }

    public static Optional<Operator> createOperator(TaskSource taskSource) {
        Optional<AggregationInfo> aggregations = taskSource.getPredicate().getAggregations();
        // The predicate's types serve as the input types that the operator indexes by channel.
        return aggregations.map(info -> new AggregationOperator(info, taskSource.getPredicate().getTypes()));
    }
}
