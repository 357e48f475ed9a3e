package oracle.pgx.runtime.udf;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * User defined functions source for functions that can be compiled using a GraalVM Polyglot context.
 */
interface UdfGraalSource extends UdfSource {
    /**
     * Compiles the UDF's script once for a context.
     */
    Value compile(Context context, Udf udf);

    /**
     * Resolves the UDF's callable from a compiled script.
     */
    Value lookupFunction(Context context, Udf udf, Value compiledScript);
}
