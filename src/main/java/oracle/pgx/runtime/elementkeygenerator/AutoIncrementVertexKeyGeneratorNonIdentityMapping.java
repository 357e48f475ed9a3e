package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;

/**
 * Tries int keys from Integer.MIN_VALUE upward, skipping those already mapped to a vertex.
 */
public class AutoIncrementVertexKeyGeneratorNonIdentityMapping implements VertexKeyGenerator {
  private int currentAvailableValue;
  private final GmGraph oldGraph;

  public AutoIncrementVertexKeyGeneratorNonIdentityMapping(GmGraph oldGraph) {
    this.oldGraph = oldGraph;
    this.currentAvailableValue = Integer.MIN_VALUE;
  }

  private Object getVertexKeyForGraphWithKeyMapping() {
    Object key = VertexKeyGenerator.getTypedVertexKey(currentAvailableValue, oldGraph.getVertexKeyType());

    // skip keys that are already used in the graph
    int skipped = 0;
    while (oldGraph.vertexKeyToId(key) != -1) {
      currentAvailableValue++;
      // With numNodes used keys, one call can skip at most numNodes of them; more steps mean the
      // skipping has not ended where it should, so the call fails instead of looping on.
      if (++skipped > oldGraph.numNodes()) {
        throw new IllegalStateException(ErrorMessages.getMessage("COULD_NOT_ASSIGN_IMPLICIT_ID"));
      }
      key = VertexKeyGenerator.getTypedVertexKey(currentAvailableValue, oldGraph.getVertexKeyType());
    }
    currentAvailableValue++;

    return key;
  }

  @Override
  public Object getNextKey() {
    return getVertexKeyForGraphWithKeyMapping();
  }


}
