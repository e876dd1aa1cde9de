/*
 * Stand-in for the native vector engine's expression evaluation, which cannot be had: a small
 * interpreter over vectors for the expression JSON the server writes.
 */
package nova.hetu.omniruntime.operator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nova.hetu.omniruntime.vector.BooleanVec;
import nova.hetu.omniruntime.vector.DoubleVec;
import nova.hetu.omniruntime.vector.IntVec;
import nova.hetu.omniruntime.vector.LongVec;
import nova.hetu.omniruntime.vector.ShortVec;
import nova.hetu.omniruntime.vector.VarcharVec;
import nova.hetu.omniruntime.vector.Vec;

/**
 * One compiled expression. Values are Long (integer, bigint, smallint, date), Double, Boolean or
 * String (varchar, char); null is SQL null. Anything else throws UnsupportedOperationException
 * when compiled.
 */
abstract class Expression {
    /**
     * The JSON format; the only one this engine reads.
     */
    static final int JSON_FORMAT = 1;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final List<String> COMPUTABLE = Arrays.asList("integer", "bigint", "smallint", "date", "double",
            "boolean", "varchar", "char");

    /**
     * The result type's base name, such as "varchar".
     */
    final String type;

    Expression(String typeSignature) {
        this.type = base(typeSignature);
    }

    abstract Object eval(Vec[] columns, int row);

    static String base(String typeSignature) {
        int paren = typeSignature.indexOf('(');
        return (paren < 0 ? typeSignature : typeSignature.substring(0, paren)).trim();
    }

