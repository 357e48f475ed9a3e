/*
 * Callback that receives an int node together with a long index.
 */
package oracle.pgx.runtime;

public interface NodeConsumerWithIndex {
    void accept(int node, long index);
}
