/*
 * Supplies the default behaviour shared by leaf filter nodes: each sure and unsure evaluation
 * method defined here throws UnsupportedOperationException naming the concrete class and the
 * requested type, so a subclass overrides only the types it can actually produce. The nullable
 * evaluators are built on these two families. Each passes the primitive evaluator and its boxed
 * unsure counterpart to the inherited evaluateNullable, so overriding the sure and unsure methods
 * of one type also changes its nullable form. prepare and applyModifier reuse the parent logic and
 * only narrow the result to LeafNode. getSingletonRefType checks that the node refers to exactly
 * one reference type.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;

abstract class AbstractLeafNode extends AbstractFilterNode implements LeafNode {

  /**
   * Leaves the null flags to whatever the no-argument AbstractFilterNode constructor sets.
   */
  public AbstractLeafNode() {
    super();
  }

  /**
   * alwaysNull and neverNull are forwarded unchanged to AbstractFilterNode; this class neither
   * checks nor stores them, so whatever the parent does with a contradictory pair such as true and
   * true applies here too.
   */
  public AbstractLeafNode(boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
  }

  /**
   * Reuses the inherited preparation and only narrows the return type; the cast assumes the
   * inherited prepare returns a LeafNode, and a ClassCastException would surface here if it
   * returned another kind of FilterNode.
   */
  @Override
  public LeafNode prepare(PrepareContext context) {
    return (LeafNode) super.prepare(context);
  }

  /**
   * Same narrowing as prepare: a visitor that replaced this node with a non-leaf FilterNode would
   * make the cast throw ClassCastException.
   */
  @Override
  public LeafNode applyModifier(FilterNodeModifyingVisitor visitor) {
    return (LeafNode) super.applyModifier(visitor);
  }

  /**
   * Every nullable evaluator below follows one pattern: the context, a reference to the primitive
   * sure evaluator and a reference to the boxed unsure evaluator of the same type all go to the
   * inherited evaluateNullable. Because the defaults of both references throw, a subclass that
   * overrides neither still fails with the UnsupportedOperationException of whichever one
   * evaluateNullable calls.
   */
  @Override
  public Float evaluateNullableFloat(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateFloat, this::evaluateUnsureFloat);
  }

  @Override
  public Double evaluateNullableDouble(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateDouble, this::evaluateUnsureDouble);
  }

  /**
   * Edge values come back as Long and vertex values, below, as Integer, matching the primitive
   * long evaluateEdge and int evaluateNode they wrap.
   */
  @Override
  public Long evaluateNullableEdge(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateEdge, this::evaluateUnsureEdge);
  }

  @Override
  public Integer evaluateNullableInt(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateInt, this::evaluateUnsureInt);
  }

  @Override
  public Long evaluateNullableLong(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateLong, this::evaluateUnsureLong);
  }

  @Override
  public Integer evaluateNullableNode(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateNode, this::evaluateUnsureNode);
  }

  @Override
  public String evaluateNullableString(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateString, this::evaluateUnsureString);
  }

  @Override
  public Set<String> evaluateNullableStringSet(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateStringSet, this::evaluateUnsureStringSet);
  }

  /**
   * Dates come back as Long, while local dates and times come back as Integer, matching the
   * primitive widths of their sure evaluators further down.
   */
  @Override
  public Long evaluateNullableDate(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateDate, this::evaluateUnsureDate);
  }

  @Override
  public Integer evaluateNullableLocalDate(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateLocalDate, this::evaluateUnsureLocalDate);
  }

  @Override
  public Integer evaluateNullableTime(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateTime, this::evaluateUnsureTime);
  }

  @Override
  public Long evaluateNullableTimestamp(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateTimestamp, this::evaluateUnsureTimestamp);
  }

  /**
   * The timezone-aware and spatial types have no primitive form, so both references passed here
   * return the same object type.
   */
  @Override
  public OffsetTime evaluateNullableTimeWithTimezone(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateTimeWithTimezone, this::evaluateUnsureTimeWithTimezone);
  }

  @Override
  public OffsetDateTime evaluateNullableTimestampWithTimezone(EvaluationContext context) {
    return evaluateNullable(context, this::evaluateTimestampWithTimezone, this::evaluateUnsureTimestampWithTimezone);
  }

  @Override
  public Point2D evaluateNullablePoint2D(EvaluationContext context) {
    return evaluateNullable(context, this::evaluatePoint2D, this::evaluateUnsurePoint2D);
  }

  /**
   * The unsure evaluators return boxed values so they can yield null. By default each throws
   * UnsupportedOperationException built from the PARAMETER_CANNOT_BE_EVALUATED message. That
   * message is filled with the runtime simple class name and a type label, so the error names the
   * concrete subclass rather than this base class.
   */
  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "boolean"));
  }

  @Override
  public Float evaluateUnsureFloat(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "float"));
  }

  @Override
  public Double evaluateUnsureDouble(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "double"));
  }

  @Override
  public Long evaluateUnsureEdge(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "edge"));
  }

  @Override
  public Integer evaluateUnsureInt(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "int"));
  }

  @Override
  public Long evaluateUnsureLong(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "long"));
  }

  @Override
  public Integer evaluateUnsureNode(EvaluationContext context) {
    // The label here is vertex, not node, so the message wording differs from the method name; the
    // sure evaluateNode further down uses the same label.
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "vertex"));
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "string"));
  }

  @Override
  public Set<String> evaluateUnsureStringSet(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "string set"));
  }

  @Override
  public Long evaluateUnsureDate(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "date"));
  }

  @Override
  public Integer evaluateUnsureLocalDate(EvaluationContext context) {
    // From local dates on, the labels are phrased as "a ... type" rather than a bare type word,
    // which changes how the filled message reads.
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a local_date type"));
  }

  @Override
  public Integer evaluateUnsureTime(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a time type"));
  }

  @Override
  public Long evaluateUnsureTimestamp(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a timestamp type"));
  }

  @Override
  public OffsetTime evaluateUnsureTimeWithTimezone(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a time with timezone type"));
  }

  @Override
  public OffsetDateTime evaluateUnsureTimestampWithTimezone(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a timestamp with timezone type"));
  }

  @Override
  public Point2D evaluateUnsurePoint2D(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a point in a 2-dimensional space"));
  }

  /**
   * Sure evaluators return primitives and so cannot express null. Their defaults mirror the unsure
   * ones message for message, so a subclass supporting a type overrides both the sure and the
   * unsure method of that type for both to succeed.
   */
  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "boolean"));
  }

  @Override
  public float evaluateFloat(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "float"));
  }

  @Override
  public double evaluateDouble(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "double"));
  }

  @Override
  public long evaluateEdge(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "edge"));
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "int"));
  }

  @Override
  public long evaluateLong(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "long"));
  }

  @Override
  public int evaluateNode(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "vertex"));
  }

  /**
   * Unlike the others, this evaluator has no unsure or nullable counterpart here. Its message is
   * built by plain concatenation rather than through ErrorMessages, so its text is fixed in code.
   */
  @Override
  public int evaluateTableId(EvaluationContext context) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot retrieve the table Id");
  }

  @Override
  public String evaluateString(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "string"));
  }

  @Override
  public Set<String> evaluateStringSet(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "string set"));
  }

  @Override
  public long evaluateDate(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "date"));
  }

  @Override
  public int evaluateLocalDate(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a local_date type"));
  }

  @Override
  public int evaluateTime(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a time type"));
  }

  @Override
  public long evaluateTimestamp(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a timestamp type"));
  }

  @Override
  public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a time with timezone type"));
  }

  @Override
  public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a timestamp with timezone type"));
  }

  @Override
  public Point2D evaluatePoint2D(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED", getClass().getSimpleName() , "a point in a 2-dimensional space"));
  }


  /**
   * Matching is also unsupported by default; a subclass that can decide a match has to override
   * this.
   */
  @Override
  public boolean unsureMatches(EvaluationContext context) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be evaluated for matching");
  }

  /**
   * Redeclared abstract with a covariant return, so every concrete leaf must supply its own copy
   * and callers get an AbstractLeafNode without casting.
   */
  @Override
  public abstract AbstractLeafNode clone();

  /**
   * getRefType is asked once, and the returned set is checked by size before its single element is
   * taken.
   */
  @Override
  public RefType getSingletonRefType() {
    Set<RefType> refTypes = getRefType();
    // Both an empty set and a set with several entries are rejected: with two ref types the
    // message ends in "size is 2", with none in "size is 0".
    if (refTypes.size() != 1) {
      throw new IllegalStateException("ref type required to be singleton, but size is " + refTypes.size());
    }
    // With exactly one element, the first value of the iterator is that element, so the ordering
    // of the set does not matter.
    return refTypes.iterator().next();
  }

}
