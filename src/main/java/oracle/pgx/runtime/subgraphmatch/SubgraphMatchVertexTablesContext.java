/*
 * Extends the shared table description with a label property and a label index for each vertex
 * table, both read by vertex table index: element 0 of each list belongs to the table mapped to
 * index 0.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;

public class SubgraphMatchVertexTablesContext extends SubgraphMatchTablesContext<GmVertexTable> {
  public final List<GmSetProperty<String>> vertexTablesLabels;
  public final List<GmLabelIndex> vertexTablesLabelsIndices;


  public SubgraphMatchVertexTablesContext(SubgraphMatchTablesContext<GmVertexTable> baseTablesContext,
      List<GmSetProperty<String>> vertexTablesLabels, List<GmLabelIndex> vertexTablesLabelsIndices) {
    super(baseTablesContext);
    this.vertexTablesLabels = vertexTablesLabels;
    this.vertexTablesLabelsIndices = vertexTablesLabelsIndices;
  }

}
