package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * TypedPropertyNode is an entity property, and has a type.
 *
 */
public abstract class TypedPropertyNode extends PropertyNode {

  protected final String propertyName;
  private final ValueType type;

  /**
   * Redeclared abstract so each concrete subclass must return its own TypedPropertyNode type.
   */
  @Override
  public abstract TypedPropertyNode clone();

  /**
   * Creates a new TypedPropertyNode with nullability.
   *
   * @param propertyName property name
   * @param type property type
   * @param alwaysNull If this expression is always null, else {@code false}
   * @param neverNull If this expression is never null, else {@code false}
   */
  protected TypedPropertyNode(String propertyName, ValueType type, boolean alwaysNull,
      boolean neverNull) {
    super(alwaysNull, neverNull);
    this.propertyName = propertyName;
    this.type = type;
  }

  /**
   * Modification needs the owning RefNode, so this form with refNode is the one subclasses must
   * provide.
   */
  @Override
  public abstract Either<? extends FilterNode, BothAnyBranches> acceptModifier(
      FilterNodeModifyingVisitor visitor, RefNode refNode);

  /**
   * Not supported on this class.
   *
   * @param context evaluation context
   * @return never returns
   * @throws UnsupportedOperationException always
   */
  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // A typed property is not evaluated as a boolean itself; evaluation goes through the nodes
    // that wrap it.
    throw new UnsupportedOperationException("This method should not be called on this class");
  }

  /**
   * Not supported on this class.
   *
   * @param context evaluation context
   * @return never returns
   * @throws UnsupportedOperationException always
   */
  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException("This method should not be called on this class");
  }

  /**
   * Not supported on this class.
   *
   * @param context evaluation context
   * @return never returns
   * @throws UnsupportedOperationException always
   */
  @Override
  public boolean unsureMatches(EvaluationContext context) {
    throw new UnsupportedOperationException("This method should not be called on this class");
  }

  @Override
  public final String toString() {
    // Quotes the name, for example 'age', so string output shows it as a property name.
    return "'" + propertyName + "'";
  }

  @Override
  public final String getName() {
    return propertyName;
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "TypedProperty<" + getType() + ">[" + getName() + "]";
  }

  @Override
  public final ValueType getType() {
    return type;
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}
