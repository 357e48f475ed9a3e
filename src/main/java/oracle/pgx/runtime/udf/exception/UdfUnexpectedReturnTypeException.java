/*
 * Reports a UDF whose returned value had the wrong type. Like the type-checking errors it keeps
 * expected and actual strings, but it extends UdfException directly and uses its own message key.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.udf.Udf;

public class UdfUnexpectedReturnTypeException extends UdfException {

    private final String expected;
    private final String actual;

    public UdfUnexpectedReturnTypeException(Udf udf, String expected, String actual) {
        super(udf.formatSignature());
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public String getMessage() {
        return ErrorMessages.getMessage("USER_DEFINED_FUNCTION_RETURNED_WRONG_TYPE", getUdfSignature(), expected,actual);
    }
}
