/*
 * Represents a filter test of whether one leaf expression's value is in a fixed list of constants.
 * The list arrives as a pair holding its element type and a typed array. createSpecializedNode
 * turns that array into a hash set suited to the expression's type, converting numbers, dates,
 * times and timestamps to a common int, long, float, double or String form. It wraps the set in a
 * checker whose Nullable variant is chosen when containsNull is set. Evaluation only delegates to
 * that checker, so a node built by the three-argument constructor, whose checker is null, must be
 * specialized before it is evaluated. Visitor rewrites rebuild the node around the rewritten leaf
 * and keep the existing checker.
 */
package oracle.pgx.filter.nodes;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashSet;
import it.unimi.dsi.fastutil.doubles.DoubleSet;
import it.unimi.dsi.fastutil.floats.FloatOpenHashSet;
import it.unimi.dsi.fastutil.floats.FloatSet;
import it.unimi.dsi.fastutil.ints.Int2DoubleFunction;
import it.unimi.dsi.fastutil.ints.Int2FloatFunction;
import it.unimi.dsi.fastutil.ints.Int2IntFunction;
import it.unimi.dsi.fastutil.ints.Int2LongFunction;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.pgx.common.Either;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.util.checkers.AbstractInChecker;
import oracle.pgx.runtime.util.checkers.BooleanInChecker;
import oracle.pgx.runtime.util.checkers.BooleanNullableInChecker;
import oracle.pgx.runtime.util.checkers.DoubleInChecker;
import oracle.pgx.runtime.util.checkers.DoubleNullableInChecker;
import oracle.pgx.runtime.util.checkers.FloatInChecker;
import oracle.pgx.runtime.util.checkers.FloatNullableInChecker;
import oracle.pgx.runtime.util.checkers.IntInChecker;
import oracle.pgx.runtime.util.checkers.IntNullableInChecker;
import oracle.pgx.runtime.util.checkers.LocalDateInChecker;
import oracle.pgx.runtime.util.checkers.LocalDateNullableInChecker;
import oracle.pgx.runtime.util.checkers.LongInChecker;
import oracle.pgx.runtime.util.checkers.LongNullableInChecker;
import oracle.pgx.runtime.util.checkers.StringInChecker;
import oracle.pgx.runtime.util.checkers.StringNullableInChecker;
import oracle.pgx.runtime.util.checkers.TimeInChecker;
import oracle.pgx.runtime.util.checkers.TimeNullableInChecker;
import oracle.pgx.runtime.util.checkers.TimestampInChecker;
import oracle.pgx.runtime.util.checkers.TimestampNullableInChecker;

public class InCallNode extends MethodCallNode implements BooleanTerm {

  /**
   * True when a long fits the int range. It drops long list values that an INTEGER expression
   * could never equal before they are narrowed, so 3000000000L is removed instead of wrapping to
   * -1294967296.
   */
  private static final LongPredicate IS_INTEGER_VALUE = longValue -> Integer.MIN_VALUE <= longValue && longValue <= Integer.MAX_VALUE;

  private final LeafNode leafNode;
  /**
   * The first element is the list's value type, where null stands for an empty list. The second is
   * an array whose runtime class matches that type, for example int[] for INTEGER or OffsetTime[]
   * for TIME_WITH_TIMEZONE.
   */
  private final Pair<ValueType, Object> valuesPair;
  /**
   * Null until createSpecializedNode builds a checker, and still null when the leaf's type was
   * unknown at that point.
   */
  private final AbstractInChecker inChecker;
  /**
   * Whether the list also held a null. It selects the Nullable checker variants and keeps the node
   * from being marked never-null.
   */
  private final boolean containsNull;

  public InCallNode(LeafNode leafNode, Pair<ValueType, Object> valuesPair, boolean containsNull) {
    this(leafNode,
        valuesPair,
        containsNull,
        null,
        false,
        false);
  }

