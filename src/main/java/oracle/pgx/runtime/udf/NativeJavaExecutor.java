/*
 * Runs a Java UDF by reflectively invoking a Method with no receiver and the given arguments. The
 * boxed result's exact class is then compared with the class the typed call asks for. Null results
 * are returned for every type, a different class raises UdfUnexpectedReturnTypeException, and
 * reflection failures become UdfExecutionException. The evaluation context is ignored.
 */
package oracle.pgx.runtime.udf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.pgx.runtime.udf.exception.UdfExecutionException;
import oracle.pgx.runtime.udf.exception.UdfUnexpectedReturnTypeException;

public class NativeJavaExecutor implements UdfExecutor {
    private final Udf udf;
    private final Method method;

    NativeJavaExecutor(Udf udf, Method method) {
        this.udf = udf;
        this.method = method;
    }

    private <T> T evaluate(Class<T> type, Object... args) {
        Object returnValue = invokeMethod(args);
        // void methods and null results yield null
        if (returnValue == null) {
            return null;
        }
        Class<?> returnedType = returnValue.getClass();
        // Exact class equality with no widening: a method returning int, boxed by Method.invoke to
        // Integer 5, fails evaluateToLong with expected Long and got Integer.
        if (returnedType != type) {
            throw new UdfUnexpectedReturnTypeException(udf, type.getSimpleName(), returnedType.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        T typedReturn = (T) returnValue;
        return typedReturn;
    }

    private Object invokeMethod(Object... args) {
        try {
            // With a null receiver the method is expected to be static; InvocationTargetException
            // wraps anything the UDF itself throws.
            return method.invoke(null, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new UdfExecutionException(udf, e);
        }
    }

    @Override
    public void evaluate(UdfEvaluationContext udfEvaluationContext, Object... args) {
        // A void method returns null and passes; any non-null result fails because no value has
        // class Void.
        evaluate(Void.class, args);
    }

    @Override
    public Integer evaluateToInt(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(Integer.class, args);
    }

    @Override
    public Long evaluateToLong(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(Long.class, args);
    }

    @Override
    public Float evaluateToFloat(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(Float.class, args);
    }

    @Override
    public Double evaluateToDouble(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(Double.class, args);
    }

    @Override
    public Boolean evaluateToBoolean(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(Boolean.class, args);
    }

    @Override
    public String evaluateToString(UdfEvaluationContext udfEvaluationContext, Object... args) {
        return evaluate(String.class, args);
    }
}
