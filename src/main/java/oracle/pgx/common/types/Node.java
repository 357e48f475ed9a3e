package oracle.pgx.common.types;

import java.util.Collections;
import java.util.Set;

/**
 * Vertex helpers.
 */
public final class Node {

  /**
   * The labels of a vertex that has none: the default of a vertex-labels property.
   */
  public static final Set<String> NO_VERTEX_LABELS = Collections.emptySet();

  private Node() {
  }
}
