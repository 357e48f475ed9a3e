/*
 * Refers to a property of type SPARSE by its name alone and cannot be evaluated: each evaluation
 * method throws UnsupportedOperationException. The one-argument constructor marks it always null
 * and never non-null false. Clones go through that constructor, so a clone gets those default
 * flags whatever flags the source had. For a property named age, toString gives 'age' and dumpTree
 * gives TypedProperty<SPARSE>[age] after the indent.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

public final class SparsePropertyNode extends PropertyNode {

  private final String propertyName;

  public SparsePropertyNode(String propertyName) {
    this(propertyName, true, false);
  }

  public SparsePropertyNode(String propertyName, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.propertyName = propertyName;
  }

  @Override
  public final String toString() {
    return "'" + propertyName + "'";
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
                                                                      RefNode refNode) {
    // The reference node is passed along with this node, so the visitor can see which ref the
    // property was read from.
    return visitor.visit(this, refNode);
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // No value can be read from a sparse property, so reaching evaluation here raises an error
    // instead of yielding null.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean unsureMatches(EvaluationContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ValueType getType() {
    return ValueType.SPARSE;
  }

  @Override
  public String getName() {
    return propertyName;
  }

  @Override
  public SparsePropertyNode clone() {
    // Only the name is copied; the alwaysNull and neverNull values reset to true and false.
    return new SparsePropertyNode(propertyName);
  }

  @Override
  public final String dumpTree(String indent) {
    return indent + "TypedProperty<SPARSE>[" + getName() + "]";
  }
}
