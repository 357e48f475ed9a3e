package oracle.pgx.runtime.querycomp.codegen;

/**
 * Thrown when query code generation fails.
 */
public class CodeGenerateException extends Exception {

    /**
     * Carries a message only, with no cause attached.
     */
    public CodeGenerateException(String message) {
        super(message);
    }
}
