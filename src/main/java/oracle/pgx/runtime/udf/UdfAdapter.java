/*
 * Maps a requested return class to one of seven functional interfaces and returns a lambda that
 * holds the executor and context and forwards the arguments to the matching evaluate method. The
 * numeric and Boolean adapters declare primitive returns, so the executor's boxed result is
 * unboxed on return, and a null result throws NullPointerException at that point. StringAdapter
 * returns a reference and passes null through. Callers get Object back and must cast it to the
 * adapter interface for the class they asked for.
 */
package oracle.pgx.runtime.udf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create functional adapters that forward calls to a
 * {@link UdfExecutor} for a given return type.
 */
public final class UdfAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(UdfAdapter.class);

    private UdfAdapter() {
    }

    /**
     * Returns a typed functional adapter bound to one executor and context. Void is handled
     * by VoidAdapter.
     */
    public static Object createUdfAdapter(Class<?> type, UdfExecutor executor, UdfEvaluationContext context) {
        LOG.debug("Creating UdfAdapter for type {}", type);
        // Numeric and Boolean matching uses the boxed classes only, so int.class falls through to
        // the exception; only void accepts both Void.class and void.class.
        if (type == Integer.class) {
            // The cast gives the lambda its target interface, which is the type the caller casts
            // the result back to.
            return (IntegerAdapter) (args) -> executor.evaluateToInt(context, args);
        } else if (type == Long.class) {
            return (LongAdapter) (args) -> executor.evaluateToLong(context, args);
        } else if (type == Float.class) {
            return (FloatAdapter) (args) -> executor.evaluateToFloat(context, args);
        } else if (type == Double.class) {
            return (DoubleAdapter) (args) -> executor.evaluateToDouble(context, args);
        } else if (type == Boolean.class) {
            return (BooleanAdapter) (args) -> executor.evaluateToBoolean(context, args);
        } else if (type == String.class) {
            return (StringAdapter) (args) -> executor.evaluateToString(context, args);
        } else if (type == Void.class || type == void.class) {
            return (VoidAdapter) (args) -> executor.evaluate(context, args);
        } else {
            throw new IllegalArgumentException("expected primitive type or void but got " + type);
        }
    }

    @FunctionalInterface
    public interface StringAdapter {
        String call(Object... args);
    }

    @FunctionalInterface
    public interface BooleanAdapter {
        boolean call(Object... args);
    }

    @FunctionalInterface
    public interface DoubleAdapter {
        double call(Object... args);
    }

    @FunctionalInterface
    public interface FloatAdapter {
        float call(Object... args);
    }

    @FunctionalInterface
    public interface LongAdapter {
        long call(Object... args);
    }

    @FunctionalInterface
    public interface IntegerAdapter {
        int call(Object... args);
    }

    @FunctionalInterface
    public interface VoidAdapter {
        void call(Object... args);
    }
}
