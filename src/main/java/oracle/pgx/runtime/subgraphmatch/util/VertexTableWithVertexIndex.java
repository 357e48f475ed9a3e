/*
 * Pairs a vertex table with an integer vertex index as one immutable value that callers read
 * through getters.
 */
package oracle.pgx.runtime.subgraphmatch.util;

import oracle.pgx.runtime.GmVertexTable;

public class VertexTableWithVertexIndex {

  protected final GmVertexTable vertexTable;
  protected final int vertexIndex;

  public VertexTableWithVertexIndex(GmVertexTable vertexTable, int vertexIndex) {
    this.vertexTable = vertexTable;
    this.vertexIndex = vertexIndex;
  }

  public GmVertexTable getVertexTable() {
    return vertexTable;
  }

  public int getVertexIndex() {
    return vertexIndex;
  }
}
