package oracle.pgx.runtime;

/**
 * The context a task runs in. Every method has a default, so a context that only wants the
 * defaults is written as {@code new TaskContext() {}}.
 */
public interface BaseTaskContext {

    /**
     * Whether the task was cancelled; long-running loops poll this and stop when it turns true.
     * The default context is never cancelled.
     */
    default boolean isCancelled() {
        // Loops that poll this run to completion unless a context overrides it.
        return false;
    }
}
