/*
 * Raised when a UDF name cannot be resolved, with an optional candidate shown in the message when
 * present. UdfManager.getUdf uses the one-argument form with a namespace-and-function string.
 */
package oracle.pgx.runtime.udf.exception;

import oracle.pgx.common.util.ErrorMessages;

public class UnknownUdfException extends UdfException {

    private final String candidate;

    public UnknownUdfException(String udf, String candidate) {
        super(udf);
        this.candidate = candidate;
    }

    public UnknownUdfException(String udf) {
        super(udf);
        this.candidate = null;
    }

    @Override
    public String getMessage() {
        // A null candidate selects the plain message key; the one-argument constructor always
        // leaves it null.
        if (candidate == null) {
            return ErrorMessages.getMessage("UNKNOWN_USER_DEFINED_FUNCTION", getUdfSignature());
        }
        return ErrorMessages.getMessage("UNKNOWN_USER_DEFINED_FUNCTION_WITH_CANDIDATE", getUdfSignature(), candidate);

    }
}
