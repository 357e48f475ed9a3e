/*
 * Models a CAST of one child node to a destination value type and hands every evaluation to an
 * AbstractCaster chosen from the source and destination types. Nodes built by the constructors
 * without a caster parameter hold none. createSpecializedNode runs after preparation, once the
 * child's type is known, and builds a copy with a caster from CasterFactory. Modifying visitors
 * rebuild the node around the visited child and keep the existing caster. Each evaluateX and
 * evaluateUnsureX method forwards to the matching caster conversion, so the result type depends on
 * the method called, not on the stored destination type.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.cast.AbstractCaster;
import oracle.pgx.filter.cast.CasterFactory;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * Corresponds to a call to the CAST function.
 */
public class CastCallNode extends MethodCallNode {

  private final LeafNode leafNode;

  private final AbstractCaster caster;

  private final ValueType destinationType;

  /**
   * Delegates with both null flags false and no caster.
   */
  public CastCallNode(final LeafNode leafNode, final ValueType destinationType) {
    this(leafNode, destinationType, false, false);
  }

  public CastCallNode(final LeafNode leafNode, final ValueType destinationType, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.leafNode = leafNode;
    this.leafNode.setParent(this);
    // The caster stays null until createSpecializedNode builds a node that holds one.
    this.caster = null;
    this.destinationType = destinationType;
  }

  public CastCallNode(final LeafNode leafNode, AbstractCaster caster, final ValueType destinationType, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.leafNode = leafNode;
    this.leafNode.setParent(this);
    this.caster = caster;
    this.destinationType = destinationType;
  }

  public CastCallNode createSpecializedNode() {
    LeafNode newLeafNode = getLeaf();
    // Must be checked only after this node was prepared

    ValueType sourceType = newLeafNode.getType();
    // getType returns the destination type fixed at construction.
    ValueType destinationType = getType();
    AbstractCaster caster = null;
    // If the child's type is still unknown, no caster is built and the new node also has none.
    if (sourceType != null) {
      // Both types are mapped through ValueType.getPropertyType before the lookup, and the child
      // node is handed to the factory along with them.
      caster = CasterFactory.createCaster(
          ValueType.getPropertyType(sourceType),
          ValueType.getPropertyType(destinationType),
          newLeafNode);
    }

    // Null flags come from the child, so the cast is marked always-null or never-null exactly when
    // its input is.
    return new CastCallNode(newLeafNode, caster, destinationType, newLeafNode.isAlwaysNull(), newLeafNode.isNeverNull());
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // tryModify gets a builder that wraps one branch leaf in a plain CastCallNode with the same
    // destination type; flatMapLeft handles only the single-node result, which must be a leaf.
    return tryModify(visitor, leafNode, branchLeaf -> copyTagsInto(new CastCallNode((LeafNode) branchLeaf, destinationType)))
        .flatMapLeft(l -> {
          LeafNode newLeafNode = (LeafNode) l;
          assertSameNodeType(newLeafNode, FilterNodeType.LEAF);

          // The rebuilt node keeps this node's caster and takes its null flags from the new child.
          return visitor.visit(copyTagsInto(new CastCallNode(newLeafNode, caster, destinationType, newLeafNode.isAlwaysNull(), newLeafNode.isNeverNull())));
        });
  }

  public LeafNode getLeaf() {
    return this.leafNode;
  }

  @Override
  public ValueType getType() {
    return destinationType;
  }

  /**
   * Returns the reference types of this builtIn node (copied from its children).
   *
   * @return the reference types of this builtIn node (copied from its children).
   */
  @Override
  public Set<RefType> getRefType() {
    // Returns the child's set as it comes, without copying it.
    return leafNode.getRefType();
  }

  @Override
  public String dumpTree(final String indent) {
    // With indent "" the dump is "CastCall[", the child one tab deeper, then a tab, AS, a tab and
    // the destination type followed by the closing bracket.
    String result = indent + "CastCall[\n";
    result += leafNode.dumpTree(indent + "\t") + "\n";
    result += indent + "\tAS\t" + destinationType + "]";
    return result;
  }

  @Override
  public String toString() {
    return "CAST(" + leafNode + " AS " + destinationType + ")";
  }

  @Override
  public CastCallNode clone() {
    // The copy has no caster and both null flags false, so it must be specialized again before it
    // is evaluated.
    return new CastCallNode(leafNode.clone(), destinationType);
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public final String evaluateUnsureString(EvaluationContext context) {
    // Every evaluate method needs a caster present, meaning the node came from
    // createSpecializedNode or from a modifier pass over such a node.
    return this.caster.castToString(context);
  }

  @Override
  public final Integer evaluateUnsureInt(EvaluationContext context) {
    return this.caster.castToInt(context);
  }

  @Override
  public final Double evaluateUnsureDouble(EvaluationContext context) {
    return this.caster.castToDouble(context);
  }

  @Override
  public final Float evaluateUnsureFloat(EvaluationContext context) {
    return this.caster.castToFloat(context);
  }

  @Override
  public final Long evaluateUnsureLong(EvaluationContext context) {
    return this.caster.castToLong(context);
  }

  @Override
  public Integer evaluateUnsureTime(EvaluationContext context) {
    return this.caster.castToTime(context);
  }

  @Override
  public Integer evaluateUnsureLocalDate(EvaluationContext context) {
    return this.caster.castToLocalDate(context);
  }

  @Override
  public Long evaluateUnsureTimestamp(EvaluationContext context) {
    return this.caster.castToTimestamp(context);
  }

  @Override
  public OffsetTime evaluateUnsureTimeWithTimezone(EvaluationContext context) {
    return this.caster.castToTimeWithTimezone(context);
  }

  @Override
  public OffsetDateTime evaluateUnsureTimestampWithTimezone(EvaluationContext context) {
    return this.caster.castToTimestampWithTimezone(context);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    return this.caster.castToBoolean(context);
  }

  @Override
  public final String evaluateString(EvaluationContext context) {
    return this.caster.castToString(context);
  }

  @Override
  public final int evaluateInt(EvaluationContext context) {
    return this.caster.castToInt(context);
  }

  @Override
  public final double evaluateDouble(EvaluationContext context) {
    return this.caster.castToDouble(context);
  }

  @Override
  public final float evaluateFloat(EvaluationContext context) {
    return this.caster.castToFloat(context);
  }

  @Override
  public final long evaluateLong(EvaluationContext context) {
    return this.caster.castToLong(context);
  }

  @Override
  public int evaluateTime(EvaluationContext context) {
    return this.caster.castToTime(context);
  }

  @Override
  public int evaluateLocalDate(EvaluationContext context) {
    return this.caster.castToLocalDate(context);
  }

  @Override
  public long evaluateTimestamp(EvaluationContext context) {
    return this.caster.castToTimestamp(context);
  }

  @Override
  public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
    return this.caster.castToTimeWithTimezone(context);
  }

  @Override
  public OffsetDateTime evaluateTimestampWithTimezone(final EvaluationContext context) {
    return this.caster.castToTimestampWithTimezone(context);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    return this.caster.castToBoolean(context);
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // Boolean.TRUE.equals maps both false and null (unknown) to no match.
    return Boolean.TRUE.equals(this.caster.castToBoolean(context));
  }

}