    static JsonNode parse(String json, int format) {
        if (format != JSON_FORMAT) {
            throw new UnsupportedOperationException("Unsupported expression format " + format);
        }
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UnsupportedOperationException("Unreadable expression " + json, e);
        }
    }

    static Expression compile(JsonNode json, boolean overflowToNull) {
        String typeSignature = json.path("type").asText();
        if (!COMPUTABLE.contains(base(typeSignature))) {
            throw new UnsupportedOperationException("Unsupported type " + typeSignature);
        }
        switch (json.path("kind").asText()) {
            case "FIELD":
                int index = json.path("index").asInt();
                return new Expression(typeSignature) {
                    @Override
                    Object eval(Vec[] columns, int row) {
                        return read(columns[index], row);
                    }
                };
            case "LITERAL":
                Object value = json.path("isNull").asBoolean() ? null : literal(base(typeSignature), json.path("value"));
                return new Expression(typeSignature) {
                    @Override
                    Object eval(Vec[] columns, int row) {
                        return value;
                    }
                };
            case "CALL":
                List<Expression> args = new ArrayList<>();
                for (JsonNode arg : json.path("args")) {
                    args.add(compile(arg, overflowToNull));
                }
                return Call.create(json.path("name").asText(), typeSignature, args, overflowToNull);
            default:
                throw new UnsupportedOperationException("Unsupported expression " + json);
        }
    }

    private static Object literal(String base, JsonNode value) {
        switch (base) {
            case "double":
                return value.asDouble();
            case "boolean":
                return value.asBoolean();
            case "varchar":
            case "char":
                return value.asText();
            default:
                return value.asLong();
        }
    }

    static Object read(Vec vec, int row) {
        if (vec.isNull(row)) {
            return null;
        }
        if (vec instanceof IntVec) {
            return (long) ((IntVec) vec).get(row);
        } else if (vec instanceof LongVec) {
            return ((LongVec) vec).get(row);
        } else if (vec instanceof ShortVec) {
            return (long) ((ShortVec) vec).get(row);
        } else if (vec instanceof DoubleVec) {
            return ((DoubleVec) vec).get(row);
        } else if (vec instanceof BooleanVec) {
            return ((BooleanVec) vec).get(row);
        } else if (vec instanceof VarcharVec) {
            return new String(((VarcharVec) vec).get(row), StandardCharsets.UTF_8);
        }
        throw new UnsupportedOperationException("Unsupported vector " + vec.getClass().getSimpleName());
    }

    /**
     * A new vector of this expression's type holding its value at each of the given rows.
     */
    Vec evalAll(Vec[] columns, int[] rows, int count) {
        Vec result = newVec(type, count);
        for (int i = 0; i < count; i++) {
            Object value = eval(columns, rows[i]);
            if (value == null) {
                result.setNull(i);
            } else if (result instanceof IntVec) {
                ((IntVec) result).set(i, ((Long) value).intValue());
            } else if (result instanceof LongVec) {
                ((LongVec) result).set(i, (Long) value);
            } else if (result instanceof ShortVec) {
                ((ShortVec) result).set(i, ((Long) value).shortValue());
            } else if (result instanceof DoubleVec) {
                ((DoubleVec) result).set(i, (Double) value);
            } else if (result instanceof BooleanVec) {
                ((BooleanVec) result).set(i, (Boolean) value);
            } else {
                ((VarcharVec) result).set(i, ((String) value).getBytes(StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static Vec newVec(String base, int size) {
        switch (base) {
            case "integer":
            case "date":
                return new IntVec(size);
            case "bigint":
                return new LongVec(size);
            case "smallint":
                return new ShortVec(size);
            case "double":
                return new DoubleVec(size);
            case "boolean":
                return new BooleanVec(size);
            default:
                return new VarcharVec(size);
        }
    }

    /**
     * Calls: comparisons, arithmetic and the special forms.
     */
    private abstract static class Call extends Expression {
        final List<Expression> args;

        Call(String typeSignature, List<Expression> args) {
            super(typeSignature);
            this.args = args;
        }

        static Expression create(String name, String typeSignature, List<Expression> args, boolean overflowToNull) {
            switch (name) {
                case "EQUAL":
                case "NOT_EQUAL":
                case "LESS_THAN":
                case "LESS_THAN_OR_EQUAL":
                case "GREATER_THAN":
                case "GREATER_THAN_OR_EQUAL":
                    checkArity(name, args, 2);
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            Object left = args.get(0).eval(columns, row);
                            Object right = args.get(1).eval(columns, row);
                            return left == null || right == null ? null : compare(name, compareValues(left, right));
                        }
                    };
                case "ADD":
                case "SUBTRACT":
                case "MULTIPLY":
                case "DIVIDE":
                case "MODULUS":
                    checkArity(name, args, 2);
                    if ("boolean".equals(base(typeSignature)) || "varchar".equals(base(typeSignature))
                            || "char".equals(base(typeSignature)) || "date".equals(base(typeSignature))) {
                        throw new UnsupportedOperationException("Unsupported arithmetic on " + typeSignature);
                    }
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            Object left = args.get(0).eval(columns, row);
                            Object right = args.get(1).eval(columns, row);
                            if (left == null || right == null) {
                                return null;
                            }
                            if ("double".equals(type)) {
                                return arithmetic(name, ((Number) left).doubleValue(), ((Number) right).doubleValue());
                            }
                            return arithmetic(name, (Long) left, (Long) right, type, overflowToNull);
                        }
                    };
                case "AND":
                case "OR":
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            // AND stops at false and OR at true; otherwise a null makes the result null.
                            boolean stopAt = "OR".equals(name);
                            boolean sawNull = false;
                            for (Expression arg : args) {
                                Object value = arg.eval(columns, row);
                                if (value == null) {
                                    sawNull = true;
                                } else if ((Boolean) value == stopAt) {
                                    return stopAt;
                                }
                            }
                            return sawNull ? null : !stopAt;
                        }
                    };
                case "not":
                    checkArity(name, args, 1);
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            Object value = args.get(0).eval(columns, row);
                            return value == null ? null : !(Boolean) value;
                        }
                    };
                case "IS_NULL":
                    checkArity(name, args, 1);
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            return args.get(0).eval(columns, row) == null;
                        }
                    };
                case "IN":
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            Object value = args.get(0).eval(columns, row);
                            if (value == null) {
                                return null;
                            }
                            boolean sawNull = false;
                            for (Expression candidate : args.subList(1, args.size())) {
                                Object item = candidate.eval(columns, row);
                                if (item == null) {
                                    sawNull = true;
                                } else if (compare("EQUAL", compareValues(value, item))) {
                                    return true;
                                }
                            }
                            return sawNull ? null : false;
                        }
                    };
                case "BETWEEN":
                    checkArity(name, args, 3);
                    return new Call(typeSignature, args) {
                        @Override
                        Object eval(Vec[] columns, int row) {
                            Object value = args.get(0).eval(columns, row);
                            Object low = args.get(1).eval(columns, row);
                            Object high = args.get(2).eval(columns, row);
                            if (value == null || low == null && high == null) {
                                return null;
                            }
                            if (low != null && !compare("GREATER_THAN_OR_EQUAL", compareValues(value, low))
                                    || high != null && !compare("LESS_THAN_OR_EQUAL", compareValues(value, high))) {
                                return false;
                            }
                            return low == null || high == null ? null : true;
                        }
                    };
                default:
                    throw new UnsupportedOperationException("Unsupported function " + name);
            }
        }

        private static void checkArity(String name, List<Expression> args, int count) {
            if (args.size() != count) {
                throw new UnsupportedOperationException(name + " takes " + count + " arguments");
            }
        }

        private static boolean compare(String name, Integer comparison) {
            // unordered values (a NaN) are only NOT_EQUAL
            if (comparison == null) {
                return "NOT_EQUAL".equals(name);
            }
            switch (name) {
                case "EQUAL":
                    return comparison == 0;
                case "NOT_EQUAL":
                    return comparison != 0;
                case "LESS_THAN":
                    return comparison < 0;
                case "LESS_THAN_OR_EQUAL":
                    return comparison <= 0;
                case "GREATER_THAN":
                    return comparison > 0;
                default:
                    return comparison >= 0;
            }
        }

        /**
         * Doubles compare as IEEE values (-0.0 equals 0.0, and null when a NaN leaves them
         * unordered), strings by their UTF-8 bytes.
         */
        @SuppressWarnings("unchecked")
        private static Integer compareValues(Object left, Object right) {
            if (left instanceof Double || right instanceof Double) {
                double leftValue = ((Number) left).doubleValue();
                double rightValue = ((Number) right).doubleValue();
                if (Double.isNaN(leftValue) || Double.isNaN(rightValue)) {
                    return null;
                }
                return leftValue < rightValue ? -1 : leftValue > rightValue ? 1 : 0;
            }
            if (left instanceof String) {
                return Arrays.compareUnsigned(((String) left).getBytes(StandardCharsets.UTF_8),
                        ((String) right).getBytes(StandardCharsets.UTF_8));
            }
            return ((Comparable<Object>) left).compareTo(Objects.requireNonNull(right));
        }

        private static Double arithmetic(String name, double left, double right) {
            switch (name) {
                case "ADD":
                    return left + right;
                case "SUBTRACT":
                    return left - right;
                case "MULTIPLY":
                    return left * right;
                case "DIVIDE":
                    return left / right;
                default:
                    return left % right;
            }
        }

        /**
         * Integer arithmetic in the range of the result type. Past that range the value is null
         * when overflowToNull is set, else the call fails.
         */
        private static Long arithmetic(String name, long left, long right, String type, boolean overflowToNull) {
            if (("DIVIDE".equals(name) || "MODULUS".equals(name)) && right == 0) {
                throw new ArithmeticException("Division by zero");
            }
            long result = 0;
            boolean inRange = true;
            try {
                switch (name) {
                    case "ADD":
                        result = Math.addExact(left, right);
                        break;
                    case "SUBTRACT":
                        result = Math.subtractExact(left, right);
                        break;
                    case "MULTIPLY":
                        result = Math.multiplyExact(left, right);
                        break;
                    case "DIVIDE":
                        result = left / right;
                        break;
                    default:
                        result = left % right;
                        break;
                }
            } catch (ArithmeticException e) {
                inRange = false;
            }
            if ("integer".equals(type)) {
                inRange &= result == (int) result;
            } else if ("smallint".equals(type)) {
                inRange &= result == (short) result;
            }
            if (inRange) {
                return result;
            }
            if (overflowToNull) {
                return null;
            }
            throw new ArithmeticException(type + " overflow");
        }
    }
}
