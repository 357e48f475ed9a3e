package oracle.pgx.runtime.delta.update;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.GmGraphWithProperties;

/**
 * Common interface for updates using change sets.
 * Implementing instances provide two different methods.
 * <ol>
 * <li> A method to update the graph an return a new updated version</li>
 * <li> Methods to be called later on, invoked before and after the snapshot exists in memory</li>
 * </ol>
 */

public interface ChangeSetUpdate extends Measurable, AutoCloseable {

    /**
     * Transforms the source graph's arrays into new, updated arrays.
     * Two consecutive calls will return the same instance
     *
     * @return Graph where the arrays are stored
     */
    GmGraphWithProperties updateGraph();

    /**
     * Implementation may choose to free resources during this call
     */
    @Override
    void close();

    /**
     * IN_PLACE writes into the source graph, SNAPSHOT builds a full new graph, and COPY clones the
     * graph without applying changes.
     */
    enum UpdateMethod {
        IN_PLACE,
        SNAPSHOT,
        COPY
    }

    /**
     * Retrieves the update method used by the ChangeSetUpdate instance
     */
    UpdateMethod getUpdateMethod();

}
