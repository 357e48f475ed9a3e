package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.function.TriFunction;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;

/**
 * Unary math function: Exection of a math operation based on the argument, i.e. the operand. Eg:
 * abs(x + y), floor(x * y), ceil(-x), ceil(-x + 2y), etc
 */
public abstract class UnaryMathFunctionNode extends MethodCallNode
    implements UnaryOperatorFilterNode {
  protected final LeafNode leafNode;

  /**
   * Creates a unary math function node with the given nullability.
   *
   * @param leafNode argument to the unary operation
   * @param alwaysNull whether this node is always null
   * @param neverNull whether this node is never null
   */
  public UnaryMathFunctionNode(LeafNode leafNode, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.leafNode = leafNode;
    // Registers this node as the parent of its argument.
    this.leafNode.setParent(this);
  }

  /**
   * Creates a unary math function node without nullability info.
   *
   * @param leafNode argument to the unary operation
   */
  public UnaryMathFunctionNode(LeafNode leafNode) {
    this(leafNode, false, false);
  }


  /**
   * Used by modifiers to create a new node of the same kind from an argument and nullability info.
   *
   * @return a function building a new node from the argument, alwaysNull and neverNull
   */
  protected abstract TriFunction<LeafNode, Boolean, Boolean, UnaryMathFunctionNode> buildUnaryMathFunctionNode();

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(
      FilterNodeModifyingVisitor visitor) {
    // Process the underlying node
    return tryModify(visitor, leafNode,
        branchLeaf -> (UnaryMathFunctionNode) copyTagsInto((AbstractFilterNode) buildUnaryMathFunctionNode()
            .apply((LeafNode) branchLeaf, false, false)))
                .flatMapLeft(l -> {
                  LeafNode newLeafNode = (LeafNode) l;

                  // Sanity check for modifier
                  assertSameNodeType(newLeafNode, FilterNodeType.LEAF);

                  // The result is null exactly when its argument is, so the argument's nullability
                  // flags are passed on unchanged.
                  return visitor.visit(
                      (MethodCallNode) copyTagsInto(
                          (AbstractFilterNode) buildUnaryMathFunctionNode()
                              .apply(newLeafNode, newLeafNode.isAlwaysNull(), newLeafNode.isNeverNull())));
                });

  }

  @Override
  public boolean isCompatibleWith(Format format, FilterTarget filterTarget) {
    // Math function calls are accepted only for sub-graph match filtering; the format is not
    // consulted.
    return filterTarget == FilterTarget.SUB_GRAPH_MATCH;
  }

  @Override
  public ValueType getType() {
    // The result type follows the argument, for example abs of an INTEGER stays INTEGER.
    return leafNode.getType();
  }

  @Override
  public Set<RefType> getRefType() {
    return leafNode.getRefType();
  }

  public LeafNode getLeaf() {
    return leafNode;
  }

  public abstract String getFunctionName();

  public abstract String getNameForDump();

  @Override
  public String dumpTree(final String indent) {
    String result = indent + getNameForDump() + "[\n";
    result += leafNode.dumpTree(indent + "\t");
    result += "\n" + indent + "]";
    return result;
  }

  @Override
  public String toString() {
    return getFunctionName() + "(" + leafNode + ")";
  }

  public abstract double applyMathFunction(double a);

  public abstract float applyMathFunction(float a);

  public abstract int applyMathFunction(int a);

  public abstract long applyMathFunction(long a);

  @Override
  public final Double evaluateUnsureDouble(final EvaluationContext context) {
    Double val = leafNode.evaluateNullableDouble(context);
    // A null argument gives a null result without calling applyMathFunction.
    return val == null ? null : applyMathFunction(val);
  }

  @Override
  public final Float evaluateUnsureFloat(final EvaluationContext context) {
    Float val = leafNode.evaluateNullableFloat(context);
    return val == null ? null : applyMathFunction(val);
  }

  @Override
  public final Integer evaluateUnsureInt(final EvaluationContext context) {
    Integer val = leafNode.evaluateNullableInt(context);
    return val == null ? null : applyMathFunction(val);
  }

  @Override
  public final Long evaluateUnsureLong(final EvaluationContext context) {
    Long val = leafNode.evaluateNullableLong(context);
    return val == null ? null : applyMathFunction(val);
  }

  @Override
  public final double evaluateDouble(final EvaluationContext context) {
    final double val = leafNode.evaluateDouble(context);
    // The primitive paths assume a non-null argument; handling null is left to the unsure
    // variants.
    return applyMathFunction(val);
  }

  @Override
  public final float evaluateFloat(final EvaluationContext context) {
    final float val = leafNode.evaluateFloat(context);
    return applyMathFunction(val);
  }

  @Override
  public final int evaluateInt(final EvaluationContext context) {
    final int val = leafNode.evaluateInt(context);
    return applyMathFunction(val);
  }

  @Override
  public final long evaluateLong(final EvaluationContext context) {
    final long val = leafNode.evaluateLong(context);
    return applyMathFunction(val);
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.MATH_FUNCTION_CALL;
  }

  @Override
  public LeafNode getOperand() {
    return leafNode;
  }
}
