/*
 * Stand-in for the native vector engine's operators, which cannot be had.
 */
package nova.hetu.omniruntime.operator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import nova.hetu.omniruntime.vector.Vec;
import nova.hetu.omniruntime.vector.VecBatch;

/**
 * Filters and projects vector batches: each input batch becomes one output batch of the rows the
 * filter keeps (all rows without a filter), or none when it keeps no row. The operator takes
 * ownership of its input and frees it.
 */
public class OmniOperator {
    private final Optional<Expression> filter;

    /**
     * A projection is an expression, or the index of an input column copied as it is.
     */
    private final List<Object> projections;

    private final List<VecBatch> output = new ArrayList<>();

    OmniOperator(Optional<Expression> filter, List<Object> projections) {
        this.filter = filter;
        this.projections = projections;
    }

    public void addInput(VecBatch batch) {
        Vec[] columns = batch.getVectors();
        int[] rows = new int[batch.getRowCount()];
        int count = 0;
        try {
            for (int row = 0; row < rows.length; row++) {
                if (!filter.isPresent() || Boolean.TRUE.equals(filter.get().eval(columns, row))) {
                    rows[count++] = row;
                }
            }
            if (count == 0) {
                return;
            }
            Vec[] result = new Vec[projections.size()];
            for (int i = 0; i < result.length; i++) {
                Object projection = projections.get(i);
                result[i] = projection instanceof Integer ? columns[(Integer) projection].copyPositions(rows, 0, count)
                        : ((Expression) projection).evalAll(columns, rows, count);
            }
            output.add(new VecBatch(result, count));
        } finally {
            batch.releaseAllVectors();
            batch.close();
        }
    }

    /**
     * The batches produced since the last call.
     */
    public Iterator<VecBatch> getOutput() {
        List<VecBatch> batches = new ArrayList<>(output);
        output.clear();
        return batches.iterator();
    }

    public void close() {
        for (VecBatch batch : output) {
            batch.releaseAllVectors();
            batch.close();
        }
        output.clear();
    }

    /**
     * Compiles a filter (null for none) and projections; throws UnsupportedOperationException
     * when any of them cannot be evaluated.
     */
    static OmniOperator compile(String filter, List<String> projections, int format, boolean overflowToNull) {
        Optional<Expression> compiledFilter = Optional.empty();
        if (filter != null) {
            Expression expression = Expression.compile(Expression.parse(filter, format), overflowToNull);
            if (!"boolean".equals(expression.type)) {
                throw new UnsupportedOperationException("Filter is not boolean: " + filter);
            }
            compiledFilter = Optional.of(expression);
        }
        List<Object> compiled = new ArrayList<>();
        for (String projection : projections) {
            com.fasterxml.jackson.databind.JsonNode json = Expression.parse(projection, format);
            compiled.add("FIELD".equals(json.path("kind").asText()) ? (Object) json.path("index").asInt()
                    : Expression.compile(json, overflowToNull));
        }
        return new OmniOperator(compiledFilter, compiled);
    }
}
