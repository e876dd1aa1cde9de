/*
 * Wraps a native projection operator factory built from row expressions, recording how many
 * expressions it projects and whether the native runtime supports them.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.huawei.boostkit.omnidata.util.OperatorUtils;

import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;

import java.util.List;

import nova.hetu.omniruntime.operator.project.OmniProjectOperatorFactory;

public class OmniProjection
{
    private final OmniProjectOperatorFactory factory;

    private final int columnCount;
    private final boolean supported;

    public OmniProjection(List<? extends RowExpression> columns, List<Type> sourceTypes, OmniRowExpressionUtil.ExpressionFormat expressionFormat)
    {
        this.columnCount = columns.size();
        // Each expression is turned into a string in the given format, the source types are mapped
        // to native data types, and the format is passed as its enum ordinal.
        this.factory =
        new OmniProjectOperatorFactory(columns.stream()
                        .map(expression -> OmniRowExpressionUtil.expressionStringify(expression, expressionFormat))
                        .toArray(String[]::new),
                            OperatorUtils.toDataTypes(sourceTypes), expressionFormat.ordinal());
        // Support is read once here and cached for isSupported.
        this.supported = this.factory.isSupported();
    }

    public OmniProjectOperatorFactory getFactory()
    {
        return factory;
    }

    public boolean isEmpty()
    {
        return columnCount == 0;
    }

    public int size()
    {
        return columnCount;
    }

    public boolean isSupported()
    {
        return this.supported;
    }
}
