package oracle.pgx.runtime;

/**
 * Thrown when a value read from a data source cannot be turned into the type it is loaded as.
 */
public class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
