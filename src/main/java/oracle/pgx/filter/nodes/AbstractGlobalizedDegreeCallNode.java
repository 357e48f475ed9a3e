/*
 * Extends the degree call node with arrays of vertex tables and degree caches. The arrays are
 * stored as given for subclasses to use in their degree lookups.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class AbstractGlobalizedDegreeCallNode extends AbstractDegreeCallNode {

  protected final GmVertexTable[] vertexTables;
  protected final LongArray[]     degreeCaches;

  public AbstractGlobalizedDegreeCallNode(
          final RefNode ref,
          final GmVertexTable[] vertexTables,
          final LongArray[] degreeCaches,
          final boolean alwaysNull,
          final boolean neverNull
  ) {
    super(ref, alwaysNull, neverNull);
    // These are references to the caller's arrays, not copies, so later changes to them are seen
    // here.
    this.vertexTables = vertexTables;
    this.degreeCaches = degreeCaches;
  }
}
