/*
 * Describes a task's computation as an immutable value with a JSON creator. The constructor turns
 * a null filter, aggregations or limit into an empty one, while the three lists must be non-null.
 * As a result the getters never return null, and equals can compare all six fields directly.
 */
package com.huawei.boostkit.omnidata.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * What a task computes: the columns it reads, an optional filter, the projections with their
 * types, optional aggregations and an optional limit.
 */
public class Predicate {
    private final List<Type> types;

    private final List<Column> columns;

    private final Optional<RowExpression> filter;

    private final List<RowExpression> projections;

    private final Optional<AggregationInfo> aggregations;

    private final OptionalLong limit;

    @JsonCreator
    public Predicate(@JsonProperty("types") List<Type> types,
                     @JsonProperty("columns") List<Column> columns,
                     @JsonProperty("filter") Optional<RowExpression> filter,
                     @JsonProperty("projections") List<RowExpression> projections,
                     @JsonProperty("aggregations") Optional<AggregationInfo> aggregations,
                     @JsonProperty("limit") OptionalLong limit) {
        // The lists are stored as given, not copied; the shown callers pass immutable lists.
        this.types = Objects.requireNonNull(types, "types is null");
        this.columns = Objects.requireNonNull(columns, "columns is null");
        // A null Optional, such as one read for an absent JSON property, becomes empty instead of
        // failing. A task written without a filter therefore reads back equal to one built with
        // Optional.empty().
        this.filter = filter == null ? Optional.empty() : filter;
        this.projections = Objects.requireNonNull(projections, "projections is null");
        this.aggregations = aggregations == null ? Optional.empty() : aggregations;
        this.limit = limit == null ? OptionalLong.empty() : limit;
    }

    @JsonProperty
    public List<Type> getTypes() {
        return types;
    }

    @JsonProperty
    public List<Column> getColumns() {
        return columns;
    }

    @JsonProperty
    public Optional<RowExpression> getFilter() {
        return filter;
    }

    @JsonProperty
    public List<RowExpression> getProjections() {
        return projections;
    }

    @JsonProperty
    public Optional<AggregationInfo> getAggregations() {
        return aggregations;
    }

    @JsonProperty
    public OptionalLong getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Predicate)) {
            return false;
        }
        Predicate that = (Predicate) other;
        // Relies on the constructor having replaced null Optionals, since filter.equals called on
        // a null field would throw.
        return types.equals(that.types) && columns.equals(that.columns) && filter.equals(that.filter)
                && projections.equals(that.projections) && aggregations.equals(that.aggregations)
                && limit.equals(that.limit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(types, columns, filter, projections, aggregations, limit);
    }
}
