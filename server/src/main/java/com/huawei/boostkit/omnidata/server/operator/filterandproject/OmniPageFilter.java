/*
 * Compiles a filter and its projections into one vector-engine operator factory when the object is
 * built. Each expression is turned into text in the chosen format, and the format's ordinal and
 * the overflow flag go to the factory along with the texts. Callers get a FilterOperator from
 * getOperator. Each one wraps a fresh engine operator from the shared factory and carries the same
 * FilterConfig. The page-based filter method of PageFilter always throws. Batches go through
 * FilterOperator.filter instead, which feeds in one batch and returns at most one output batch.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import static com.huawei.boostkit.omnidata.server.operator.filterandproject.OmniRowExpressionUtil.expressionStringify;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.util.OperatorUtils;

import io.prestosql.operator.project.InputChannels;
import io.prestosql.operator.project.PageFilter;
import io.prestosql.operator.project.SelectedPositions;
import io.prestosql.spi.Page;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import nova.hetu.omniruntime.operator.OmniOperator;
import nova.hetu.omniruntime.operator.filter.OmniFilterAndProjectOperatorFactory;
import nova.hetu.omniruntime.vector.VecBatch;

/**
 * A filter, with the task's projections, run by the vector engine over vector batches.
 */
public class OmniPageFilter implements PageFilter {
    /**
     * Shared by every operator that getOperator makes, and read for determinism and input
     * channels.
     */
    private final FilterConfig filterConfig;

    /**
     * Built once per filter, so the expression text is produced once and every getOperator call
     * reuses it.
     */
    private final OmniFilterAndProjectOperatorFactory factory;

    public OmniPageFilter(FilterConfig filterConfig, OmniRowExpressionUtil.ExpressionFormat format,
                          boolean overflowEnabled) {
        this.filterConfig = filterConfig;
        // Gets the filter text, the input types converted to engine data types, and the projection
        // texts in config order. It also gets format.ordinal(), which is 0 for STRING and 1 for
        // JSON, so reordering that enum changes what the engine is told.
        this.factory = new OmniFilterAndProjectOperatorFactory(expressionStringify(filterConfig.getFilter(), format),
                OperatorUtils.toDataTypes(filterConfig.getInputTypes()),
                filterConfig.getProjections().stream().map(projection -> expressionStringify(projection, format))
                        .collect(Collectors.toList()), format.ordinal(), overflowEnabled);
    }

    /**
     * A new operator over the engine's filter and projections.
     */
    public FilterOperator getOperator() {
        // Every call creates a new engine operator, which the caller owns and must release through
        // FilterOperator.close.
        return new FilterOperator(factory.createOperator(), filterConfig);
    }

    @Override
    public boolean isDeterministic() {
        return filterConfig.isDeterministic();
    }

    @Override
    public InputChannels getInputChannels() {
        return new InputChannels(filterConfig.getInputChannels());
    }

    /**
     * The engine filters vector batches through {@link #getOperator()}, not pages.
     */
    @Override
    public SelectedPositions filter(ConnectorSession session, Page page) {
        // Every call through the PageFilter page path fails, whatever the page holds.
        throw new UnsupportedOperationException("OmniPageFilter filters vector batches through its operator");
    }

    /**
     * What the filter is built from.
     */
    public static class FilterConfig {
        private final RowExpression filter;

        private final boolean deterministic;

        /**
         * Channel indexes of the page columns the filter reads; passed on as InputChannels.
         */
        private final List<Integer> inputChannels;

        /**
         * Types of the inputs, converted to engine data types in OmniPageFilter's constructor.
         */
        private final List<Type> inputTypes;

        private final List<RowExpression> projections;

        public FilterConfig(RowExpression filter, boolean deterministic, List<Integer> inputChannels,
                            List<Type> inputTypes, List<? extends RowExpression> projections) {
            this.filter = filter;
            this.deterministic = deterministic;
            // ImmutableList.copyOf rejects null elements, and later changes to the caller's lists
            // do not reach the config.
            this.inputChannels = ImmutableList.copyOf(inputChannels);
            this.inputTypes = ImmutableList.copyOf(inputTypes);
            this.projections = ImmutableList.copyOf(projections);
        }

        public RowExpression getFilter() {
            return filter;
        }

        public boolean isDeterministic() {
            return deterministic;
        }

        public List<Integer> getInputChannels() {
            return inputChannels;
        }

        public List<Type> getInputTypes() {
            return inputTypes;
        }

        public List<RowExpression> getProjections() {
            return projections;
        }
    }

    /**
     * Filters and projects batches; it takes each input batch and frees it.
     */
    public static class FilterOperator {
        /**
         * Engine operator owned by this wrapper; it is released only by close.
         */
        private final OmniOperator operator;

        private final FilterConfig filterConfig;

        FilterOperator(OmniOperator operator, FilterConfig filterConfig) {
            this.operator = operator;
            this.filterConfig = filterConfig;
        }

        /**
         * The projected rows the filter keeps, or empty when it keeps none.
         */
        public Optional<VecBatch> filter(VecBatch batch) {
            // Hands the batch to the engine operator; according to the class comment, the batch is
            // taken and freed there.
            operator.addInput(batch);
            Iterator<VecBatch> output = operator.getOutput();
            // Only the first output batch is taken per call. An empty iterator means no row
            // passed, and the result is then Optional.empty().
            return output.hasNext() ? Optional.of(output.next()) : Optional.empty();
        }

        public FilterConfig getFilterConfig() {
            return filterConfig;
        }

        public void close() {
            // Releases the engine operator; call it once, when the filter is no longer used.
            operator.close();
        }
    }
}
