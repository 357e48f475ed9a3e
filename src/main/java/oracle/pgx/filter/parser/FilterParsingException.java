package oracle.pgx.filter.parser;

/**
 * Exception that is thrown if parsing a filter expression fails.
 *
 */
public class FilterParsingException extends RuntimeException {

    private static final long serialVersionUID = 2655010792374112926L;

    /**
     * The cause is kept in its own field and returned by getCause, so the superclass cause is
     * never set.
     */
    private final Throwable cause;

    public FilterParsingException(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public synchronized Throwable getCause() {
        return cause;
    }

    /**
     * The message is taken from the cause; a null cause would make this throw a
     * NullPointerException.
     */
    @Override
    public String getMessage() {
        return cause.getMessage();
    }
}
