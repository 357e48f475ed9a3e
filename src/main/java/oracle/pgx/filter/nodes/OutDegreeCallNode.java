/*
 * Yields a vertex's out-degree as a filter value for the vertex its ref names. The degree comes
 * from a precomputed degree cache when one was given, else from a vertex table, else from the
 * evaluation context. Modifying visitors rebuild the node around the modified ref, and the rebuilt
 * node takes its always-null and never-null flags from that ref.
 */
package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The vertex out-degree of a referenced node.
 */
public final class OutDegreeCallNode extends AbstractLocalizedDegreeCallNode {
  public OutDegreeCallNode(RefNode ref) {
    this(ref, false, false);
  }

  public OutDegreeCallNode(RefNode ref, GmVertexTable table, LongArray degreeCache) {
    this(ref, table, degreeCache, false, false);
  }

  public OutDegreeCallNode(RefNode ref, boolean alwaysNull, boolean neverNull) {
    this(ref, null, null, alwaysNull, neverNull);
  }

  public OutDegreeCallNode(RefNode ref, GmVertexTable table, LongArray degreeCache, boolean alwaysNull, boolean neverNull) {
    super(ref, table, degreeCache, alwaysNull, neverNull);
  }

  @Override
  protected Set<Format> getValidFormats() {
    // Only the adjacency-list format is valid for out-degree, as for the globalized node.
    return Collections.singleton(Format.ADJ_LIST);
  }

  @Override
  public OutDegreeCallNode clone() {
    // The copy shares the same vertex table and degree cache objects with this node; only the ref
    // is cloned.
    return new OutDegreeCallNode(ref.clone(), vertexTable, degreeCache);
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // The lambda wraps each branch ref in a new node with the same table and cache. For a single
    // modified ref, the new node copies that ref's null flags, so a ref known to be always null
    // makes the degree call always null.
    return tryModify(
        visitor,
        ref,
        branchRef -> (OutDegreeCallNode) copyTagsInto(new OutDegreeCallNode((RefNode) branchRef, vertexTable, degreeCache))
    ).flatMapLeft(l -> {
      final RefNode newRef = (RefNode) l;
      assertSameNodeType(newRef, FilterNodeType.REF);
      final boolean newAlwaysNull = newRef.isAlwaysNull();
      final boolean newNeverNull = newRef.isNeverNull();
      return visitor.visit(copyTagsInto(new OutDegreeCallNode(newRef, vertexTable, degreeCache, newAlwaysNull, newNeverNull)));
    });
  }

  public void performFilterTargetCheck(PrepareContext context) {
    // Checked first because the error message below calls toString on the filter type and
    // lowercases it.
    if (context.getFilterType() == null) {
      throw new UnsupportedOperationException();
    }
    if (!isCompatibleWith(context.getFormat(), context.getFilterTarget())) {
      throw new FilterPreparationException(ErrorMessages.getMessage(
          "UNSUPPORTED_FILTER_TYPE",
          context.getFilterType().toString().toLowerCase()
      ));
    }
  }

  @Override
  public String toString() {
    // For example, a ref printing as v gives v.OutDegree().
    return ref + ".OutDegree()";
  }

  @Override
  public String dumpTree(String indent) {
    // With an empty indent the result is OutDegreeCall[, then the ref's dump indented by one tab,
    // then a tab and OUTDEGREE on its own line, then ].
    String result = "";
    result += indent + "OutDegreeCall[\n";
    result += ref.dumpTree(indent + "\t");
    result += "\n" + indent + "\tOUTDEGREE\n" + indent + "]";
    return result;
  }

  @Override
  protected long evaluateDegreeForVertex(EvaluationContext context, int vertex) {
    // The order sets precedence: a cache wins over a table, and only with neither is the context
    // asked, using the node table id that the ref evaluates to.
    if (degreeCache != null) {
      return degreeCache.get(vertex);
    } else if (vertexTable != null) {
      return vertexTable.outDegree(vertex);
    } else {
      return context.getOutDegree(RefType.NODE, ref.evaluateTableId(context), vertex);
    }
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}
