/*
 * Decides whether a referenced vertex or edge carries a given label. The node holds label storage
 * for at most one side: a set-valued property for vertices or a string property for edges, and
 * evaluation checks the vertex set first whenever it is present. acceptModifier rewrites the
 * reference and rebuilds the node with the same label and storage, combining the null proofs of
 * this node and the new reference. With no storage at all, the nullable path returns null, and
 * unsureMatches counts that as no match.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Tests whether the referenced vertex or edge has the given label. A vertex has a set of labels,
 * an edge has one label.
 */
public class EntityHasLabel extends AbstractLeafNode implements BooleanTerm, RefOperatorFilterNode {

  private final RefNode refNode;
  /**
   * The label to look for; evaluation compares it with stored labels by exact string equality.
   */
  private final String label;
  // set by the specializer for a vertex ref; null if the graph has no vertex labels
  private final GmSetProperty<String> vertexLabels;
  // set by the specializer for an edge ref; null if the graph has no edge labels
  private final GmStringProperty edgeLabel;

  public EntityHasLabel(RefNode refNode, String label) {
    this(refNode, label, null, null, false, false);
  }

  /**
   * This is the only constructor that attaches storage; the two-argument one leaves both
   * properties null.
   */
  public EntityHasLabel(RefNode refNode, String label, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
      boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.label = label;
    this.vertexLabels = vertexLabels;
    this.edgeLabel = edgeLabel;
    this.refNode.setParent(this);
  }

  public String getLabel() {
    return label;
  }

  @Override
  public RefNode getRefNode() {
    return refNode;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.HAS_LABEL;
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // tryModify rewrites the reference; if it splits into BOTH/ANY branches, each branch is built
    // with the two-argument constructor, so those branches carry no label storage.
    return tryModify(visitor, refNode,
        branchRef -> (EntityHasLabel) copyTagsInto(new EntityHasLabel((RefNode) branchRef, label))).flatMapLeft(l -> {
          RefNode newRefNode = (RefNode) l;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          // The new node is always null if this node or the new reference is, and never null only
          // if both are; for example, this node never null with a reference that may be null gives
          // neverNull false.
          return visitor.visit(copyTagsInto(new EntityHasLabel(newRefNode, label, vertexLabels, edgeLabel,
              isAlwaysNull() || newRefNode.isAlwaysNull(), isNeverNull() && newRefNode.isNeverNull())));
        });
  }

  @Override
  public EntityHasLabel clone() {
    return new EntityHasLabel(refNode.clone(), label, vertexLabels, edgeLabel, provedAlwaysNull, provedNeverNull);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // No storage on either side means the label cannot be checked, so the result is null rather
    // than false.
    if (vertexLabels == null && edgeLabel == null) {
      return null;
    }
    return evaluateBoolean(context);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    long id = refNode.evaluateId(context);
    // Vertex storage takes precedence; the edge property is consulted only when no vertex labels
    // are held.
    if (vertexLabels != null) {
      return vertexLabels.contains(id, label);
    }
    // Calling equals on the label handles a null stored edge label: it gives false instead of
    // throwing.
    return label.equals(edgeLabel.get(id));
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // Boolean.TRUE.equals maps both null and false to false, so only a proved true counts as a
    // match.
    return Boolean.TRUE.equals(evaluateNullableBoolean(context));
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "HasLabel[\n" + refNode.dumpTree(indent + "\t") + "\n" + indent + "\t" + label + "\n" + indent
        + "]";
  }

  @Override
  public String toString() {
    return refNode + ".hasLabel('" + label + "')";
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}
