/*
 * Reports that a UDF's result type differs from the declared one. The Class overloads reduce both
 * types to simple names before storing them.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.udf.Udf;

public class UdfReturnTypeMismatchException extends UdfTypeCheckingException {

    public UdfReturnTypeMismatchException(Udf udf, String expected, String actual) {
        super(udf, expected, actual);
    }

    public UdfReturnTypeMismatchException(Udf udf, Class<?> expectedType, Class<?> actualType) {
        this(udf, expectedType.getSimpleName(), actualType.getSimpleName());
    }

    /**
     * Used where only a formatted signature string is at hand instead of a Udf object; it goes
     * straight to the signature-based superclass constructor.
     */
    public UdfReturnTypeMismatchException(String udfSinature, Class<?> expectedType, Class<?> actualType) {
        super(udfSinature, expectedType.getSimpleName(), actualType.getSimpleName());
    }

    @Override
    protected String getMessage(String expected, String actual) {
        return ErrorMessages.getMessage("USER_DEFINED_FUNCTION_RETURN_TYPE_MISMATCH", getUdfSignature(), expected, actual);
    }
}
