package oracle.pgx.common.mutations;

import java.util.Collection;

/**
 * A mutation that copies the graph structure as it is and only copies (a part of) its properties.
 */
public class CloneStrategy extends MutationStrategy {

  public CloneStrategy(Collection<String> vertexPropertiesToKeep, Collection<String> edgePropertiesToKeep,
      String newGraphName) {
    // Always a copy that keeps trivial vertices, every edge, self edges and edge keys.
    super(vertexPropertiesToKeep, edgePropertiesToKeep, false, newGraphName, false,
        EdgeStrategy.getDefaultMultiEdgeHandler(false, false));
  }

  /**
   * False for null.
   */
  public static boolean isCloneStrategy(MutationStrategy strategy) {
    return strategy instanceof CloneStrategy;
  }
}
