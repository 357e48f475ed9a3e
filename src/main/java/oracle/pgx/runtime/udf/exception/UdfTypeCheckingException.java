/*
 * Shared base for expected-versus-actual type errors. It keeps both strings, and its getMessage
 * hands them to the subclass's two-argument getMessage, so each subclass only picks its message
 * key.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.runtime.udf.Udf;

public abstract class UdfTypeCheckingException extends UdfException {

    private final String expected;
    private final String actual;

    UdfTypeCheckingException(Udf udf, String expected, String actual) {
        // Formats the signature up front; the Udf itself is not kept.
        this(udf.formatSignature(), expected, actual);
    }

    UdfTypeCheckingException(String udfSignature, String expected, String actual) {
        super(udfSignature);
        this.expected = expected;
        this.actual = actual;
    }

    protected abstract String getMessage(String expected, String actual);

    @Override
    public String getMessage() {
        return getMessage(expected, actual);
    }
}
