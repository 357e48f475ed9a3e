/*
 * A filter leaf node that calls a user-defined function while a filter is evaluated. Each
 * evaluation builds an Object array from the argument nodes, reading each one through the nullable
 * evaluator that fits its own value type. That array and the stored UDF evaluation context then go
 * to the executor method for the requested result type. The node's type comes from the UDF's
 * declared return type, and performTypeCheck compares declared argument types with the argument
 * nodes' types. Modifying and cloning both rebuild the node with the same udf, executor and
 * context around a new argument list.
 */
package oracle.pgx.filter.nodes;

import java.util.Iterator;
import java.util.List;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfExecutor;
import oracle.pgx.udf.UdfSchema;

/**
 * A class for evaluating call statement on UDF at runtime.
 */

public class TypedCallStatementNode extends CallStatementNode {
  private final Udf udf;
  private final UdfExecutor executor;

  /**
   * Creates a new {@link TypedCallStatementNode}.
   *
   * @param udf the udf used for this node
   * @param arguments the arguments list
   * @param executor the udf executor used for evaluation
   * @param udfEvaluationContext the udf evaluation context used for this node
   */
  public TypedCallStatementNode(Udf udf, List<LeafNode> arguments, UdfExecutor executor,
      UdfEvaluationContext udfEvaluationContext) {
    super(arguments, udfEvaluationContext);
    this.udf = udf;
    this.executor = executor;
  }

  /**
   * Uses the nullable evaluator for the node's own type, so a null argument reaches the UDF as
   * null instead of a default primitive; any type other than these six throws
   * UnsupportedOperationException.
   */
  private static Object evaluateArgumentByType(LeafNode node, EvaluationContext context) {
    switch (node.getType()) {
      case INTEGER:
        return node.evaluateNullableInt(context);
      case LONG:
        return node.evaluateNullableLong(context);
      case FLOAT:
        return node.evaluateNullableFloat(context);
      case DOUBLE:
        return node.evaluateNullableDouble(context);
      case BOOLEAN:
        return node.evaluateNullableBoolean(context);
      case STRING:
        return node.evaluateNullableString(context);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ARGUMENT_TYPE", node.getType()));
    }
  }

  @Override
  protected String getFunctionName() {
    return udf.getFunctionName();
  }

  @Override
  public ValueType getType() {
    // The result type depends only on the UDF's declared return property type, never on the
    // argument types.
    return ValueType.fromPropertyType(udf.getReturnType());
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(
      FilterNodeModifyingVisitor visitor) {
    // The arguments are rewritten first by acceptModifierInternal, and then the rebuilt node, with
    // tags copied, is handed to the visitor.
    return visitor.visit(copyTagsInto(
        new TypedCallStatementNode(udf, acceptModifierInternal(visitor), executor,
            getUdfEvaluationContext())));
  }

  @Override
  public AbstractLeafNode clone() {
    return new TypedCallStatementNode(udf, cloneArguments(), executor, getUdfEvaluationContext());
  }

  /**
   * Checks that the types of the argument nodes match the argument types declared by the UDF.
   *
   * @throws FilterTypeCheckingException if an argument type does not match
   */
  public void performTypeCheck() {
    // Pairs declared arguments with argument nodes in order; with assertions disabled, having
    // fewer nodes than declared arguments makes next() throw NoSuchElementException.
    Iterator<LeafNode> nodeArguments = getArguments().iterator();
    for (UdfSchema.Argument udfArgument : udf.getArguments()) {
      assert nodeArguments.hasNext();
      ValueType expectedType = ValueType.fromPropertyType(udfArgument.getType());
      ValueType actualType = nodeArguments.next().getType();
      // Example: a UDF declaring an INTEGER argument, called with a LONG argument node, throws
      // FilterTypeCheckingException with expected INTEGER and actual LONG.
      if (!expectedType.equals(actualType)) {
        throw new FilterTypeCheckingException(expectedType, actualType);
      }
    }
  }

  /**
   * Evaluate all arguments of this UDF. The result is an Object array.
   *
   * @param context the evaluation context needed to evaluate arguments
   * @return the array of arguments
   */
  private Object[] evaluateArguments(EvaluationContext context) {
    // Slot i holds the value of the i-th argument in list order, which is the positional order
    // passed to the executor.
    Object[] argumentsEvaluated = new Object[getArguments().size()];
    int i = 0;
    for (LeafNode node : getArguments()) {
      argumentsEvaluated[i] = evaluateArgumentByType(node, context);
      i++;
    }
    return argumentsEvaluated;
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // The arguments are evaluated again on every call, so each evaluation invokes the UDF with
    // fresh values for the current context.
    return executor.evaluateToBoolean(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public Float evaluateUnsureFloat(EvaluationContext context) {
    return executor.evaluateToFloat(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public Double evaluateUnsureDouble(EvaluationContext context) {
    return executor.evaluateToDouble(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public Integer evaluateUnsureInt(EvaluationContext context) {
    return executor.evaluateToInt(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public Long evaluateUnsureLong(EvaluationContext context) {
    return executor.evaluateToLong(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    return executor.evaluateToString(getUdfEvaluationContext(), evaluateArguments(context));
  }

  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    // The primitive variants auto-unbox the nullable result, so a null returned by the executor
    // raises NullPointerException here.
    return evaluateUnsureBoolean(context);
  }

  @Override
  public float evaluateFloat(EvaluationContext context) {
    return evaluateUnsureFloat(context);
  }

  @Override
  public double evaluateDouble(EvaluationContext context) {
    return evaluateUnsureDouble(context);
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
    return evaluateUnsureInt(context);
  }

  @Override
  public long evaluateLong(EvaluationContext context) {
    return evaluateUnsureLong(context);
  }

  @Override
  public String evaluateString(EvaluationContext context) {
    return evaluateUnsureString(context);
  }
}
