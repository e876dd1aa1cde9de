/*
 * Aggregates every input page and emits the result once. The constructor resolves the grouping
 * keys and each call's arguments to input channels. It builds a group-by hash when there are keys,
 * and creates one accumulator per call, grouped when there are keys and plain when there are none.
 * addInput feeds each page, mapping rows to group ids first when grouping. After finish, the first
 * getOutput builds the single result page and marks the operator finished.
 */
package com.huawei.boostkit.omnidata.server.operator;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataUnsupportedException;
import com.huawei.boostkit.omnidata.model.AggregationInfo;
import com.huawei.boostkit.omnidata.server.context.ServerContext;

import io.prestosql.operator.GroupByHash;
import io.prestosql.operator.GroupByIdBlock;
import io.prestosql.operator.UpdateMemory;
import io.prestosql.operator.Work;
import io.prestosql.operator.aggregation.Accumulator;
import io.prestosql.operator.aggregation.AccumulatorFactory;
import io.prestosql.operator.aggregation.GroupedAccumulator;
import io.prestosql.spi.Page;
import io.prestosql.spi.PageBuilder;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.InputReferenceExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;
import io.prestosql.sql.gen.JoinCompiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Aggregates all its input: one row per group of the grouping keys (one row in all without keys),
 * holding the keys and then the final value of each aggregate call.
 */
public class AggregationOperator implements Operator {
    /**
     * A sizing hint for the group-by hash, not a limit.
     */
    private static final int EXPECTED_GROUPS = 10_000;

    /**
     * Filled with the key types first and then one type per call. That order is what lets
     * getOutput find where the aggregate columns start.
     */
    private final List<Type> outputTypes = new ArrayList<>();

    private final Optional<GroupByHash> groupByHash;

    private final List<GroupedAccumulator> groupedAccumulators = new ArrayList<>();

    private final List<Accumulator> accumulators = new ArrayList<>();

    private boolean finishing;

    private boolean finished;

    public AggregationOperator(AggregationInfo aggregationInfo, List<Type> inputTypes) {
        List<Type> keyTypes = new ArrayList<>();
        int[] keyChannels = new int[aggregationInfo.getGroupingKeys().size()];
        for (int i = 0; i < keyChannels.length; i++) {
            // Each key must be a plain column reference, otherwise channel throws. The key's type
            // is taken from that channel of the input.
            keyChannels[i] = channel(aggregationInfo.getGroupingKeys().get(i));
            keyTypes.add(inputTypes.get(keyChannels[i]));
        }
        outputTypes.addAll(keyTypes);
        // With no keys there is no hash and the operator returns a single row. The hash is built
        // with no precomputed hash channel and with memory updates ignored.
        groupByHash = keyChannels.length == 0 ? Optional.empty()
                : Optional.of(GroupByHash.createGroupByHash(keyTypes, keyChannels, Optional.empty(), EXPECTED_GROUPS,
                false, new JoinCompiler(ServerContext.getMetadata()), UpdateMemory.NOOP));
        for (CallExpression call : aggregationInfo.getAggregations()) {
            ImmutableList.Builder<Integer> argumentChannels = ImmutableList.builder();
            for (RowExpression argument : call.getArguments()) {
                argumentChannels.add(channel(argument));
            }
            // The call's implementation is looked up by its function handle and bound to the
            // channels of its arguments.
            AccumulatorFactory factory = ServerContext.getMetadata().getFunctionAndTypeManager()
                    .getAggregateFunctionImplementation(call.getFunctionHandle())
                    .bind(argumentChannels.build(), Optional.empty());
            // Only one of the two accumulator lists is filled, depending on whether there are
            // grouping keys.
            if (groupByHash.isPresent()) {
                groupedAccumulators.add(factory.createGroupedAccumulator());
            } else {
                accumulators.add(factory.createAccumulator());
            }
            outputTypes.add(call.getType());
        }
    }

    private static int channel(RowExpression expression) {
        if (!(expression instanceof InputReferenceExpression)) {
            // Only direct column references are taken, so an argument or key such as a + b is
            // rejected.
            throw new OmniDataUnsupportedException("Aggregation takes input columns only: " + expression);
        }
        return ((InputReferenceExpression) expression).getField();
    }

    @Override
    public void addInput(Page page) {
        if (groupByHash.isPresent()) {
            // The group-id work is run to get one group id per row of the page, and then each
            // grouped accumulator takes both the ids and the page.
            Work<GroupByIdBlock> work = groupByHash.get().getGroupIds(page);
            work.process();
            GroupByIdBlock groupIds = work.getResult();
            for (GroupedAccumulator accumulator : groupedAccumulators) {
                accumulator.addInput(groupIds, page);
            }
        }
        // When there are keys this list is empty, so the loop does nothing.
        for (Accumulator accumulator : accumulators) {
            accumulator.addInput(page);
        }
    }

    @Override
    public Optional<Page> getOutput() {
        // Output comes only after finish and only once. Before finish, and after the result page,
        // this returns empty.
        if (!finishing || finished) {
            return Optional.empty();
        }
        finished = true;
        PageBuilder pageBuilder = new PageBuilder(outputTypes);
        if (!groupByHash.isPresent()) {
            // Without keys there is exactly one row, even when no input arrived.
            pageBuilder.declarePosition();
            for (int i = 0; i < accumulators.size(); i++) {
                accumulators.get(i).evaluateFinal(pageBuilder.getBlockBuilder(i));
            }
            return Optional.of(pageBuilder.build());
        }
        // The number of key columns is the output width minus the number of calls. Two keys and
        // three calls give 5 - 3 = 2, so the aggregates fill columns 2, 3 and 4.
        int keyCount = outputTypes.size() - groupedAccumulators.size();
        for (int group = 0; group < groupByHash.get().getGroupCount(); group++) {
            pageBuilder.declarePosition();
            // The group's key values are written starting at column 0.
            groupByHash.get().appendValuesTo(group, pageBuilder, 0);
            for (int i = 0; i < groupedAccumulators.size(); i++) {
                groupedAccumulators.get(i).evaluateFinal(group, pageBuilder.getBlockBuilder(keyCount + i));
            }
        }
        return Optional.of(pageBuilder.build());
    }

    @Override
    public boolean needsInput() {
        // Input is refused once finish has been called.
        return !finishing;
    }

    @Override
    public void finish() {
        finishing = true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void close() {
    }
}
