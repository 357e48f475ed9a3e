package oracle.pgx.api.filter;

/**
 * The union or intersection of two graph filters; the type is {@link FilterType#UNION} or
 * {@link FilterType#INTERSECTION}.
 */
public class BinaryGraphFilterOperation extends GraphFilter {

  private final GraphFilter leftFilter;
  private final GraphFilter rightFilter;

  /**
   * The type decides union or intersection. Both operands are kept as given and may themselves be
   * binary operations.
   */
  public BinaryGraphFilterOperation(GraphFilter leftFilter, GraphFilter rightFilter, FilterType type) {
    super(type);
    this.leftFilter = leftFilter;
    this.rightFilter = rightFilter;
  }

  public GraphFilter getLeftFilter() {
    return leftFilter;
  }

  public GraphFilter getRightFilter() {
    return rightFilter;
  }

  @Override
  public boolean isBinaryOperation() {
    return true;
  }

  @Override
  public BinaryGraphFilterOperation asBinaryGraphFilterOperation() {
    return this;
  }
}
