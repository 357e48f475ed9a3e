package oracle.pgx.runtime.delta;

/**
 * Exception thrown when applying a {@link oracle.pgx.runtime.delta.changeset.ChangeSet delta} fails.
 */
public final class DeltaUpdateException extends RuntimeException {

    public DeltaUpdateException() {
        super();
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is preserved.
     */
    public DeltaUpdateException(Throwable cause) {
        super(cause);
    }

}
