/*
 * Compiles filter and projection expressions into Omni operator objects and keeps them in two
 * bounded Guava loading caches. One cache is keyed by projections and input types, the other by
 * filter, projections and input types. A lookup of a new key builds the value, and later equal
 * keys share that object until it is evicted. Both key classes compare by value, so separate
 * requests with equal expressions reach the same entry.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import com.huawei.boostkit.omnidata.server.context.ServerContext;

import io.prestosql.metadata.Metadata;
import io.prestosql.operator.project.PageFieldsToInputParametersRewriter;
import io.prestosql.spi.relation.DeterminismEvaluator;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;
import io.prestosql.sql.gen.ExpressionCompiler;
import io.prestosql.sql.gen.PageFunctionCompiler;
import io.prestosql.sql.relational.RowExpressionDeterminismEvaluator;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

public class CachingExpressionCompiler extends ExpressionCompiler {
    private final LoadingCache<ProjectionKey, OmniProjection> projectionCache;
    private final LoadingCache<FilterKey, OmniPageFilter> filterCache;
    private final DeterminismEvaluator determinismEvaluator;

    @Inject
    public CachingExpressionCompiler(Metadata metadata, PageFunctionCompiler pageFunctionCompiler) {
        super(metadata, pageFunctionCompiler);
        determinismEvaluator = new RowExpressionDeterminismEvaluator(metadata);
        // Both caches share this bound, and Guava evicts entries once a cache grows past it. The
        // removal listeners do nothing, so eviction only drops the cached object and runs no
        // cleanup.
        int cacheSize = 1000;
        // Stats are recorded so hit and miss counts can be read from the cache. On a miss, the
        // projection is built in JSON expression format from the key's projections and input
        // types.
        projectionCache = CacheBuilder.newBuilder().recordStats().maximumSize(cacheSize)
                .removalListener(notification -> {})
                .build(CacheLoader.from(key -> new OmniProjection(key.projections, key.inputTypes,
                        OmniRowExpressionUtil.ExpressionFormat.JSON)));

        filterCache = CacheBuilder.newBuilder().recordStats().maximumSize(cacheSize)
                .removalListener(notification -> {})
                .build(CacheLoader.from(key -> {
                    // The key must carry a present filter: get() on an empty Optional throws, and
                    // the loading cache reports that as a failed load.
                    RowExpression rowExpression = key.filter.get();
                    // Of the rewrite result, only the input channels are used, which tells the
                    // filter which columns of a page its expression reads.
                    PageFieldsToInputParametersRewriter.Result expressionResult =
                            PageFieldsToInputParametersRewriter.rewritePageFieldsToInputParameters(rowExpression);
                    // The combine-overflow flag is read from the server config at load time, so a
                    // cached filter keeps the value that was in effect when it was built until it
                    // is evicted.
                    return new OmniPageFilter(new OmniPageFilter.FilterConfig(rowExpression,
                            determinismEvaluator.isDeterministic(rowExpression),
                            expressionResult.getInputChannels().getInputChannels(), key.inputTypes, key.projections),
                            OmniRowExpressionUtil.ExpressionFormat.JSON,
                            ServerContext.getConfig().isOmniOperatorCombineOverflowEnabled());
                }));
    }

    /**
     * The projections are copied into an immutable list, but the input types list is stored as
     * passed. That list must not change after the key is built, or its hash would no longer match
     * its cache slot.
     */
    public static final class ProjectionKey {
        private final List<RowExpression> projections;
        private final List<Type> inputTypes;

        public ProjectionKey(List<? extends RowExpression> projections, List<Type> inputTypes) {
            this.inputTypes = inputTypes;
            this.projections = ImmutableList.copyOf(projections);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.projections, this.inputTypes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && this.getClass() == obj.getClass()) {
                ProjectionKey other = (ProjectionKey) obj;
                return Objects.equals(this.projections, other.projections)
                        && Objects.equals(this.inputTypes, other.inputTypes);
            } else {
                return false;
            }
        }

        public String toString() {
            return MoreObjects.toStringHelper(this).add("projections", this.projections).add("inputTypes",
                    this.inputTypes).toString();
        }
    }

    /**
     * Equality and hash follow ProjectionKey with the filter added. Keys with equal projections
     * but different filters, or with an empty filter, map to different entries.
     */
    public static final class FilterKey {
        private final Optional<RowExpression> filter;
        private final List<RowExpression> projections;
        private final List<Type> inputTypes;

        public FilterKey(Optional<RowExpression> filter, List<? extends RowExpression> projections, List<Type> inputTypes) {
            this.filter = filter;
            this.inputTypes = inputTypes;
            this.projections = ImmutableList.copyOf(projections);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.filter, this.projections, this.inputTypes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && this.getClass() == obj.getClass()) {
                FilterKey other = (FilterKey) obj;
                return Objects.equals(this.filter, other.filter)
                        && Objects.equals(this.projections, other.projections)
                        && Objects.equals(this.inputTypes, other.inputTypes);
            } else {
                return false;
            }
        }

        public String toString() {
            return MoreObjects.toStringHelper(this).add("filter", this.filter)
                    .add("projections", this.projections)
                    .add("inputTypes", this.inputTypes).toString();
        }
    }
}
