/*
 * Runs one UDF with an evaluation context and positional arguments, one method per result type;
 * both executors here return null for a null result and throw when the result type does not match.
 */
package oracle.pgx.runtime.udf;

public interface UdfExecutor {
    void evaluate(UdfEvaluationContext context, Object... args);

    Integer evaluateToInt(UdfEvaluationContext context, Object... args);

    Long evaluateToLong(UdfEvaluationContext context, Object... args);

    Float evaluateToFloat(UdfEvaluationContext context, Object... args);

    Double evaluateToDouble(UdfEvaluationContext context, Object... args);

    Boolean evaluateToBoolean(UdfEvaluationContext context, Object... args);

    String evaluateToString(UdfEvaluationContext context, Object... args);
}
