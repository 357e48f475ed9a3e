package oracle.pgx.runtime.subgraphmatch.aggregation;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.set.BooleanSet;
import oracle.pgx.runtime.collection.set.DoubleSet;
import oracle.pgx.runtime.collection.set.FloatSet;
import oracle.pgx.runtime.collection.set.GenericSet;
import oracle.pgx.runtime.collection.set.IntSet;
import oracle.pgx.runtime.collection.set.LongSet;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AvgAggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.CountAggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.MaxAggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.MinAggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.SumAggregation;

/**
 * This abstract class represents a stateful aggregation of values.
 *
 * The concrete implementations in subclasses of {@code Aggregation} define specific aggregation functions.
 * Based on a given {@link AggregationInfo} an aggregation is instantiated using
 * {@link Aggregation#get(AggregationInfo)}.
 *
 * Aggregations are mutable and update an internal state with each invocation of a put-method.
 * Concrete implementations may or may not access this internal state during subsequent
 * {@link Aggregation#put()} calls.
 *
 * The result of an {@code Aggregation} is always available through the getter-methods. For example,
 * the result of {@link oracle.pgx.runtime.subgraphmatch.aggregation.function.CountAggregation}
 * is given by the {@link Aggregation#getLongValue()} method.
 * We require that such getter-methods work at any point and that the
 * current value of the aggregation is returned, i.e. the aggregation is not actually completed after a getter
 * method is called.
 *
 * For distinct aggregations we maintain a set of seen values and compute aggregation results only in the
 * end. We use a single {@code Aggregation} for computing distinct aggregations, i.e. the final aggregation
 * result is not computed thread-local and then merged, but instead the set of seen values is
 * merged for each thread and only the final set of seen values is used for computing the aggregation result.
 *
 */
public abstract class Aggregation {

  /**
   * Selects how merge combines threads: a distinct aggregation merges seen-value sets, any other
   * merges accumulators.
   */
  protected final boolean distinct;

  /**
   * One seen-value set per input type, so a put of any boxed type can be checked for duplicates
   * when the aggregation is distinct.
   */
  protected final SeenValues<Double, DoubleSet> doubleSeenValues = SeenValues.createSeenValues(ValueType.DOUBLE);
  protected final SeenValues<Integer, IntSet> intSeenValues = SeenValues.createSeenValues(ValueType.INTEGER);
  protected final SeenValues<Long, LongSet> longSeenValues = SeenValues.createSeenValues(ValueType.LONG);
  protected final SeenValues<Boolean, BooleanSet> booleanSeenValues = SeenValues.createSeenValues(ValueType.BOOLEAN);
  protected final SeenValues<Float, FloatSet> floatSeenValues = SeenValues.createSeenValues(ValueType.FLOAT);
  protected final SeenValues<String, GenericSet<String>> stringSeenValues = SeenValues.createSeenValues();
  protected final SeenValues<Set<String>, GenericSet<Set<String>>> stringSetSeenValues = SeenValues.createSeenValues();
  protected final SeenValues<OffsetDateTime, GenericSet<OffsetDateTime>> offsetDateTimeSeenValues =
      SeenValues.createSeenValues();
  protected final SeenValues<OffsetTime, GenericSet<OffsetTime>> offsetTimeSeenValues = SeenValues.createSeenValues();

  /**
   * Accumulators hold the running result and are read directly by the getters, so their values
   * must be meaningful at any time, including before any put.
   */
  protected long longAccumulator;
  protected double doubleAccumulator;
  protected int intAccumulator;
  protected String stringAccumulator;
  protected boolean booleanAccumulator;
  protected float floatAccumulator;
  protected OffsetTime offsetTimeAccumulator;
  protected OffsetDateTime offsetDateTimeAccumulator;

