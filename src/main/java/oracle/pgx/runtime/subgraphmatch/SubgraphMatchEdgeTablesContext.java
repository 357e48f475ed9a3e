/*
 * Adds a label property per edge table, read by edge table index, to the shared table description
 * taken from a base context.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.property.GmStringProperty;

public class SubgraphMatchEdgeTablesContext extends SubgraphMatchTablesContext<GmEdgeTable> {
  public final List<GmStringProperty> edgeTablesLabels;

  public SubgraphMatchEdgeTablesContext(SubgraphMatchTablesContext<GmEdgeTable> baseTablesContext,
      List<GmStringProperty> edgeTablesLabels) {
    super(baseTablesContext);
    this.edgeTablesLabels = edgeTablesLabels;
  }
}
