/*
 * Declares the value-producing contract of filter nodes. It offers three families of per-type
 * evaluators (plain, Nullable and Unsure), queries for the reference types a node reads, and
 * covariant overrides of prepare, applyModifier and clone. In this package, nodes implement their
 * Unsure evaluators by reading their children through the Nullable ones and returning null when a
 * child is null. Their plain evaluators call the children's plain evaluators, so a plain
 * evaluation stays in the plain family down the subtree.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A filter node that evaluates to a value. The plain evaluators return primitives and may only be
 * called on nodes proved never null; the nullable ones return null for a null value.
 */
public interface LeafNode extends FilterNode {

  /**
   * Narrowed to LeafNode so that a prepared operand can be stored back into a LeafNode slot
   * without a cast.
   */
  @Override
  LeafNode prepare(PrepareContext context);

  /**
   * Narrowed for the same reason: a modified operand keeps the LeafNode type its parent expects.
   */
  @Override
  LeafNode applyModifier(FilterNodeModifyingVisitor visitor);

  /**
   * Implementations in this package narrow clone further to their own class and deep-copy their
   * children by calling clone on each.
   */
  @Override
  LeafNode clone();

  /**
   * Returns the reference types (vertex, edge, src, ...) this node reads.
   */
  Set<RefType> getRefType();

  /**
   * Returns the only reference type of this node; throws if there is not exactly one.
   */
  RefType getSingletonRefType();

  int evaluateTableId(EvaluationContext context);

  int evaluateInt(EvaluationContext context);

  long evaluateLong(EvaluationContext context);

  float evaluateFloat(EvaluationContext context);

  double evaluateDouble(EvaluationContext context);

  /**
   * Vertices are evaluated as int ids and edges as long ids; the NEQ node and edge comparisons
   * compare these numbers directly.
   */
  int evaluateNode(EvaluationContext context);

  long evaluateEdge(EvaluationContext context);

  String evaluateString(EvaluationContext context);

  Set<String> evaluateStringSet(EvaluationContext context);

  /**
   * Dates come in two encodings: evaluateDate returns a long, while evaluateLocalDate returns an
   * int that LocalDateCompareExpression compares numerically.
   */
  long evaluateDate(EvaluationContext context);

  int evaluateLocalDate(EvaluationContext context);

  int evaluateTime(EvaluationContext context);

  long evaluateTimestamp(EvaluationContext context);

  /**
   * The timezone, string, string-set and point evaluators return objects even in the plain family,
   * so a plain call cannot signal null through a primitive type.
   */
  OffsetTime evaluateTimeWithTimezone(EvaluationContext context);

  OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context);

  Point2D evaluatePoint2D(EvaluationContext context);

  /**
   * Boxed counterparts of the plain evaluators, listed in the same type order; comparisons and
   * arithmetic read their operands through these when nulls are possible.
   */
  Integer evaluateNullableInt(EvaluationContext context);

  Long evaluateNullableLong(EvaluationContext context);

  Float evaluateNullableFloat(EvaluationContext context);

  Double evaluateNullableDouble(EvaluationContext context);

  Integer evaluateNullableNode(EvaluationContext context);

  Long evaluateNullableEdge(EvaluationContext context);

  String evaluateNullableString(EvaluationContext context);

  Set<String> evaluateNullableStringSet(EvaluationContext context);

  Long evaluateNullableDate(EvaluationContext context);

  Integer evaluateNullableLocalDate(EvaluationContext context);

  Integer evaluateNullableTime(EvaluationContext context);

  Long evaluateNullableTimestamp(EvaluationContext context);

  OffsetTime evaluateNullableTimeWithTimezone(EvaluationContext context);

  OffsetDateTime evaluateNullableTimestampWithTimezone(EvaluationContext context);

  Point2D evaluateNullablePoint2D(EvaluationContext context);

  /**
   * Arithmetic nodes here implement these by calling the operands' Nullable evaluators and
   * returning null if either result is null.
   */
  Integer evaluateUnsureInt(EvaluationContext context);

  Long evaluateUnsureLong(EvaluationContext context);

  Float evaluateUnsureFloat(EvaluationContext context);

  Double evaluateUnsureDouble(EvaluationContext context);

  Integer evaluateUnsureNode(EvaluationContext context);

  Long evaluateUnsureEdge(EvaluationContext context);

  String evaluateUnsureString(EvaluationContext context);

  Set<String> evaluateUnsureStringSet(EvaluationContext context);

  Long evaluateUnsureDate(EvaluationContext context);

  Integer evaluateUnsureLocalDate(EvaluationContext context);

  Integer evaluateUnsureTime(EvaluationContext context);

  Long evaluateUnsureTimestamp(EvaluationContext context);

  OffsetTime evaluateUnsureTimeWithTimezone(EvaluationContext context);

  OffsetDateTime evaluateUnsureTimestampWithTimezone(EvaluationContext context);

  Point2D evaluateUnsurePoint2D(EvaluationContext context);
}
