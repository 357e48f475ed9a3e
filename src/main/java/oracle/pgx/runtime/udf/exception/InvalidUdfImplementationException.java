/*
 * Signals that a Java UDF's class has no public method matching the configured name and argument
 * types; the message is built from the stored signature.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.common.util.ErrorMessages;

public class InvalidUdfImplementationException extends UdfException {

    public InvalidUdfImplementationException(String udfSignature, Throwable cause) {
        super(udfSignature, cause);
    }

    @Override
    public String getMessage() {
        return ErrorMessages.getMessage("USER_DEFINED_FUNCTION_INVALID_IMPLEMENTATION", getUdfSignature());
    }
}
