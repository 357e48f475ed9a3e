/*
 * Base for UDF errors: stores the formatted UDF signature so that subclasses build their messages
 * from it when getMessage is called.
 */
package oracle.pgx.runtime.udf.exception;

abstract class UdfException extends RuntimeException {

    private final String udfSignature;

    UdfException(String udfSignature) {
        this(udfSignature, null);
    }

    UdfException(String udfSignature, Throwable cause) {
        super(cause);
        this.udfSignature = udfSignature;
    }

    String getUdfSignature() {
        return udfSignature;
    }
}
