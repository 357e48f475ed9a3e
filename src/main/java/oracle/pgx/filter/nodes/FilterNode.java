package oracle.pgx.filter.nodes;

import java.util.stream.Stream;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.TagKey;

/**
 * A node of a filter expression tree.
 */
public interface FilterNode {

  /**
   * Returns the kind of this node.
   */
  FilterNodeType getNodeType();

  /**
   * Returns the value type this node evaluates to.
   */
  ValueType getType();

  /**
   * Legalizes, specializes and type-checks this node against the given context.
   *
   * @param context the prepare context
   * @return the prepared node
   */
  FilterNode prepare(PrepareContext context);

  /**
   * Accepts a modifying visitor; the result is either the new node or the two branches of a BOTH/ANY split.
   */
  Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor);

  Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor, RefNode ref);

  FilterNode applyModifier(FilterNodeModifyingVisitor visitor);

  FilterNode applyModifier(FilterNodeModifyingVisitor visitor, RefNode ref);

  void accept(FilterNodeVisitor visitor);

  /**
   * Returns a primitive, so it cannot express a null result.
   */
  boolean evaluateBoolean(EvaluationContext context);

  /**
   * May return null when the result is unknown.
   */
  Boolean evaluateUnsureBoolean(EvaluationContext context);

  Boolean evaluateNullableBoolean(EvaluationContext context);

  /**
   * Returns true if this node evaluates to true in the given context; null counts as false.
   */
  boolean matches(EvaluationContext context);

  /**
   * A null result counts as no match.
   */
  boolean unsureMatches(EvaluationContext context);

  /**
   * Proven flags: both false means nothing is proven about nulls.
   */
  boolean isAlwaysNull();

  boolean isNeverNull();

  boolean isBooleanConstant(boolean constantValue);

  boolean isTrueConstant();

  boolean isFalseConstant();

  boolean isLeafNode();

  boolean isBooleanTerm();

  void shouldBeOfType(ValueType expectedType);

  boolean isCompatibleWith(Format format, FilterTarget filterTarget);

  <T extends AbstractFilterNode> T copyTagsInto(T targetFilter);

  Object getTag(TagKey key);

  void putTag(TagKey key, Object tag);

  FilterNode getParent();

  void setParent(FilterNode parent);

  FilterNode clone();

  String dumpTree(String indentation);

  /**
   * Returns the direct children of this node.
   */
  default Stream<FilterNode> getChildren() {
    // Nodes without children keep this empty default.
    return Stream.empty();
  }
}
