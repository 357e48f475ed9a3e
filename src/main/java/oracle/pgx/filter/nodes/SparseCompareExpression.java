/*
 * Abstract comparison between operands where a sparse property takes part. Its two-argument
 * constructor fixes the null flags to always-null and never-non-null false. Its dump wraps both
 * operands and the operator in a TypedCompare<SPARSE> block.
 */
package oracle.pgx.filter.nodes;

public abstract class SparseCompareExpression extends CompareExpression {

  protected SparseCompareExpression(LeafNode left, LeafNode right) {
    this(left, right, true, false);
  }

  protected SparseCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, alwaysNull, neverNull);
  }

  @Override
  public abstract SparseCompareExpression clone();

  @Override
  public final String dumpTree(String indent) {
    // Each operand is dumped one tab deeper than the block, with the operator on its own line
    // between them.
    String result = indent + "TypedCompare<SPARSE>[\n";
    result += left.dumpTree(indent + "\t");
    result += "\n" + indent + "\t" + getOperator() + "\n";
    result += right.dumpTree(indent + "\t");
    return result + "\n" + indent + "]";
  }
}
