/*
 * Keeps a vertex table and a LongArray named as a degree cache for degree call subclasses, passing
 * the reference and null flags on to AbstractDegreeCallNode.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class AbstractLocalizedDegreeCallNode extends AbstractDegreeCallNode {

  protected final GmVertexTable vertexTable;
  protected final LongArray degreeCache;

  public AbstractLocalizedDegreeCallNode(
      final RefNode ref,
      final GmVertexTable vertexTable,
      final LongArray degreeCache,
      boolean alwaysNull,
      boolean neverNull) {
    super(ref, alwaysNull, neverNull);
    this.vertexTable = vertexTable;
    this.degreeCache = degreeCache;
  }
}
