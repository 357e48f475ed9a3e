package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;

/**
 * A typed property that is backed by the values of a single vertex or edge table. Every entity of
 * the table holds a value, so the property is never null.
 *
 * @param <T> the type of the backing values
 */
public abstract class LocalTypedPropertyNode<T> extends TypedPropertyNode {

  protected final T propertyValues;

  protected LocalTypedPropertyNode(String propertyName, T propertyValues, ValueType type) {
    // Passes alwaysNull false and neverNull true, so the primitive evaluators may be used on this
    // node.
    super(propertyName, type, false, true);
    this.propertyValues = propertyValues;
  }
}
