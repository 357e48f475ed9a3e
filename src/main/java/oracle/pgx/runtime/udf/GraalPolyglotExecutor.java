/*
 * Runs one Udf whose source compiles through GraalVM. Each call takes a polyglot context from the
 * evaluation context's resource collection, gets the function from that context's cache, executes
 * it with the arguments and converts the result. Every typed method goes through one helper that
 * returns Java null for a null guest result. Otherwise the helper applies a fits or is check,
 * converts on success and throws UdfUnexpectedReturnTypeException on failure. Guest errors raised
 * as PolyglotException become UdfExecutionException; other exceptions pass through unchanged.
 */
package oracle.pgx.runtime.udf;

import java.util.function.Function;

import oracle.pgx.runtime.udf.exception.UdfExecutionException;
import oracle.pgx.runtime.udf.exception.UdfUnexpectedReturnTypeException;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

public class GraalPolyglotExecutor implements UdfExecutor {
    private final Udf udf;
    private final UdfGraalSource udfSource;

    GraalPolyglotExecutor(Udf udf, UdfGraalSource udfSource) {
        this.udf = udf;
        this.udfSource = udfSource;
    }

    private Value execute(UdfEvaluationContext udfEvaluationContext, Object... args) {
        try {
            // The polyglot context comes from the caller's evaluation context, so compiled scripts
            // and function values are cached per context rather than per executor.
            GraalPolyglotContext polyglotContext = udfEvaluationContext.
                    getGraalPolyglotContexts().getResource().get();
            Value function = polyglotContext.getFunction(udf, udfSource);
            return function.execute(args);
        } catch (PolyglotException e) {
            throw new UdfExecutionException(udf, e);
        }
    }

    private <T> T evaluateUnsure(
            UdfEvaluationContext udfEvaluationContext,
            Object[] args,
            Function<Value, Boolean> checkFunction,
            Function<Value, T> returnFunction
    ) {
        Value value = execute(udfEvaluationContext, args);
        // Checked before the type test, so a null result is accepted by every typed method.
        if (value.isNull()) {
            return null;
        }
        // Example: a script returning 3.5 for evaluateToInt fails fitsInInt and throws, while a
        // result of 7 passes and is returned by asInt.
        if (checkFunction.apply(value)) {
            return returnFunction.apply(value);
        } else {
            // The message carries the Udf's declared return type and the guest value's text, not
            // the Java type that was requested.
            throw new UdfUnexpectedReturnTypeException(udf, udf.getReturnType().toString(), value.toString());
        }
    }

    @Override
    public void evaluate(UdfEvaluationContext udfEvaluationContext, Object... args) {
        // Passes only for a null result, which returns early; any non-null value fails the isNull
        // check and throws, and nothing is returned to the caller.
        evaluateUnsure(udfEvaluationContext, args, Value::isNull, Value::isNull);
    }

    @Override
    public Integer evaluateToInt(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::fitsInInt, Value::asInt);
    }

    @Override
    public Long evaluateToLong(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::fitsInLong, Value::asLong);
    }

    @Override
    public Float evaluateToFloat(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::fitsInFloat, Value::asFloat);
    }

    @Override
    public Double evaluateToDouble(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::fitsInDouble, Value::asDouble);
    }

    @Override
    public Boolean evaluateToBoolean(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::isBoolean, Value::asBoolean);
    }

    @Override
    public String evaluateToString(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluateUnsure(udfEvaluationContext, args, Value::isString, Value::asString);
    }
}
