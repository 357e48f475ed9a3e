/*
 * Filter tree leaf that yields the set of labels of the vertex a child reference node points to,
 * read from an optional per-vertex string-set property. Every constructor makes the reference node
 * this node's child through setParent, and evaluation resolves that reference to an id before
 * looking up its labels. Rebuilding through a modifying visitor works out the null flags again
 * from whether the new reference is null and whether a label property exists.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmSetProperty;

/**
 * Represents access to labels of a vertex.
 */
public class VertexLabelsAccess extends AbstractLeafNode implements RefOperatorFilterNode {

  private final RefNode refNode;
  // if no vertex labels exist for the graph vertexLabels = null
  private final GmSetProperty<String> vertexLabels;

  public VertexLabelsAccess(RefNode refNode) {
    // Neither null flag is set and no label property is attached, so this form only carries the
    // reference.
    this(refNode, false, false);
  }

  public VertexLabelsAccess(RefNode refNode, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.vertexLabels = null;
    this.refNode.setParent(this);
  }

  public VertexLabelsAccess(RefNode refNode, GmSetProperty<String> vertexLabels, boolean alwaysNull,
      boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.vertexLabels = vertexLabels;
    this.refNode.setParent(this);
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.VERTEX_LABELS_ACCESS;
  }

  @Override
  public ValueType getType() {
    return ValueType.RO_STRING_SET;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(final FilterNodeModifyingVisitor visitor) {
    return tryModify(visitor, refNode,
        ref -> (VertexLabelsAccess) copyTagsInto(new VertexLabelsAccess((RefNode) ref))).flatMapLeft(
        modifiedRef -> {
          RefNode newRefNode = (RefNode) modifiedRef;
          assertSameNodeType(newRefNode, FilterNodeType.REF);

          // Example: a non-null reference with labels attached gives alwaysNull false and
          // neverNull true, while a missing label property forces alwaysNull true whatever the
          // reference is.
          final boolean newAlwaysNull = newRefNode.isNull() || vertexLabels == null;
          final boolean newNeverNull = !newRefNode.isNull() && vertexLabels != null;

          return visitor.visit(copyTagsInto(new VertexLabelsAccess(newRefNode, vertexLabels, newAlwaysNull,
              newNeverNull)));
        });
  }

  @Override
  public AbstractLeafNode clone() {
    // The clone carries vertexLabels but not the null flags.
    return new VertexLabelsAccess(refNode.clone(), vertexLabels, false, false);
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public String dumpTree(String indent) {
    String result = indent + "VertexLabelsAccess[\n";
    result += refNode.dumpTree(indent + "\t");
    result += "\n" + indent + "]";
    return result;
  }

  @Override
  public String toString() {
    // Prints whatever the reference prints, followed by .labelAccess.
    return refNode + ".labelAccess";
  }

  @Override
  public final Set<String> evaluateUnsureStringSet(EvaluationContext context) {
    // Missing labels give null here instead of a lookup, which matches the always-null flag set
    // during modification.
    if (vertexLabels == null) {
      return null;
    }
    return vertexLabels.GET(refNode.evaluateId(context));
  }

  @Override
  public final Set<String> evaluateStringSet(EvaluationContext context) {
    return vertexLabels.GET(refNode.evaluateId(context));
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public RefNode getRefNode() {
    return refNode;
  }
}
