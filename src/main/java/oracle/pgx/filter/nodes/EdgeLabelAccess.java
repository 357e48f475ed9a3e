/*
 * Evaluates to the string label of the edge that a reference operand points to, looked up in a
 * per-edge string property. acceptModifier rewrites the reference operand and then rebuilds the
 * access around it, recomputing the null proofs from the new reference and from whether label
 * storage exists. Evaluation turns the reference into an identifier and reads the label property
 * at that identifier; the nullable path returns null when no property is held.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Represents access to the label of an edge.
 */
public class EdgeLabelAccess extends AbstractLeafNode implements RefOperatorFilterNode {

  /**
   * The reference whose identifier selects the edge; the constructor makes this node its parent.
   */
  private final RefNode refNode;
  // if no edge labels exist for the graph edgeLabel = null
  private final GmStringProperty edgeLabel;

  public EdgeLabelAccess(RefNode refNode) {
    this(refNode, false, false);
  }

  public EdgeLabelAccess(RefNode refNode, boolean alwaysNull, boolean neverNull) {
    this(refNode, null, alwaysNull, neverNull);
  }

  /**
   * Only this constructor can attach label storage; the shorter ones leave it null, which makes
   * the nullable path return null.
   */
  public EdgeLabelAccess(RefNode refNode, GmStringProperty edgeLabel, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.edgeLabel = edgeLabel;
    this.refNode.setParent(this);
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.EDGE_LABEL_ACCESS;
  }

  @Override
  public ValueType getType() {
    return ValueType.STRING;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(final FilterNodeModifyingVisitor visitor) {
    // tryModify rewrites the reference; if it splits into BOTH/ANY branches, each branch is
    // rebuilt with the one-argument constructor, and otherwise flatMapLeft rebuilds it with fresh
    // null proofs.
    return tryModify(visitor, refNode,
        ref -> (EdgeLabelAccess) copyTagsInto(new EdgeLabelAccess((RefNode) ref))).flatMapLeft(
        modifiedRef -> {
          RefNode newRefNode = (RefNode) modifiedRef;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          // Without label storage the access can never produce a label.
          final boolean newAlwaysNull = newRefNode.isNull() || edgeLabel == null;
          // For example, a non-null reference with label storage gives alwaysNull false and
          // neverNull true, while a null reference gives alwaysNull true and neverNull false,
          // whatever the storage.
          final boolean newNeverNull = !newRefNode.isNull() && edgeLabel != null;
          return visitor.visit(copyTagsInto(new EdgeLabelAccess(newRefNode, edgeLabel, newAlwaysNull, newNeverNull)));
        });
  }

  @Override
  public AbstractLeafNode clone() {
    // The clone copies the reference but shares the same label property object and keeps both null
    // proofs.
    return new EdgeLabelAccess(refNode.clone(), edgeLabel, provedAlwaysNull, provedNeverNull);
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "EdgeLabelAccess[\n" + refNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return refNode + ".label()";
  }

  @Override
  public final String evaluateUnsureString(EvaluationContext context) {
    // A graph without edge labels yields null.
    if (edgeLabel == null) {
      return null;
    }
    // The label is read at the identifier the reference evaluates to in the current context.
    return edgeLabel.get(refNode.evaluateId(context));
  }

  @Override
  public final String evaluateString(EvaluationContext context) {
    return edgeLabel.get(refNode.evaluateId(context));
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
