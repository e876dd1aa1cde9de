/*
 * Decides whether a pushed-down predicate can run on the native OmniRuntime operator, returning
 * false as soon as a check fails. checkSupportNative chains the checks. It reads the configuration
 * flags and requires a filter. It applies the cast rules to every call expression found by walking
 * the filter tree. It matches each column's base type against supportTypes. Finally it runs a
 * native verification of the filter and projections serialised as JSON. The type, cast and JSON
 * checks log a warning when they reject. All members are static, and the only shared state is the
 * supportTypes set.
 */
package com.huawei.boostkit.omnidata.util;

import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.OmniRowExpressionUtil;

import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.SpecialForm;
import io.prestosql.spi.type.CharType;
import io.prestosql.spi.type.DecimalType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import nova.hetu.omniruntime.operator.OmniExprVerify;
import nova.hetu.omniruntime.type.DataType;
import nova.hetu.omniruntime.type.DataTypeSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Omni Operator Verifier
 */
public class OmniOperatorVerifier {
    private static final Logger logger = LoggerFactory.getLogger(OmniOperatorVerifier.class);

    /**
     * support types set
     */
    public static final Set<String> supportTypes = new HashSet<String>() {
        {
            // Entries are compared against a type signature's base name, so for example
            // decimal(10,2) matches "decimal" whatever its precision and scale.
            add("integer");
            add("date");
            add("smallint");
            add("bigint");
            add("varchar");
            add("char");
            add("decimal");
            add("row");
            add("double");
            add("varbinary");
            add("boolean");
        }
    };

    /**
     * check support native.
     *
     * @param predicate predicate
     * @return if true, the native support this plan
     */
    public static boolean checkSupportNative(Predicate predicate) {
        // Combining must be enabled, a filter present, and its casts and column types must pass. The native
        // JSON check runs only when enforce is off, so enforce skips the costliest step.
        return ServerContext.getConfig().isOmniOperatorCombineEnabled() && predicate.getFilter().isPresent() &&
                checkFilter(predicate.getFilter().get()) &&
                checkColumnsSupportNative(predicate.getColumns()) &&
                (ServerContext.getConfig().isOmniOperatorCombineEnforce() ||
                checkOmniJson(predicate.getFilter().get(), predicate.getTypes(), predicate.getProjections()));
    }

    /**
     * check json
     *
     * @param filterExpression filterExpression
     * @param types types
     * @param projections projections
     * @return true if success
     */
    public static boolean checkOmniJson(RowExpression filterExpression, List<Type> types,
                                        List<? extends RowExpression> projections) {
        // A null filter fails here with NullPointerException before any native call is made.
        String filterExpressionJson = OmniRowExpressionUtil.expressionStringify(Objects.requireNonNull(
                filterExpression, "filterExpression is null"), OmniRowExpressionUtil.ExpressionFormat.JSON);
        // Input types are converted to runtime DataTypes; both their serialised form and their
        // count go to the native verifier.
        DataType[] dataTypes = OperatorUtils.toDataTypes(types);
        try {
            // Each projection is stringified to JSON in list order and passed as an Object array
            // together with the list size.
            long ret = new OmniExprVerify().exprVerifyNative(DataTypeSerializer.serialize(dataTypes),
                    dataTypes.length, filterExpressionJson,
                    projections.stream()
                            .map(expression -> OmniRowExpressionUtil.expressionStringify(expression,
                                    OmniRowExpressionUtil.ExpressionFormat.JSON))
                            .toArray(),
                    projections.size(), 1);
            // A nonzero result means the native side accepted the expressions; zero means it
            // rejected them, and the filter JSON is logged.
            if (ret != 0) {
                return true;
            } else {
                logger.warn("OmniRuntime PushDown: unsupported operator expression {}, rollback",
                        filterExpressionJson);
                return false;
            }
        } catch (OmniDataException e) {
            // Only OmniDataException is caught here; any other runtime exception from the native
            // call reaches the caller.
            logger.error("OmniRuntime PushDown OmniOperatorVerifier:", e);
            return false;
        }
    }

