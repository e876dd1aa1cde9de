/*
 * Stand-in for the native vector engine's operator factories, which cannot be had.
 */
package nova.hetu.omniruntime.operator;

import java.util.List;

/**
 * Compiles its expressions once; {@link #isSupported()} is false when the engine cannot evaluate
 * them.
 */
public abstract class OmniOperatorFactory {
    private final String filter;

    private final List<String> projections;

    private final int parseFormat;

    private final boolean overflowToNull;

    private final boolean supported;

    protected OmniOperatorFactory(String filter, List<String> projections, int parseFormat, boolean overflowToNull) {
        this.filter = filter;
        this.projections = projections;
        this.parseFormat = parseFormat;
        this.overflowToNull = overflowToNull;
        boolean compiles = true;
        try {
            OmniOperator.compile(filter, projections, parseFormat, overflowToNull);
        } catch (UnsupportedOperationException e) {
            compiles = false;
        }
        this.supported = compiles;
    }

    public boolean isSupported() {
        return supported;
    }

    public OmniOperator createOperator() {
        return OmniOperator.compile(filter, projections, parseFormat, overflowToNull);
    }
}
