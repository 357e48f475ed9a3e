/*
 * Base for filter nodes that call a named function on an ordered list of argument nodes, together
 * with a UDF evaluation context. Subclasses supply the function name, which toString and dumpTree
 * use for display. The node's reference types are the union of its arguments' reference types. The
 * modifier helper rebuilds the argument list by visiting each argument and refuses any argument
 * that splits into BOTH/ANY branches.
 */
package oracle.pgx.filter.nodes;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.udf.UdfEvaluationContext;

/**
 * Represents a call statement to a function.
 */
public abstract class CallStatementNode extends AbstractLeafNode {

  private final List<LeafNode> arguments;

  private final UdfEvaluationContext udfEvaluationContext;

  CallStatementNode(List<LeafNode> arguments, UdfEvaluationContext udfEvaluationContext) {
    // Null flags start false; the call's nullness is not taken from its arguments here.
    super(false, false);
    this.arguments = arguments;
    this.udfEvaluationContext = udfEvaluationContext;
  }

  public List<LeafNode> getArguments() {
    return arguments;
  }

  public UdfEvaluationContext getUdfEvaluationContext() {
    return udfEvaluationContext;
  }

  protected abstract String getFunctionName();

  List<LeafNode> cloneArguments() {
    // Deep-copies each argument, in order, into a new list; the context is not part of this copy.
    return arguments.stream().map(LeafNode::clone).collect(Collectors.toList());
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.CALL_STATEMENT;
  }

  /**
   * Returns the combined reference types of all this node's arguments.
   *
   * @return the combined reference type of all this node's arguments.
   */
  @Override
  public Set<RefType> getRefType() {
    // Duplicates collapse in the set; e.g. argument sets {BOTH} and {BOTH, ANY} give {BOTH, ANY},
    // and no arguments give an empty set.
    return arguments
            .stream()
            .map(LeafNode::getRefType)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
  }

  List<LeafNode> acceptModifierInternal(FilterNodeModifyingVisitor visitor) {
    // Returns the visited arguments in their original order for the caller to build the new node
    // from.
    return arguments.stream()
            .map(node -> node.acceptModifier(visitor))
            .map(either -> either.map(LeafNode.class::cast, this::raiseInvalidUseOfBothOrAny))
            .collect(Collectors.toList());
  }

  /**
   * The generic return type lets this fit as the branches mapper of Either.map; it always throws
   * and never returns.
   */
  private <T> T raiseInvalidUseOfBothOrAny(Object ignore) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_BOTH_ANY_USE_IN_FUNCTION"));
  }

  @Override
  public String toString() {
    // E.g. a function named f with arguments a and b gives f(a, b); with no arguments it gives
    // f().
    String argumentsString = arguments.stream().map(Object::toString).collect(Collectors.joining(", ", "(", ")"));
    return getFunctionName() + argumentsString;
  }

  @Override
  public String dumpTree(String indent) {
    StringBuilder builder = new StringBuilder();
    builder.append(indent).append("CallStatement[").append(getFunctionName());

    // An empty argument list closes the bracket on the same line as the name.
    if (arguments.size() > 0) {
      builder.append("\n");

      for (LeafNode argument : arguments) {
        builder.append(argument.dumpTree(indent + "\t")).append("\n");
      }

      builder.append(indent).append("]");
    } else {
      builder.append("]");
    }

    return builder.toString();
  }

  @Override
  public Stream<FilterNode> getChildren() {
    return arguments.stream().map(FilterNode.class::cast);
  }
}
