/*
 * Wraps an error thrown while running a UDF, combining the UDF's formatted signature with the
 * cause's own message.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.udf.Udf;

public class UdfExecutionException extends UdfException {

    public UdfExecutionException(Udf udf, Throwable cause) {
        super(udf.formatSignature(), cause);
    }

    @Override
    public String getMessage() {
        return ErrorMessages.getMessage("USER_DEFINED_FUNCTION_EXECUTION_ERROR", getUdfSignature(), getCause().getMessage());
    }
}
