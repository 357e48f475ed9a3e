/*
 * Hands out vertex keys counting up from the old graph's vertex count, each converted to the
 * graph's vertex key type, so 50 vertices yield 50, 51 and so on.
 */
package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.runtime.GmGraph;

public class AutoIncrementVertexKeyGeneratorIdentityMapping implements VertexKeyGenerator {
  private int currentAvailableValue;
  private final GmGraph oldGraph;

  public AutoIncrementVertexKeyGeneratorIdentityMapping(GmGraph oldGraph) {
    this.oldGraph = oldGraph;
    this.currentAvailableValue = oldGraph.numNodes();
  }


  @Override
  public Object getNextKey() {
    int key = currentAvailableValue;
    currentAvailableValue++;

    return VertexKeyGenerator.getTypedVertexKey(key, oldGraph.getVertexKeyType());
  }
}
