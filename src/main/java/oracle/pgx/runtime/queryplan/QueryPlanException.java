package oracle.pgx.runtime.queryplan;

/**
 * Thrown when no query plan can be made for a query.
 */
public class QueryPlanException extends Exception {

    /**
     * Checked, so callers have to catch it or declare it.
     */
    public QueryPlanException(String message) {
        super(message);
    }
}