  public InCallNode(LeafNode leafNode, Pair<ValueType, Object> valuesPair, boolean containsNull, AbstractInChecker inChecker,
      boolean alwaysNull, boolean neverNull) {
    // A list containing null overrides a neverNull of true from the caller, so the node is never
    // marked never-null in that case.
    super(alwaysNull, neverNull && !containsNull);
    this.leafNode = leafNode;
    // Reparenting the leaf means that each new InCallNode built around an existing leaf, such as a
    // specialized copy, becomes that leaf's parent.
    leafNode.setParent(this);
    this.valuesPair = valuesPair;
    this.containsNull = containsNull;
    this.inChecker = inChecker;
  }

  /**
   * Leaves this node unchanged and returns either a constant false node or a new InCallNode
   * carrying the built checker together with this node's containsNull and null flags.
   */
  public <T> LeafNode createSpecializedNode() {
    final ValueType valuesType = valuesPair.getFirst();
    if (valuesType == null) {
      // With no list type there is nothing to match, so the test folds to false before the leaf's
      // type is even looked at.
      return new ConstantNode(false);
    }
    final ValueType expressionType = leafNode.getType();
    AbstractInChecker newInChecker = null;
    // If the leaf's type is unknown, no checker is built and the returned node carries a null
    // checker.
    if (expressionType != null) {
      final Object values = valuesPair.getSecond();
      // Dispatches on the list's element type. Each helper then switches on the expression type,
      // converting list values to the expression's kind or throwing FilterTypeCheckingException
      // for a mismatch; list types outside these eleven cases fail with IllegalArgumentException.
      switch (valuesType) {
      case INTEGER:
        newInChecker = getCheckerForIntegerValues(values, expressionType);
        break;
      case LONG:
        newInChecker = getCheckerForLongValues(values, expressionType);
        break;
      case FLOAT:
        newInChecker = getCheckerForFloatValues(values, expressionType);
        break;
      case DOUBLE:
        newInChecker = getCheckerForDoubleValues(values, expressionType);
        break;
      case BOOLEAN:
        newInChecker = getCheckerForBooleanValues(values, expressionType);
        break;
      case STRING:
        newInChecker = getCheckerForStringValues(values, expressionType);
        break;
      case LOCAL_DATE:
        newInChecker = getCheckerForLocalDateValues(values, expressionType);
        break;
      case TIME:
        newInChecker = getCheckerForTimeValues(values, expressionType);
        break;
      case TIME_WITH_TIMEZONE:
        newInChecker = getCheckerForTimeWithTimezoneValues(values, expressionType);
        break;
      case TIMESTAMP:
        newInChecker = getCheckerForTimestampValues(values, expressionType);
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        newInChecker = getCheckerForTimestampWithTimezoneValues(values, expressionType);
        break;
      default:
        throw new IllegalArgumentException(valuesType.toString());
      }
    }
    return new InCallNode(leafNode, valuesPair, containsNull, newInChecker, isAlwaysNull(), isNeverNull());
  }

