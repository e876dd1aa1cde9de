/*
 * Turns row expressions into the text that the vector engine's operator factory receives. STRING
 * uses the expression's own toString. JSON walks the expression tree recursively and writes, for
 * each node, its kind and type signature along with a field index, a literal value or a call name
 * with its arguments. Call names are looked up in the function metadata held by ServerContext, so
 * that metadata must be set up before any JSON conversion.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.boostkit.omnidata.server.context.ServerContext;

import io.airlift.slice.Slice;
import io.prestosql.spi.function.FunctionMetadata;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.ConstantExpression;
import io.prestosql.spi.relation.InputReferenceExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.SpecialForm;

import java.util.Locale;

/**
 * Writes row expressions in the text the vector engine reads.
 */
public final class OmniRowExpressionUtil {
    /**
     * One shared mapper, used only to create nodes and arrays.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OmniRowExpressionUtil() {
    }

    /**
     * Expression formats; the engine takes the ordinal.
     */
    public enum ExpressionFormat {
        /**
         * Ordinal 0, which is what the engine receives for this format.
         */
        STRING,
        /**
         * Ordinal 1; selects the recursive JSON conversion below.
         */
        JSON
    }

    public static String expressionStringify(RowExpression expression, ExpressionFormat format) {
        // For example, a field reference at index 2 of type bigint becomes
        // {"kind":"FIELD","type":"bigint","index":2}.
        return format == ExpressionFormat.JSON ? toJson(expression).toString() : expression.toString();
    }

    /**
     * FIELD, LITERAL and CALL objects; a call is named by its operator, its special form or its
     * function's lower-case name. Other expressions are written with their class as kind, which
     * the engine does not evaluate.
     */
    private static ObjectNode toJson(RowExpression expression) {
        ObjectNode node = MAPPER.createObjectNode();
        // The type signature text, written on every node whatever its kind.
        String type = expression.getType().getTypeSignature().toString();
        if (expression instanceof InputReferenceExpression) {
            node.put("kind", "FIELD").put("type", type).put("index", ((InputReferenceExpression) expression).getField());
        } else if (expression instanceof ConstantExpression) {
            Object value = ((ConstantExpression) expression).getValue();
            // isNull is always written. For a null constant, no value key follows.
            node.put("kind", "LITERAL").put("type", type).put("isNull", value == null);
            // Integer and Long constants are both written as JSON integers; for example, an
            // integer 7 gives "value":7.
            if (value instanceof Long || value instanceof Integer) {
                node.put("value", ((Number) value).longValue());
            } else if (value instanceof Double) {
                node.put("value", (Double) value);
            } else if (value instanceof Boolean) {
                node.put("value", (Boolean) value);
            } else if (value instanceof Slice) {
                // Slice constants are written as their UTF-8 decoded text.
                node.put("value", ((Slice) value).toStringUtf8());
            } else if (value != null) {
                // Any other non-null value is written as its toString text.
                node.put("value", value.toString());
            }
        } else if (expression instanceof CallExpression) {
            CallExpression call = (CallExpression) expression;
            FunctionMetadata function = ServerContext.getMetadata().getFunctionAndTypeManager()
                    .getFunctionMetadata(call.getFunctionHandle());
            // Operator functions use their operator type's enum name. Other functions use their
            // object name lower-cased with the English locale, so the result does not depend on
            // the JVM's default locale.
            String name = function.getOperatorType().map(Enum::name)
                    .orElse(function.getName().getObjectName().toLowerCase(Locale.ENGLISH));
            // Arguments are converted recursively in their order, collected into a new array node,
            // and appended to the args array that addCall created.
            addCall(node, name, type).addAll(call.getArguments().stream().map(OmniRowExpressionUtil::toJson)
                    .collect(MAPPER::createArrayNode, ArrayNode::add, ArrayNode::addAll));
        } else if (expression instanceof SpecialForm) {
            SpecialForm form = (SpecialForm) expression;
            // Special forms are named by their form's enum name and keep their arguments in order.
            addCall(node, form.getForm().name(), type).addAll(form.getArguments().stream()
                    .map(OmniRowExpressionUtil::toJson)
                    .collect(MAPPER::createArrayNode, ArrayNode::add, ArrayNode::addAll));
        } else {
            // Any other expression class is written with its simple class name as kind and no
            // arguments.
            node.put("kind", expression.getClass().getSimpleName()).put("type", type);
        }
        return node;
    }

    /**
     * Sets kind, name and type, then returns a new empty args array for the caller to fill.
     */
    private static ArrayNode addCall(ObjectNode node, String name, String type) {
        node.put("kind", "CALL").put("name", name).put("type", type);
        return node.putArray("args");
    }
}