  /**
   * Constructor, must be called by all implementing classes.
   *
   * @param distinct  a flag whether this aggregation is a distinct aggregation
   */
  public Aggregation(boolean distinct) {
    this.distinct = distinct;
    // These starting values are what the getters return when nothing has been put, for example a
    // COUNT over zero rows reads 0 from longAccumulator.
    longAccumulator = 0L;
    doubleAccumulator = 0.0;
    intAccumulator = 0;
    // Starts as null, so getStringValue returns null until a subclass writes a string result.
    stringAccumulator = null;
    booleanAccumulator = false;
    floatAccumulator = 0.0f;
    // The temporal accumulators start at the minimum constants rather than null, so they always
    // hold a comparable value.
    offsetTimeAccumulator = Constants.DEFAULT_MIN_OFFSETTIME_WITH_UTC_TIMEZONE;
    offsetDateTimeAccumulator = Constants.DEFAULT_MIN_OFFSETDATETIME_WITH_UTC_TIMEZONE;
  }

  /**
   * Static factory method for constructing an {@link Aggregation} object with the
   * specified {@link AggregationInfo}.
   *
   * @param aggregationInfo  the aggregation info
   * @return an {@code Aggregation} object
   */
  public static Aggregation get(AggregationInfo aggregationInfo) {
    // MIN and MAX are built without the distinct flag, because duplicates cannot change a minimum
    // or a maximum.
    boolean distinct = aggregationInfo.isDistinct();

    switch (aggregationInfo.getFunction()) {
      case MIN:
        return new MinAggregation();
      case MAX:
        return new MaxAggregation();
      case AVG:
        return new AvgAggregation(distinct);
      // COUNT_STAR shares the COUNT implementation; the caller decides whether a value is read at
      // all.
      case COUNT:
      case COUNT_STAR:
        return new CountAggregation(distinct);
      case SUM:
        return new SumAggregation(distinct);
      default:
        // Any function not listed here, including one added to the enum later, fails at
        // construction rather than at put time.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_AGGREGATION",
            new Object[]{aggregationInfo.getFunction()}));
    }
  }

  /**
   * For each aggregation in the {@code aggregationInfoList} merge the accumulators for the corresponding aggregations
   * of all different threads.
   *
   * @param aggregations  the list of local aggregations, one list of aggregations for each thread
   * @param aggregationInfoList  the information on the aggregations to be merged
   */
  public static void mergeThreadLocalAggregations(List<List<Aggregation>> aggregations,
      List<AggregationInfo> aggregationInfoList) {
    // Each index i names the same aggregation in every thread's list, so every per-thread list
    // must be built from the same aggregationInfoList in the same order.
    for (int i = 0; i < aggregationInfoList.size(); i++) {
      boolean distinct = aggregationInfoList.get(i).isDistinct();
      // The merged result is left in the first thread's aggregation at index i; the other threads'
      // aggregations are only read.
      Aggregation.merge(getThreadsAggregation(aggregations, i), distinct);
    }
  }

  /**
   * Get all {@link Aggregation} objects across threads at the "index" position.
   *
   * @param aggregations  all {@link Aggregation} objects, one list per thread
   * @param index         the index of each list of aggregations
   * @return a list of {@code Aggregation} objects.
   */
  private static List<Aggregation> getThreadsAggregation(List<List<Aggregation>> aggregations, int index) {
    // Collects column index of the per-thread lists, for example with 3 threads and index 2 it
    // returns each thread's third aggregation.
    List<Aggregation> threadsAggregation = new ArrayList<>();
    for (List<Aggregation> threadAggregations : aggregations) {
      // Throws IndexOutOfBoundsException if a thread's list is shorter than the info list.
      threadsAggregation.add(threadAggregations.get(index));
    }
    return threadsAggregation;
  }

  /**
   * For the given list of {@link AggregationInfo}, constructs a corresponding list of {@link Aggregation} objects.
   *
   * @param aggregationInfoList  a list of {@code AggregationInfo} objects that contain details on which aggregations
   *                             should be created
   * @return a list of {@code Aggregation} objects
   */
  public static List<Aggregation> createAggregationsForKey(List<AggregationInfo> aggregationInfoList) {
    List<Aggregation> aggregations = new ArrayList<>();
    for (AggregationInfo aggregationInfo : aggregationInfoList) {
      // Gives one fresh aggregation per info for each grouping key; the order matches
      // aggregationInfoList, which merging by index relies on.
      aggregations.add(Aggregation.get(aggregationInfo));
    }
    return aggregations;
  }

  /**
   * Given a list of aggregations calculate a single resulting aggregation for all aggregations in the list.
   *
   * @param aggregations  the list of aggregations
   * @param distinct  a flag indicating if this aggregation is a distinct aggregation
   */
  private static void merge(List<Aggregation> aggregations, boolean distinct) {
    // At least one thread aggregation is required, since the first element receives the merged
    // result.
    assert aggregations.size() > 0;

    // Merging is in place: the first aggregation absorbs the others, so a later thread's state is
    // never copied back.
    Aggregation aggregationAccumulator = aggregations.get(0);
    for (int i = 1; i < aggregations.size(); i++) {
      aggregationAccumulator.merge(aggregations.get(i), distinct);
    }

    // Distinct results are computed only once, after all seen-value sets are combined, because
    // partial per-thread results could count a value seen by two threads twice.
    if (distinct) {
      aggregationAccumulator.computeFromSeenValues();
    }
  }

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   */
  public abstract void put();

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Long t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Double t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Integer t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(String t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Boolean t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Float t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(Set<String> t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(OffsetTime t);

  /**
   * Perform the concrete aggregation.
   *
   * If this aggregation returns a value, i.e. the number of calls to {@link Aggregation#getNumPuts()} is not zero,
   * then the result of a call of any of the getter functions will reflect the result of this aggregation.
   *
   * @param t  the value to be put
   */
  public abstract void put(OffsetDateTime t);

  /**
   * Get the number of calls to {@link Aggregation#put(String)} etc. for this aggregation.
   *
   * @return the number of calls to a put-method
   */
  public abstract long getNumPuts();

  /**
   * Recomputes the value of the aggregation from the distinct values that have been seen.
   *
   * This allows saving some intermediate computations until after all values have been seen.
   *
   * This method should only be called for distinct aggregations.
   * For aggregations that cannot compute any results based on the set of seen values, this method is a no-op.
   */
  public abstract void computeFromSeenValues();

  /**
   * Merges the accumulators of the given other aggregation into this aggregation.
   *
   * @param other  the other aggregation. Note that it must be of the same class as this aggregation.
   */
  public abstract void mergeAccumulators(Aggregation other);

  /**
   * Merges the seen values of the given other aggregation into the seen values of this aggregation.
   *
   * @param other  the other aggregation. Note that it must be of the same class as this aggregation.
   */
  public abstract void mergeSeenValues(Aggregation other);

  /**
   * Merges the given other aggregation into this aggregation.
   *
   * @param other the other aggregation
   * @param distinct if this is a merge between distinct aggregations
   */
  public void merge(Aggregation other, boolean distinct) {
    // Only one kind of state is combined per call, so a distinct aggregation's accumulators are
    // not valid until computeFromSeenValues runs.
    if (distinct) {
      mergeSeenValues(other);
    } else {
      mergeAccumulators(other);
    }
  }

  /**
   * Returns the long value of the result.
   *
   * Only relevant for aggregations that put long primitives.
   *
   * @return the long value
   */
  public long getLongValue() {
    // For a distinct aggregation this reflects only values added so far unless
    // computeFromSeenValues has been called.
    return longAccumulator;
  }

  /**
   * Returns the double value of the result.
   *
   * Only relevant for aggregations that put double primitives.
   *
   * @return the double value
   */
  public double getDoubleValue() {
    return doubleAccumulator;
  }

  /**
   * Returns the int value of the result.
   *
   * Only relevant for aggregations that put int primitives.
   *
   * @return the int value
   */
  public int getIntValue() {
    return intAccumulator;
  }

  /**
   * Returns the String value of the result.
   *
   * Only relevant for aggregations that put String primitives.
   *
   * @return the String value
   */
  public String getStringValue() {
    return stringAccumulator;
  }

  /**
   * Returns the boolean value of the result.
   *
   * Only relevant for aggregations that put boolean primitives.
   *
   * @return the boolean value
   */
  public boolean getBooleanValue() {
    return booleanAccumulator;
  }

  /**
   * Returns the float value of the result.
   *
   * Only relevant for aggregations that put float primitives.
   *
   * @return the float value
   */
  public float getFloatValue() {
    return floatAccumulator;
  }

  /**
   * Returns the minimum constant set in the constructor if no subclass has updated it.
   */
  public OffsetTime getOffsetTimeValue() {
    return offsetTimeAccumulator;
  }

  public OffsetDateTime getOffsetDateTimeValue() {
    return offsetDateTimeAccumulator;
  }

  /**
   * The accumulator getters return the same fields as the value getters here; subclasses may
   * override either set separately.
   */
  public long getLongAccumulator() {
    return longAccumulator;
  }

  public double getDoubleAccumulator() {
    return doubleAccumulator;
  }

  public int getIntAccumulator() {
    return intAccumulator;
  }

  public String getStringAccumulator() {
    return stringAccumulator;
  }

  /**
   * Returns the boolean value accumulated so far.
   *
   * @return the boolean value
   */
  public boolean getBooleanAccumulator() {
    return booleanAccumulator;
  }

  public float getFloatAccumulator() {
    return floatAccumulator;
  }

  public OffsetTime getOffsetTimeAccumulator() {
    return offsetTimeAccumulator;
  }

  public OffsetDateTime getOffsetDateTimeAccumulator() {
    return offsetDateTimeAccumulator;
  }

  protected void mergeSeenIntValuesSets(Aggregation other) {
    // Both sides must be the same kind of aggregation; the other side's set is added into this
    // one.
    intSeenValues.merge(other.intSeenValues);
  }

  protected void mergeSeenLongValuesSets(Aggregation other) {
    longSeenValues.merge(other.longSeenValues);
  }

  protected void mergeSeenFloatValuesSets(Aggregation other) {
    floatSeenValues.merge(other.floatSeenValues);
  }

  protected void mergeSeenDoubleValuesSets(Aggregation other) {
    doubleSeenValues.merge(other.doubleSeenValues);
  }

  protected void mergeSeenBooleanValuesSets(Aggregation other) {
    booleanSeenValues.merge(other.booleanSeenValues);
  }

  protected void mergeSeenStringValuesSets(Aggregation other) {
    stringSeenValues.merge(other.stringSeenValues);
  }

  protected void mergeSeenStringSetValuesSets(Aggregation other) {
    stringSetSeenValues.merge(other.stringSetSeenValues);
  }

  protected void mergeSeenOffsetDateTimeValuesSets(Aggregation other) {
    offsetDateTimeSeenValues.merge(other.offsetDateTimeSeenValues);
  }

  protected void mergeSeenOffsetTimeValuesSets(Aggregation other) {
    offsetTimeSeenValues.merge(other.offsetTimeSeenValues);
  }

  protected boolean shouldAddValueToAggregation(Integer value) {
    // When distinct is false the seen-values helper decides from the flag; when true a repeated
    // value is meant to be left out of the aggregation.
    return intSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(Boolean value) {
    return booleanSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(Float value) {
    return floatSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(Double value) {
    return doubleSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(Long value) {
    return longSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(String value) {
    return stringSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(Set<String> value) {
    return stringSetSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(OffsetDateTime value) {
    return offsetDateTimeSeenValues.shouldAddValueToAggregation(value, distinct);
  }

  protected boolean shouldAddValueToAggregation(OffsetTime value) {
    return offsetTimeSeenValues.shouldAddValueToAggregation(value, distinct);
  }

}