  /**
   * Int values are kept as they are for an INTEGER expression and widened for the other numeric
   * kinds, so the list {1, 2} tested against a DOUBLE expression becomes the set {1.0, 2.0}.
   */
  private AbstractInChecker getCheckerForIntegerValues(Object values, ValueType expressionType) {
    final int[] intValues = (int[]) values;
    switch (expressionType) {
    case INTEGER:
      return createIntInChecker(new IntOpenHashSet(intValues));
    case LONG:
      return createLongInChecker(getLongSet(i -> intValues[i], intValues.length));
    case FLOAT:
      return createFloatInChecker(getFloatSet(i -> intValues[i], intValues.length));
    case DOUBLE:
      return createDoubleInChecker(getDoubleSet(i -> intValues[i], intValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  /**
   * For an INTEGER expression, out-of-range longs are filtered out and the rest are narrowed
   * without loss. Other numeric expression types widen the longs.
   */
  private AbstractInChecker getCheckerForLongValues(Object values, ValueType expressionType) {
    final long[] longValues = (long[]) values;
    switch (expressionType) {
    case INTEGER:
      return createIntInChecker(Arrays.stream(longValues).filter(IS_INTEGER_VALUE).collect(IntOpenHashSet::new, (ints, v) -> ints.add((int) v),
          IntOpenHashSet::addAll));
    case LONG:
      return createLongInChecker(new LongOpenHashSet(longValues));
    case FLOAT:
      return createFloatInChecker(getFloatSet(i -> longValues[i], longValues.length));
    case DOUBLE:
      return createDoubleInChecker(getDoubleSet(i -> longValues[i], longValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  /**
   * INTEGER and LONG expressions are given the float checker, like FLOAT expressions, not an
   * integer set. A fractional list value such as 2.5f therefore stays in the set instead of being
   * truncated or dropped.
   */
  private AbstractInChecker getCheckerForFloatValues(Object values, ValueType expressionType) {
    final float[] floatValues = (float[]) values;
    switch (expressionType) {
    case INTEGER:
    case LONG:
    case FLOAT:
      return createFloatInChecker(new FloatOpenHashSet(floatValues));
    case DOUBLE:
      // Each float is widened exactly, so 0.1f becomes 0.10000000149011612 in the double set, not
      // 0.1.
      return createDoubleInChecker(getDoubleSet(i -> floatValues[i], floatValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  /**
   * Every numeric expression type uses the same double set built directly from the list.
   */
  private AbstractInChecker getCheckerForDoubleValues(Object values, ValueType expressionType) {
    final double[] doubleValues = (double[]) values;
    switch (expressionType) {
    case INTEGER:
    case LONG:
    case FLOAT:
    case DOUBLE:
      return createDoubleInChecker(new DoubleOpenHashSet(doubleValues));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  /**
   * Only BOOLEAN expressions are accepted. The list collapses to two flags, so duplicates and list
   * length do not matter.
   */
  private AbstractInChecker getCheckerForBooleanValues(Object values, ValueType expressionType) {
    if (expressionType != ValueType.BOOLEAN) {
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
    final boolean[] booleanValues = (boolean[]) values;
    // Stop scanning as soon as both true and false have been seen.
    boolean containsTrue = false;
    boolean containsFalse = false;
    for (int i = 0; i < booleanValues.length && !(containsTrue && containsFalse); i++) {
      if (booleanValues[i]) {
        containsTrue = true;
      } else {
        containsFalse = true;
      }
    }
    // The flags are passed false-first. For example, the list {true, true} gives containsFalse
    // false and containsTrue true.
    return createBooleanInChecker(containsFalse, containsTrue);
  }

  private AbstractInChecker getCheckerForStringValues(Object values, ValueType expressionType) {
    if (expressionType != ValueType.STRING) {
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
    final String[] stringValues = (String[]) values;
    // Strings go into a java.util Set, so duplicates collapse and membership follows
    // String.equals.
    return createStringInChecker(Arrays.stream(stringValues).collect(Collectors.toSet()));
  }

  private AbstractInChecker getCheckerForLocalDateValues(Object values, ValueType expressionType) {
    if (expressionType != ValueType.LOCAL_DATE) {
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
    final LocalDate[] dateValues = (LocalDate[]) values;
    // Dates are keyed by epoch day narrowed to int, so 1970-01-02 becomes 1. The checker must
    // therefore receive dates in the same epoch-day form.
    return createLocalDateInChecker(getIntSet(i -> (int) dateValues[i].toEpochDay(), dateValues.length));
  }

  private AbstractInChecker getCheckerForTimeValues(Object values, ValueType expressionType) {
    final LocalTime[] timeValues = (LocalTime[]) values;
    switch (expressionType) {
    case TIME:
    case TIME_WITH_TIMEZONE:
      // Times are keyed by millisecond of day, so 01:00 becomes 3600000. TIME and
      // TIME_WITH_TIMEZONE expressions share this same checker.
      return createTimeInChecker(getIntSet(i -> timeValues[i].get(ChronoField.MILLI_OF_DAY), timeValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  private AbstractInChecker getCheckerForTimeWithTimezoneValues(Object values, ValueType expressionType) {
    final OffsetTime[] offsetTimeValues = (OffsetTime[]) values;
    switch (expressionType) {
    case TIME:
    case TIME_WITH_TIMEZONE:
      // Each offset time's local millisecond of day and its offset in seconds go through
      // TemporalTypeUtils.convertTimeWithTimezoneToTime. The results land in the same int set and
      // time checker as plain times.
      return createTimeInChecker(getIntSet(i -> TemporalTypeUtils.convertTimeWithTimezoneToTime(
          offsetTimeValues[i].toLocalTime().get(ChronoField.MILLI_OF_DAY),
          offsetTimeValues[i].getOffset().getTotalSeconds()), offsetTimeValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  private AbstractInChecker getCheckerForTimestampValues(Object values, ValueType expressionType) {
    final LocalDateTime[] timestampValues = (LocalDateTime[]) values;
    switch (expressionType) {
    case TIMESTAMP:
    case TIMESTAMP_WITH_TIMEZONE:
      // Plain timestamps are reduced to long milliseconds by
      // TemporalTypeUtils.getMillisFromTimestamp. Both timestamp expression types share the
      // resulting timestamp checker.
      return createTimestampInChecker(getLongSet(i -> TemporalTypeUtils.getMillisFromTimestamp(timestampValues[i]), timestampValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  private AbstractInChecker getCheckerForTimestampWithTimezoneValues(Object values, ValueType expressionType) {
    final OffsetDateTime[] offsetDateTimeValues = (OffsetDateTime[]) values;
    switch (expressionType) {
    case TIMESTAMP:
    case TIMESTAMP_WITH_TIMEZONE:
      // Offset timestamps are keyed by epoch milliseconds of their instant. Values naming the same
      // instant with different offsets, such as 12:00+01:00 and 11:00Z, become one set entry.
      return createTimestampInChecker(getLongSet(i -> offsetDateTimeValues[i].toInstant().toEpochMilli(), offsetDateTimeValues.length));
    default:
      throw new FilterTypeCheckingException(valuesPair.getFirst(), expressionType);
    }
  }

  /**
   * Each of the nine create helpers follows this shape: the Nullable checker variant when the list
   * held null, the plain one otherwise.
   */
  private AbstractInChecker createDoubleInChecker(DoubleSet doubleSet) {
    if (containsNull) {
      return new DoubleNullableInChecker(doubleSet);
    }
    return new DoubleInChecker(doubleSet);
  }

  private AbstractInChecker createFloatInChecker(FloatSet floatSet) {
    if (containsNull) {
      return new FloatNullableInChecker(floatSet);
    }
    return new FloatInChecker(floatSet);
  }

  private AbstractInChecker createLongInChecker(LongSet longSet) {
    if (containsNull) {
      return new LongNullableInChecker(longSet);
    }
    return new LongInChecker(longSet);
  }

  private AbstractInChecker createIntInChecker(IntSet intSet) {
    if (containsNull) {
      return new IntNullableInChecker(intSet);
    }
    return new IntInChecker(intSet);
  }

  private AbstractInChecker createBooleanInChecker(boolean containsFalse, boolean containsTrue) {
    if (containsNull) {
      return new BooleanNullableInChecker(containsFalse, containsTrue);
    }
    return new BooleanInChecker(containsFalse, containsTrue);
  }

  private AbstractInChecker createStringInChecker(Set<String> stringSet) {
    if (containsNull) {
      return new StringNullableInChecker(stringSet);
    }
    return new StringInChecker(stringSet);
  }

  private AbstractInChecker createLocalDateInChecker(IntSet localDateSet) {
    if (containsNull) {
      return new LocalDateNullableInChecker(localDateSet);
    }
    return new LocalDateInChecker(localDateSet);
  }

  private AbstractInChecker createTimeInChecker(IntSet timeSet) {
    if (containsNull) {
      return new TimeNullableInChecker(timeSet);
    }
    return new TimeInChecker(timeSet);
  }

  private AbstractInChecker createTimestampInChecker(LongSet timestampSet) {
    if (containsNull) {
      return new TimestampNullableInChecker(timestampSet);
    }
    return new TimestampInChecker(timestampSet);
  }

  /**
   * Each of the four set builders applies the getter to every index from 0 to length-1. The getter
   * lambdas do the per-element conversion, and values that become equal after conversion collapse
   * into one entry.
   */
  private DoubleSet getDoubleSet(Int2DoubleFunction doubleGetter, int length) {
    return IntStream.range(0, length).collect(DoubleOpenHashSet::new, (doubles, i) -> doubles.add(doubleGetter.get(i)),
        DoubleOpenHashSet::addAll);
  }

  private FloatSet getFloatSet(Int2FloatFunction floatGetter, int length) {
    return IntStream.range(0, length).collect(FloatOpenHashSet::new, (floats, i) -> floats.add(floatGetter.get(i)),
        FloatOpenHashSet::addAll);
  }

  private IntSet getIntSet(Int2IntFunction intGetter, int length) {
    return IntStream.range(0, length).collect(IntOpenHashSet::new, (ints, i) -> ints.add(intGetter.get(i)), IntOpenHashSet::addAll);
  }

  private LongSet getLongSet(Int2LongFunction longGetter, int length) {
    return IntStream.range(0, length).collect(LongOpenHashSet::new, (longs, i) -> longs.add(longGetter.get(i)), LongOpenHashSet::addAll);
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // tryModify lets the visitor rewrite the leaf. Branch copies are built with the three-argument
    // constructor, so they carry no checker and default null flags.
    return tryModify(
        visitor,
        leafNode,
        branchLeaf -> (InCallNode) copyTagsInto(new InCallNode((LeafNode) branchLeaf, valuesPair, containsNull))
    ).flatMapLeft(l -> {
      final LeafNode newLeafNode = (LeafNode) l;
      // The rewritten child must still be a leaf node, since the rebuilt node stores it as a
      // LeafNode.
      assertSameNodeType(newLeafNode, FilterNodeType.LEAF);
      // The rebuilt node keeps the existing checker and takes its null flags from the new leaf.
      // The never-null flag is cleared when the list held null, both here and again in the
      // constructor.
      return visitor.visit(copyTagsInto(
          new InCallNode(
              newLeafNode,
              valuesPair,
              containsNull,
              inChecker,
              newLeafNode.isAlwaysNull(),
              newLeafNode.isNeverNull() && !containsNull)));
    });
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Set<RefType> getRefType() {
    // Only the tested expression carries references; the constant list adds none.
    return leafNode.getRefType();
  }

  @Override
  public String dumpTree(String indent) {
    // For a leaf x and the list {1, 2}, the dump shows InCall[, then x's dump indented one tab,
    // then a line with IN, then [1, 2], then ].
    String result = "";
    result += indent + "InCall[\n";
    result += leafNode.dumpTree(indent + "\t");
    result += "\n" + indent + "\tIN";
    result += "\n" + dumpValues(indent + "\t");
    result += "\n" + indent + "]";
    return result;
  }

  private String dumpValues(String indent) {
    if (valuesPair.getFirst() == null) {
      // An empty list is shown as [] without touching the array.
      return indent + "[]";
    }

    return indent + Arrays.toString(getValuesAsObjectArray());
  }

  // Values may be held in a primitive array, which cannot be cast to Object[] directly.
  private Object[] getValuesAsObjectArray() {
    final Object values = valuesPair.getSecond();
    // Object arrays such as String[] or LocalDate[] are returned directly, and null passes through
    // unchanged.
    if (values == null || values instanceof Object[]) {
      return (Object[]) values;
    }
    // Reflection boxes each primitive element, so int[]{1, 2} becomes {Integer 1, Integer 2}.
    final Object[] result = new Object[Array.getLength(values)];
    for (int i = 0; i < result.length; i++) {
      result[i] = Array.get(values, i);
    }
    return result;
  }

  @Override
  public String toString() {
    // Renders, for example, x IN (1, 2), or x IN () for an empty list.
    return leafNode + " IN " + getValuesAsString();
  }

  private String getValuesAsString() {
    if (valuesPair.getFirst() == null) {
      return "()";
    }
    return "(" + Arrays.stream(getValuesAsObjectArray()).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }

  @Override
  public InCallNode clone() {
    // The leaf is cloned while valuesPair is shared. The clone has no checker and default null
    // flags, so it must be specialized again before evaluation.
    return new InCallNode(leafNode.clone(), valuesPair, containsNull);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Requires a specialized node, because a null checker fails here.
    return inChecker.evaluateUnsureIn(context, leafNode);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    return inChecker.evaluateIn(context, leafNode);
  }
}
