package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * TypeSpecification node. This node specifies the type of an underlying {@link PropertyAccess} node.
 *
 */
public final class TypeSpecification extends AbstractLeafNode implements UnaryOperatorFilterNode {

  private final PropertyAccess propertyAccess;
  private final ValueType type;

  /**
   * Creates a new type specification node with a given type.
   *
   * @param property property access to be specified with the given type
   * @param type type specification for the given property access
   */
  public TypeSpecification(PropertyAccess property, ValueType type) {
    // Without nullability info both flags are false, meaning "unknown", not "never null".
    this(property, type, false, false);
  }

  /**
   * Creates a new type specification node with a given type and nullability information.
   *
   * @param property property access to be specified with the given type
   * @param type type specification for the given property access
   * @param alwaysNull true, if the incoming property access can only be null, false otherwise
   * @param neverNull true, if the incoming property access is guaranteed to not be null, false
   *        otherwise
   */
  public TypeSpecification(PropertyAccess property, ValueType type, boolean alwaysNull,
      boolean neverNull) {
    super(alwaysNull, neverNull);
    this.type = type;
    this.propertyAccess = property;
    // Registers this node as the parent of the property access, so the child can reach its
    // wrapper; the same child object must not be shared by two type specifications.
    propertyAccess.setParent(TypeSpecification.this);
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.TYPE_SPECIFICATION;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(
      FilterNodeModifyingVisitor visitor) {
    // Modify underlying property access
    return tryModify(visitor, propertyAccess,
        branchAccess -> (TypeSpecification) copyTagsInto(new TypeSpecification(
            (PropertyAccess) branchAccess, type)))
                .flatMapLeft(l -> {
                  // process underlying property access
                  PropertyAccess newPropertyAccess = (PropertyAccess) l;

                  // Sanity check (Nothing should modify the underlying PropertyAccess to another node type)
                  assertSameNodeType(newPropertyAccess, FilterNodeType.PROPERTY_ACCESS);

                  // Update nullability (this node is always null if underlying node is always null, or if no type is provided)
                  boolean newAlwaysNull = newPropertyAccess.isAlwaysNull() || type == null;

                  // Update nullability (this node is always not null if underlying node is not null and type is specified)
                  boolean newNeverNull = newPropertyAccess.isNeverNull() && type != null;

                  // The rebuilt node gets nullability derived from the modified child, while the
                  // split branches and clone() fall back to the unknown (false, false) flags.
                  return visitor.visit(
                      copyTagsInto(
                          new TypeSpecification(newPropertyAccess, type, newAlwaysNull, newNeverNull)));
                });
  }

  /**
   * Returns the underlying property access of this node.
   *
   * @return the underlying property access
   */
  public PropertyAccess getPropertyAccess() {
    return propertyAccess;
  }

  @Override
  public ValueType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "(" + getType() + ") " + propertyAccess;
  }

  @Override
  public TypeSpecification clone() {
    // Deep-copies the property access so the clone gets its own parent link; the type is shared,
    // and tags and nullability flags are not carried over.
    return new TypeSpecification(propertyAccess.clone(), type);
  }

  @Override
  public String dumpTree(String indent) {
    // The dump label reads "TypeSpecialization" although the class is TypeSpecification; tree
    // dumps compared as text depend on this exact string.
    String result = indent + "TypeSpecialization<" + getType() + ">[\n";
    result += propertyAccess.dumpTree(indent + "\t");
    return result + "\n" + indent + "]";
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Evaluation ignores the declared type and just asks the property access for the requested
    // kind, so a mismatch between type and the requested kind surfaces in the property access.
    return propertyAccess.evaluateNullableBoolean(context);
  }

  @Override
  public final String evaluateUnsureString(EvaluationContext context) {
    return propertyAccess.evaluateNullableString(context);
  }

  @Override
  public final Integer evaluateUnsureInt(EvaluationContext context) {
    return propertyAccess.evaluateNullableInt(context);
  }

  @Override
  public final Long evaluateUnsureLong(EvaluationContext context) {
    return propertyAccess.evaluateNullableLong(context);
  }

  @Override
  public final Double evaluateUnsureDouble(EvaluationContext context) {
    return propertyAccess.evaluateNullableDouble(context);
  }


  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    return propertyAccess.evaluateBoolean(context);
  }

  @Override
  public final String evaluateString(EvaluationContext context) {
    return propertyAccess.evaluateString(context);
  }

  @Override
  public final int evaluateInt(EvaluationContext context) {
    return propertyAccess.evaluateInt(context);
  }

  @Override
  public final long evaluateLong(EvaluationContext context) {
    return propertyAccess.evaluateLong(context);
  }

  @Override
  public final double evaluateDouble(EvaluationContext context) {
    return propertyAccess.evaluateDouble(context);
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // Delegates to matches of the property access, so an unsure (null) value follows the child's
    // own rule for matching.
    return propertyAccess.matches(context);
  }

  @Override
  public Set<RefType> getRefType() {
    return propertyAccess.getRefType();
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public LeafNode getOperand() {
    // The operand is the property access, so getChildren from UnaryOperatorFilterNode yields
    // exactly this one child.
    return propertyAccess;
  }
}
