/*
 * Holds JavaScript UDF source and turns it into a callable GraalVM value in two steps run in
 * order. compile evaluates the wrapped source in a given context to obtain its exports object, and
 * lookupFunction then picks the configured function out of that object. The Source is built once
 * in the constructor, while evaluation happens per context.
 */
package oracle.pgx.runtime.udf;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.UdfLanguage;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * Javascript source code of a UDF.
 */
public class UdfJavascriptSource implements UdfGraalSource {

    private final String sourceCode;
    private final Source source;

    UdfJavascriptSource(String sourceCode) {
        this.sourceCode = sourceCode;
        // The raw text is kept separately for getSourceCode; only the wrapped form is evaluated.
        this.source = Source.create("js", encapsulateSource(sourceCode));
    }

    @Override
    public UdfLanguage getLanguage() {
        return UdfLanguage.JAVASCRIPT;
    }

    @Override
    public UdfExecutor createExecutor(Udf udf) {
        return new GraalPolyglotExecutor(udf, this);
    }

    @Override
    public Value compile(final Context context, final Udf udf) {
        Value compiledScript = context.eval(source);
        // The wrapper evaluates to module.exports, so a script that exports nothing yields an
        // empty object, which has no members and is rejected here.
        if (compiledScript.isNull() || !compiledScript.hasMembers()) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("USER_DEFINED_FUNCTION_JAVASCRIPT_INVALID_EXPORTS", udf.formatSignature())
            );
        }
        return compiledScript;
    }

    @Override
    public Value lookupFunction(final Context context, final Udf udf, final Value compiledScript) {
        // Example: source "exports.add = (a, b) => a + b;" with source function name "add" returns
        // the add function. A missing or non-callable member falls through to the exception.
        Value compiledFunction = compiledScript.getMember(udf.getSourceFunctionName());
        if (compiledFunction != null && compiledFunction.canExecute()) {
            return compiledFunction;
        }
        throw new IllegalArgumentException(
                ErrorMessages.getMessage("USER_DEFINED_FUNCTION_JAVASCRIPT_INVALID_FUNCTION", udf.formatSignature())
        );
    }

    /**
     * @return the whole javascript source code
     */
    public String getSourceCode() {
        return sourceCode;
    }

    /**
     * Wraps the source in a CommonJS-like module scope and evaluates to {@code module.exports}.
     */
    private static String encapsulateSource(String source) {
        // The newline after the user source stops a trailing line comment in that source from
        // swallowing the closing "})(exports, module);".
        return "" +
                "(function () { " +
                "  const exports = {};" +
                "  const module = {exports: exports};" +
                "  (function(exports, module) {"
                + source + "  \n" +
                "})(exports, module);" +
                "  return module.exports;" +
                "})();";
    }
}
