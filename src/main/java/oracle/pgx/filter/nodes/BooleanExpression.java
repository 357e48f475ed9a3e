package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * An expression of the form &lt;boolean term&gt; [&lt;logical operator&gt; &lt;boolean term&gt;].
 */
public abstract class BooleanExpression extends AbstractLeafNode implements BooleanTerm {

  /**
   * Wrap a BooleanTerm as a BooleanExpression if necessary to make the manipulation of boolean
   * expression uniform.
   *
   * @param term a boolean term
   * @return an instance of BooleanExpression that wraps the term
   */
  public static BooleanExpression promoteToBooleanExpression(BooleanTerm term) {
    // Existing expressions are returned unchanged, with no copy; only other terms get a unary
    // wrapper.
    if (term instanceof BooleanExpression) {
      return (BooleanExpression) term;
    }
    return new UnaryBooleanExpression(term);
  }

  public BooleanExpression() {
  }

  public BooleanExpression(boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
  }

  /**
   * Creates a deep clone of this Expression object.
   *
   * @return a deep clone of this object
   */
  public abstract BooleanExpression clone();

  public abstract boolean isBinaryExpr();

  /**
   * Returns {@link FilterNodeType#BOOLEAN_EXPRESSION}.
   */
  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.BOOLEAN_EXPRESSION;
  }

  /**
   * Returns the type of the resulting boolean expression, {@link ValueType#BOOLEAN}.
   */
  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public BooleanExpression prepare(final PrepareContext context) {
    // The cast relies on prepare keeping every boolean expression a BooleanExpression.
    return (BooleanExpression) super.prepare(context);
  }


  @Override
  public abstract Either<? extends FilterNode, BothAnyBranches> acceptModifier(final FilterNodeModifyingVisitor visitor);

  /**
   * Accepts a visitor with a modify method that returns the updated node.
   *
   * @param visitor to visit this clazz
   *
   * @return an updated filter node
   */
  @Override
  public BooleanExpression applyModifier(FilterNodeModifyingVisitor visitor) {
    // The cast relies on the modifier returning a BooleanExpression for this node.
    return (BooleanExpression) super.applyModifier(visitor);
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Returns an empty set; a boolean expression has no reference type of its own.
   */
  @Override
  public Set<RefType> getRefType() {
    return Collections.emptySet();
  }
}
