package oracle.pgx.filter.nodes;

/**
 * Base for leaf nodes that stand for a method call in the filter, such as a degree, a cast or a
 * regex call.
 */
public abstract class MethodCallNode extends AbstractLeafNode {

  public MethodCallNode(boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
  }

  /**
   * Every subclass reports METHOD_CALL unless it overrides this.
   */
  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.METHOD_CALL;
  }
}
