/*
 * Callback that receives one int node per call.
 */
package oracle.pgx.runtime;

public interface NodeConsumer {
    void accept(int node);
}
