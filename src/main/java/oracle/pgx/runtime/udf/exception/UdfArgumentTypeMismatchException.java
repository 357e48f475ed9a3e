/*
 * Reports that the types passed to a UDF differ from the types it declares. It carries both sides
 * as display strings for the localized message.
 */
package oracle.pgx.runtime.udf.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.udf.Udf;

public class UdfArgumentTypeMismatchException extends UdfTypeCheckingException {


    public UdfArgumentTypeMismatchException(Udf udf, String expected, String actual) {
        super(udf, expected, actual);
    }

    public UdfArgumentTypeMismatchException(Udf udf, Class<?>[] expectedTypes, Class<?>[] actualTypes) {
        super(udf, toTypeNames(expectedTypes), toTypeNames(actualTypes));
    }

    /**
     * Example: {Integer.class, String.class} becomes "[Integer,String]", giving both sides the
     * same format in the message.
     */
    private static String toTypeNames(Class<?>[] types) {
        return Arrays.stream(types).map(Class::getSimpleName).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    protected String getMessage(String expected, String actual) {
        return ErrorMessages.getMessage("USER_DEFINED_FUNCTION_ARGUMENT_TYPE_MISMATCH", getUdfSignature(), expected,
                actual);
    }
}
