/*
 * Stand-in for the native vector engine's expression verifier, which cannot be had.
 */
package nova.hetu.omniruntime.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the engine can evaluate a filter and its projections.
 */
public class OmniExprVerify {
    /**
     * @return 1 when every expression can be evaluated, else 0
     */
    public long exprVerifyNative(String inputTypes, int inputTypeCount, String filterExpression,
                                 Object[] projections, int projectionCount, int parseFormat) {
        List<String> projectionList = new ArrayList<>();
        for (int i = 0; i < projectionCount; i++) {
            projectionList.add((String) projections[i]);
        }
        try {
            OmniOperator.compile(filterExpression, projectionList, parseFormat, false);
            return 1;
        } catch (UnsupportedOperationException e) {
            return 0;
        }
    }
}
