package oracle.pgx.filter.nodes;

/**
 * Node applied in the filter node tree with two filter node as children.
 */
public class BothAnyBranches  {

  private final RefType triggerLeafRefType;

  private final FilterNode child1;

  private final FilterNode child2;

  /**
   * Constructs a {@code BothAnyBranches} node with two children.
   *
   * @param triggerLeafRefType the type of leaf that triggered the split
   * @param child1             the first child
   * @param child2             the second child
   */
  public BothAnyBranches(RefType triggerLeafRefType, FilterNode child1, FilterNode child2) {
    this.triggerLeafRefType = triggerLeafRefType;
    this.child1 = child1;
    this.child2 = child2;
  }

  /**
   * Returns the leaf variable type that triggered the split of the branch.
   *
   * @return the leaf variable type that triggered the split of the branch
   */
  public RefType getTriggerLeafRefType() {
    return triggerLeafRefType;
  }

  /**
   * returns the first {@link FilterNode} child of this node.
   *
   * @return the first {@link FilterNode} child of this node
   */
  public FilterNode getChild1() {
    return child1;
  }

  /**
   * returns the second {@link FilterNode} child of this node.
   *
   * @return the second {@link FilterNode} child of this node
   */
  public FilterNode getChild2() {
    return child2;
  }

}
