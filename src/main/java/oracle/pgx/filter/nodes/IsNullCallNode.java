package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.checkers.AbstractNullChecker;
import oracle.pgx.runtime.util.checkers.NullCheckerFactory;

/**
 * Tests whether a leaf expression is null, for example {@code x IS NULL}. The test itself is never
 * null. Nothing is checked until createSpecializedNode picks a checker for the expression's type.
 */
public class IsNullCallNode extends MethodCallNode implements BooleanTerm, UnaryOperatorFilterNode {

  private final LeafNode leafNode;
  private final AbstractNullChecker nullChecker;

  public IsNullCallNode(LeafNode leafNode) {
    // evaluateBoolean dereferences the checker, so a node built here must go through
    // createSpecializedNode before it is evaluated.
    this(leafNode, null);
  }

  public IsNullCallNode(LeafNode leafNode, AbstractNullChecker nullChecker) {
    // Flagged not always null and never null. A null operand makes the result true, not null.
    super(false, true);
    this.leafNode = leafNode;
    this.nullChecker = nullChecker;
    this.leafNode.setParent(this);
  }

  /**
   * Folds the test to a constant when the expression is proved always or never null, else builds
   * the node with the checker for the expression's type.
   */
  public LeafNode createSpecializedNode() {
    // Always-null is tested first, so a leaf flagged both ways folds to true.
    if (leafNode.isAlwaysNull()) {
      return new ConstantNode(true);
    }
    if (leafNode.isNeverNull()) {
      return new ConstantNode(false);
    }
    // The checker is chosen from the leaf's value type.
    return copyTagsInto(new IsNullCallNode(leafNode, NullCheckerFactory.getNullChecker(leafNode.getType())));
  }

  @Override
  public LeafNode getOperand() {
    return leafNode;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.IS_NULL_CALL;
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Set<RefType> getRefType() {
    return leafNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // Both rebuilt forms keep the current checker, and no new checker is picked for the replaced
    // leaf.
    return tryModify(visitor, leafNode, branchLeaf -> (IsNullCallNode) copyTagsInto(
        new IsNullCallNode((LeafNode) branchLeaf, nullChecker))).flatMapLeft(l -> {
          LeafNode newLeafNode = (LeafNode) l;
          assertSameNodeType(newLeafNode, FilterNodeType.LEAF);
          return visitor.visit(copyTagsInto(new IsNullCallNode(newLeafNode, nullChecker)));
        });
  }

  @Override
  public IsNullCallNode clone() {
    // The leaf is deep-copied, and the checker is shared.
    return new IsNullCallNode(leafNode.clone(), nullChecker);
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // The result is never null, so the unsure form equals the sure one.
    return evaluateBoolean(context);
  }

  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    return nullChecker.isNull(context, leafNode);
  }

  @Override
  public boolean unsureMatches(EvaluationContext context) {
    return evaluateBoolean(context);
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "IsNullCall[\n" + leafNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return leafNode + " IS NULL";
  }
}
