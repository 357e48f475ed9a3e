/*
 * Implements a boolean filter term that is true when the vertex or edge bound by a reference
 * carries a named property. Evaluation switches on the reference's entity type and asks the
 * evaluation context with the table id, the entity and the property name. A modifying visitor
 * rewrites the reference first and then the property, handing the new reference to the property
 * step. Each rebuilt node copies this node's tags.
 */
package oracle.pgx.filter.nodes;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;

public final class HasCallNode extends MethodCallNode implements BooleanTerm, RefOperatorFilterNode {

  private final RefNode ref;
  private final PropertyNode property;
  private static final Set<Format> ALLOWED_FORMATS = getValidFormats();

  private static final Set<Format> getValidFormats() {
    Set<Format> set = new HashSet<>();
    set.add(Format.ADJ_LIST);
    set.add(Format.PG);
    return set;
  }

  @Override
  public boolean isCompatibleWith(Format format, FilterTarget filterTarget) {
    return true;
  }

  public HasCallNode(RefNode ref, PropertyNode property) {
    // Both nullability flags start false here; the flags are set only by the four-argument
    // constructor.
    this(ref, property, false, false);
  }

  public HasCallNode(RefNode ref, PropertyNode property, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.ref = ref;
    this.property = property;
    // Both children are re-parented to this node, which is why clone passes cloned children rather
    // than the shared ones.
    this.ref.setParent(this);
    this.property.setParent(this);
  }

  @Override
  public HasCallNode clone() {
    // The clone goes through the two-argument constructor, so its nullability flags are both false
    // whatever this node's flags were.
    return new HasCallNode(ref.clone(), property.clone());
  }

  @Override
  public String toString() {
    return ref + ".Has(" + property + ")";
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // If the visitor splits the reference into both/any branches, each branch becomes a new
    // HasCallNode that keeps the old property.
    return tryModify(visitor, ref, branchRef -> (HasCallNode) copyTagsInto(new HasCallNode((RefNode) branchRef, property)))
        .flatMapLeft(l -> {
          RefNode newRef = (RefNode) l;
          assertSameNodeType(newRef, FilterNodeType.REF);
          // The property is modified with the already-rewritten reference as context, so a branch
          // here pairs the new reference with each branched property.
          return tryModifyWithRefNode(visitor, property, newRef, branchProperty ->
              (HasCallNode) copyTagsInto(new HasCallNode(newRef, (PropertyNode) branchProperty)))
                  .flatMapLeft(r -> {
                    PropertyNode newProperty = (PropertyNode) r;
                    assertSameNodeType(newProperty, FilterNodeType.PROPERTY);
                    // Nullability of the rebuilt node comes only from the new reference; the
                    // property does not affect it.
                    boolean newAlwaysNull = newRef.isAlwaysNull();
                    boolean newNeverNull = newRef.isNeverNull();
                    return visitor.visit(copyTagsInto(new HasCallNode(newRef, newProperty, newAlwaysNull, newNeverNull)));
                  });
        });
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // This delegates to the definite evaluation, so the result here is never null.
    return evaluateBoolean(context);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    switch (ref.getEntityType()) {
      case VERTEX:
        return context.nodeHasProperty(ref.evaluateTableId(context), ref.evaluateNode(context), property.getName());
      case EDGE:
        return context.edgeHasProperty(ref.evaluateTableId(context), ref.evaluateEdge(context), property.getName());
      default:
        // Any entity type other than vertex or edge ends evaluation with this exception.
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE", ref.getRefType()));
    }
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // Only a TRUE result matches; null and FALSE both give false.
    return Boolean.TRUE.equals(evaluateNullableBoolean(context));
  }

  @Override
  public String dumpTree(String indent) {
    String result = indent + "HasCall[\n";
    result += ref.dumpTree(indent + "\t");
    // For indent "" the output is "HasCall[", the ref dump indented by a tab, "\tHAS", the
    // property dump, and "]".
    result += "\n" + indent + "\tHAS\n";
    result += property.dumpTree(indent + "\t");
    result += "\n" + indent + "]";
    return result;
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Set<RefType> getRefType() {
    return ref.getRefType();
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  public PropertyNode getProperty() {
    return property;
  }

  @Override
  public RefNode getRefNode() {
    return ref;
  }
}