    /**
     * check types support native
     *
     * @param types types
     * @return true if success
     */
    public static boolean checkTypesSupportNative(List<Type> types) {
        // Returns false at the first type whose base name is not in supportTypes; an empty list
        // passes.
        for (Type type : types) {
            String typeBase = type.getTypeSignature().getBase();
            if (!supportTypes.contains(typeBase)) {
                logger.warn("OmniRuntime PushDown: unsupported operator data type {}, rollback",
                        typeBase);
                return false;
            }
        }
        return true;
    }

    /**
     * check columns support native
     *
     * @param columns columns
     * @return true if success
     */
    public static boolean checkColumnsSupportNative(List<Column> columns) {
        // Same rule as checkTypesSupportNative, applied to each column's declared type; an empty
        // column list passes.
        for (Column column : columns) {
            String typeBase = column.getType().getTypeSignature().getBase();
            if (!supportTypes.contains(typeBase)) {
                logger.warn("OmniRuntime PushDown: unsupported operator data type {}, rollback",
                        typeBase);
                return false;
            }
        }
        return true;
    }

    /**
     * Check filterExpression support Native, Reject the operation of
     * CAST(double AS DECIMAL) and CAST(char AS double)
     *
     * @param filterExpression filterExpression
     * @return true or false
     */
    public static boolean checkFilter(RowExpression filterExpression) {
        // Flattens the expression tree into its call expressions, then rejects the filter if any
        // CAST among them breaks the cast rules.
        return checkCastExpressions(collectCallExpressions(filterExpression));
    }

    /**
     * Recursive pre-order walk. A SpecialForm such as AND or OR adds only what its arguments
     * yield. A CallExpression adds itself, then its arguments. Any other node kind, such as a
     * constant or a variable, adds nothing and is not descended into.
     */
    private static List<CallExpression> collectCallExpressions(RowExpression filterExpression) {
        List<CallExpression> result = new ArrayList<>();
        if (filterExpression instanceof SpecialForm) {
            for (RowExpression rowExpression : ((SpecialForm) filterExpression).getArguments()) {
                result.addAll(collectCallExpressions(rowExpression));
            }
        }

        if (filterExpression instanceof CallExpression) {
            CallExpression root = (CallExpression) filterExpression;
            result.add(root);
            for (RowExpression arg : root.getArguments()) {
                result.addAll(collectCallExpressions(arg));
            }
        }

        return result;
    }

    /**
     * checkCastExpressions
     *
     * @param callExpressions callExpressions
     * @return true or false
     */
    private static boolean checkCastExpressions(List<CallExpression> callExpressions) {
        for (CallExpression callExpression : callExpressions) {
            // Calls are matched by display name, ignoring case; calls that are not CAST are not
            // inspected.
            if ("CAST".equalsIgnoreCase(callExpression.getDisplayName())) {
                if (!checkCastExpression(callExpression)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * checkCastExpression
     *
     * @param callExpression callExpression
     * @return true or false
     */
    private static boolean checkCastExpression(CallExpression callExpression) {
        // A CAST takes its source type from its first argument and its target type from the call's
        // own type.
        Type type = callExpression.getArguments().get(0).getType();
        Type returnType = callExpression.getType();
        // Casts into char/varchar are allowed only from decimal, char or varchar, and casts out of
        // char/varchar only to those same types. Examples: CAST(integer AS varchar) fails the
        // first test, CAST(varchar AS double) fails the second, and CAST(decimal AS varchar)
        // passes both.
        if ((!isDecimalOrCharType(type) && isCharOrVarcharType(returnType))
                || (isCharOrVarcharType(type) && !isDecimalOrCharType(returnType))) {
            logger.warn("OmniRuntime PushDown: Unsupported cast type {} to {}",
                    type, returnType);
            return false;
        } else if (type instanceof DoubleType && returnType instanceof DecimalType) {
            // Double-to-decimal is rejected as a separate case; decimal-to-double still passes,
            // since neither test above matches it.
            logger.warn("OmniRuntime PushDown: Unsupported cast type {} to {}",
                    type, returnType);
            return false;
        }
        return true;
    }

    private static boolean isDecimalOrCharType(Type type) {
        return type instanceof DecimalType ||
                isCharOrVarcharType(type);
    }

    private static boolean isCharOrVarcharType(Type type) {
        return type instanceof CharType || type instanceof VarcharType;
    }
}
