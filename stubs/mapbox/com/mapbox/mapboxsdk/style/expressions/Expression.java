// Stand-in for the map renderer SDK's Expression: keeps the tree (operator and arguments) of the
// expressions that the project builds, prints it as the style's JSON-like text, and evaluates it
// against a feature's properties so that a layer's filter can be checked.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    private Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(boolean value) {
        return new Literal(value);
    }

    public static Expression literal(Number value) {
        return new Literal(value);
    }

    public static Expression literal(String value) {
        return new Literal(value);
    }

    public static Expression get(String key) {
        return new Expression("get", new Literal(key));
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    // Kept as ["match", input, label, output, ..., default].
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Expression> arguments = new ArrayList<>();
        arguments.add(input);
        for (Stop stop : stops) {
            arguments.add(stop.input);
            arguments.add(stop.output);
        }
        arguments.add(defaultOutput);
        return new Expression("match", arguments.toArray(new Expression[0]));
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public String getOperator() {
        return operator;
    }

    public List<Expression> getArguments() {
        return Collections.unmodifiableList(Arrays.asList(arguments));
    }

    // The value for a feature with these properties. Property values may be plain Java values or
    // Gson JSON primitives (as in Feature.properties().asMap()).
    public Object evaluate(Map<String, ?> properties) {
        // The SDK's Expression has no evaluate or matches, because the native renderer evaluates
        // expressions. This stub evaluates only get, ==, all, any and match, and it throws for any
        // other operator.
        switch (operator) {
            case "get":
                return plain(properties.get((String) arguments[0].evaluate(properties)));
            case "==":
                return same(arguments[0].evaluate(properties), arguments[1].evaluate(properties));
            case "all":
                for (Expression argument : arguments) {
                    if (!Boolean.TRUE.equals(argument.evaluate(properties))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (Expression argument : arguments) {
                    if (Boolean.TRUE.equals(argument.evaluate(properties))) {
                        return true;
                    }
                }
                return false;
            case "match":
                Object input = arguments[0].evaluate(properties);
                for (int i = 1; i + 1 < arguments.length; i += 2) {
                    if (same(input, arguments[i].evaluate(properties))) {
                        return arguments[i + 1].evaluate(properties);
                    }
                }
                return arguments[arguments.length - 1].evaluate(properties);
            default:
                throw new UnsupportedOperationException("Cannot evaluate " + operator);
        }
    }

    // Whether a filter lets a feature with these properties through.
    public boolean matches(Map<String, ?> properties) {
        return Boolean.TRUE.equals(evaluate(properties));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[\"").append(operator).append('"');
        for (Expression argument : arguments) {
            text.append(", ").append(argument);
        }
        return text.append(']').toString();
    }

    private static Object plain(Object value) {
        if (value instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) value;
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            return primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
        }
        return value instanceof JsonElement && ((JsonElement) value).isJsonNull() ? null : value;
    }

    // Numbers are equal by value, whatever their type.
    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return Objects.equals(left, right);
    }

    private static final class Literal extends Expression {
        private final Object value;

        private Literal(Object value) {
            super("literal");
            this.value = value;
        }

        @Override
        public Object evaluate(Map<String, ?> properties) {
            return value;
        }

        @Override
        public String toString() {
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }

    public static class Stop {
        private final Expression input;
        private final Expression output;

        private Stop(Object input, Object output) {
            this.input = input instanceof Expression ? (Expression) input : new Literal(input);
            this.output = output instanceof Expression ? (Expression) output : new Literal(output);
        }
    }
}
