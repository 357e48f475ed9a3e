/*
 * Wraps one GraalVM polyglot Context together with two per-context caches, so each script source
 * is compiled once and each function is looked up once in this context. Later calls for the same
 * Udf reuse the cached function value directly. Closing the wrapper closes the context, cancelling
 * anything still running.
 */
package oracle.pgx.runtime.udf;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

public class GraalPolyglotContext implements AutoCloseable {
    private final Context context;
    private final Map<UdfGraalSource, Value> scriptCache;
    private final Map<Udf, Value> functionCache;

    GraalPolyglotContext(Context context) {
        this.context = context;
        this.scriptCache = new HashMap<>();
        this.functionCache = new HashMap<>();
    }

    public Value getFunction(Udf udf, UdfGraalSource udfSource) {
        // The function cache is checked first; on a miss the script cache is consulted, so several
        // Udfs sharing one source compile it only once and then each look up their own function in
        // the compiled script.
        return functionCache.computeIfAbsent(udf, u -> {
            Value compiledScript = scriptCache.computeIfAbsent(udfSource, s -> s.compile(context, u));
            return udfSource.lookupFunction(context, u, compiledScript);
        });
    }

    @Override
    public void close() {
        // The true flag cancels any execution still running in this context instead of waiting for
        // it.
        context.close(true);
    }
}
