/*
 * Stand-in for the native vector engine's project operator, which cannot be had.
 */
package nova.hetu.omniruntime.operator.project;

import java.util.Arrays;

import nova.hetu.omniruntime.operator.OmniOperatorFactory;
import nova.hetu.omniruntime.type.DataType;

/**
 * Makes operators that compute the given expressions over every row.
 */
public class OmniProjectOperatorFactory extends OmniOperatorFactory {
    public OmniProjectOperatorFactory(String[] expressions, DataType[] sourceTypes, int parseFormat) {
        super(null, Arrays.asList(expressions), parseFormat, false);
    }
}
