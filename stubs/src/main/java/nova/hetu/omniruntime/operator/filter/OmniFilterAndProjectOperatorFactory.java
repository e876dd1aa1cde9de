/*
 * Stand-in for the native vector engine's filter-and-project operator, which cannot be had.
 */
package nova.hetu.omniruntime.operator.filter;

import java.util.List;

import nova.hetu.omniruntime.operator.OmniOperatorFactory;
import nova.hetu.omniruntime.type.DataType;

/**
 * Makes operators that keep the rows a filter accepts and compute the projections over them.
 * With overflow on, an integer result out of its type's range is null instead of an error.
 */
public class OmniFilterAndProjectOperatorFactory extends OmniOperatorFactory {
    public OmniFilterAndProjectOperatorFactory(String expression, DataType[] sourceTypes, List<String> projections,
                                               int parseFormat, boolean overflow) {
        super(expression, projections, parseFormat, overflow);
    }
}
