/*
 * Hands out edge keys counting up from the old graph's edge count, so a graph with 100 edges
 * yields 100, 101, 102 and so on; close has nothing to release.
 */
package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.runtime.GmGraph;

public class AutoIncrementEdgeKeyGeneratorIdentityMapping implements EdgeKeyGenerator {
  private long currentAvailableValue;
  public AutoIncrementEdgeKeyGeneratorIdentityMapping(GmGraph oldGraph) {
    this.currentAvailableValue = oldGraph.numEdges();
  }

  @Override
  public long getNextKey() {
    long nextValue = currentAvailableValue;
    currentAvailableValue++;
    return nextValue;
  }

  @Override
  public void close() {

  }
}
