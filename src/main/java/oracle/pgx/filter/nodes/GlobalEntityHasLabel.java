/*
 * Evaluates a boolean label test on the entity referenced by refNode, using vertexLabelsArray when
 * it is set and edgeLabelArray otherwise. A vertex passes when the label is in the set stored for
 * its id. An edge passes when its single stored label equals the given one. Both arrays are
 * indexed by the table id the ref yields. The unsure path gives null for a table with no label
 * property, and unsureMatches treats that null as a failed match.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;

/**
 * Tests whether the referenced vertex or edge has the given label, reading the labels of the
 * table the entity belongs to, chosen at evaluation time.
 */
public class GlobalEntityHasLabel extends AbstractLeafNode implements BooleanTerm, RefOperatorFilterNode {

  private final RefNode refNode;
  private final String label;
  // one entry per vertex table for a vertex ref, else null
  private final GmStringSetProperty[] vertexLabelsArray;
  // one entry per edge table for an edge ref, else null
  private final GmStringProperty[] edgeLabelArray;

  /**
   * If both arrays are given, evaluation reads only the vertex array.
   */
  public GlobalEntityHasLabel(RefNode refNode, String label, GmStringSetProperty[] vertexLabelsArray,
      GmStringProperty[] edgeLabelArray, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.label = label;
    this.vertexLabelsArray = vertexLabelsArray;
    this.edgeLabelArray = edgeLabelArray;
    this.refNode.setParent(this);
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
    // Nodes rebuilt per branch start with no proved null flags. A single replacement ref keeps
    // this node's flags, except that an always-null ref makes the result always null and clears
    // never-null.
    return tryModify(visitor, refNode, branchRef -> (GlobalEntityHasLabel) copyTagsInto(
        new GlobalEntityHasLabel((RefNode) branchRef, label, vertexLabelsArray, edgeLabelArray, false, false)))
        .flatMapLeft(l -> {
          RefNode newRefNode = (RefNode) l;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          return visitor.visit(copyTagsInto(new GlobalEntityHasLabel(newRefNode, label, vertexLabelsArray,
              edgeLabelArray, isAlwaysNull() || newRefNode.isAlwaysNull(),
              isNeverNull() && !newRefNode.isAlwaysNull())));
        });
  }

  @Override
  public GlobalEntityHasLabel clone() {
    // Label and both arrays are shared with the clone; only the ref is cloned.
    return new GlobalEntityHasLabel(refNode.clone(), label, vertexLabelsArray, edgeLabelArray, provedAlwaysNull,
        provedNeverNull);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    int tableId = refNode.evaluateTableId(context);
    long id = refNode.evaluateId(context);
    if (vertexLabelsArray != null) {
      return vertexLabelsArray[tableId] == null ? null : vertexLabelsArray[tableId].contains(id, label);
    }
    // equals is called on label, so a null label read for the edge compares as false rather than
    // throwing.
    return edgeLabelArray[tableId] == null ? null : label.equals(edgeLabelArray[tableId].get(id));
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    int tableId = refNode.evaluateTableId(context);
    long id = refNode.evaluateId(context);
    if (vertexLabelsArray != null) {
      // The table's label property is read without a null check on this path.
      return vertexLabelsArray[tableId].contains(id, label);
    }
    return label.equals(edgeLabelArray[tableId].get(id));
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // Null and false both reject the entity; only a definite TRUE matches.
    return Boolean.TRUE.equals(evaluateNullableBoolean(context));
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "GlobalHasLabel[\n" + refNode.dumpTree(indent + "\t") + "\n" + indent + "\t" + label + "\n"
        + indent + "]";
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
