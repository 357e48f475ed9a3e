/*
 * Builds a comparator over solution offsets for ORDER BY. During construction it evaluates each
 * ORDER BY expression once per solution, across all solution blocks, and stores the results in
 * typed sort-data arrays: one per key, or two for vertices and edges (table id plus id). Each
 * array is wrapped in a lambda that compares two global offsets. compare walks these lambdas in
 * key order and returns the first non-zero result, so later keys only break ties. Global offset k
 * is the k-th solution when the blocks are visited in collection order. close frees the arrays.
 */
package oracle.pgx.runtime.subgraphmatch;

import it.unimi.dsi.fastutil.longs.AbstractLongComparator;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.ordering.LongComparatorLambda;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInfo;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInitializationHelpers;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.NullableBooleanArray;
import oracle.pgx.runtime.util.arrays.NullableDoubleArray;
import oracle.pgx.runtime.util.arrays.NullableFloatArray;
import oracle.pgx.runtime.util.arrays.NullableIntArray;
import oracle.pgx.runtime.util.arrays.NullableLongArray;
import oracle.pgx.runtime.util.arrays.NullableMultiByteArray;
import oracle.pgx.runtime.util.arrays.impl.JavaGenericArray;

/**
 * Class responsible for efficiently comparing two solutions given the ORDER BY projections in the query.
 */
public class ComparatorOverSolutionBlocks extends AbstractLongComparator implements AutoCloseable {

  // Need access to subGraphMatchContext for retrieval of graph element table data
  private final SubgraphMatchContext subGraphMatchContext;

  // All order by projections, in their prepared form.
  private final List<OrderByInfo> orderByInfos;

  // Whether the direction of every comparison is inverted.
  private final boolean useReverseOrder;

  // A list of lambda expressions used for comparison of two solutions.
  // Each lambda gives an order on integers, corresponding to an index in a sortingData array.
  // Each ORDER BY statement has a corresponding lambda in this list.
  // Latter lambdas are used only if all earlier are equal.
  private final List<LongComparatorLambda> orderingEvaluationContext;

  // A list of objects that can be used to cache intermediate ordering data. This list is populated
  // during initialization only, and is entirely closed in #close.
  private final List<ArrayInterface> cachedSortingDataArrayList = new ArrayList<>();


  /**
   * Class Constructor.
   *
   * @param subgraphMatchContext The context of the executing GM plan that initiated sorting operations
   * @param inSolutionBlocks Collection of solution blocks that we are sorting
   * @param unpreparedOrderByInfos Projections on which to base the ordering that are currently unprepared
   * @param orderByInfos Projections on which to base the ordering that are currently prepared
   * @param useReverseOrder Whether reverse the ordering or not
   */
  public ComparatorOverSolutionBlocks(SubgraphMatchContext subgraphMatchContext,
      Collection<SolutionBlock> inSolutionBlocks, List<OrderByInfo> unpreparedOrderByInfos,
      List<OrderByInfo> orderByInfos, boolean useReverseOrder) {
    // The prepared infos set how many keys compare walks. The lambda list below is filled in the
    // same order, so lambda i belongs to info i.
    this.orderByInfos = orderByInfos;
    // The context is kept after construction because the vertex and edge lambdas look up graph
    // tables through it on every compare call. It also supplies the array factory and the prepare
    // and evaluation contexts.
    this.subGraphMatchContext = subgraphMatchContext;
    // Read only by getOrderSwitch during construction. Its effect is fixed into each lambda as a
    // sign factor, and compare never reads it.
    this.useReverseOrder = useReverseOrder;
    // Each createOrderingEvaluation call appends exactly one lambda, including the constant one
    // for an untyped key, so index i here always matches orderByInfos index i.
    orderingEvaluationContext = new ArrayList<>(this.orderByInfos.size());
    // Do initialization work
    for (int i = 0; i < this.orderByInfos.size(); i++) {
      // The two info lists are paired by index, so the unprepared list needs at least as many
      // entries as the prepared one. The prepared node supplies the type and nullability, and the
      // unprepared node is prepared again against each block.
      createOrderingEvaluation(inSolutionBlocks, orderByInfos.get(i), unpreparedOrderByInfos.get(i).getFilterNode());
    }
  }

  /**
   * The comparison lambdas read the arrays freed here, so compare must not be called after close.
   */
  @Override
  public void close() {
    // The cache holds every sort-data array allocated during construction, including both arrays
    // of each vertex or edge key.
    AutoCloseableHelper.closeAll(cachedSortingDataArrayList);
  }

  /**
   * Compare two solutions with given offsets.
   *
   * @param o1  first offset
   * @param o2  second offset
   * @return  the value 0 if the solution given by offset o1 is equal to the solution given by offset o2,
   *          a negative value if the solution given by offset o1 is lesser than the solution given by offset o2,
   *          a positive value if the solution given by offset o1 is greater than the solution given by offset o2
   */
  @Override
  public int compare(long o1, long o2) {
    // Lexicographic walk over the keys. For keys (age DESC, name ASC), two solutions with equal
    // age fall through to the name lambda. With no keys, or with every key equal, the loop ends
    // and the pair counts as equal.
    for (int i = 0; i < orderByInfos.size(); i++) {
      // o1 and o2 index every key's sort-data array by global offset, not by position inside a
      // single block.
      int compareVal = orderingEvaluationContext.get(i).compare(o1, o2);
      if (compareVal != 0) {
        return compareVal;
      }
    }
    return 0;
  }

  /**
   * Creates the order-relation between offsets for one ORDER BY expression and appends it to the list of
   * comparison lambdas.
   *
   * @param inSolutionBlocks Collection of solution blocks that are to be sorted
   * @param orderByInfo Projections to base ordering on
   * @param unpreparedFilterNode Unprepared version of the projection to base ordering on
   */
  private void createOrderingEvaluation(Collection<SolutionBlock> inSolutionBlocks, OrderByInfo orderByInfo,
      FilterNode unpreparedFilterNode) {
    // The prepared node fixes the type and nullability for the whole column. The values themselves
    // come from a copy of the unprepared node prepared per block.
    FilterNode filterNode = orderByInfo.getFilterNode();
    ValueType valueType = filterNode.getType();
    // The sum over all blocks sizes each sort-data array. For example, blocks of 3, 5 and 2
    // solutions give 10 slots, offsets 0 to 9.
    long totalNumInSolutions = inSolutionBlocks.stream().mapToLong(SolutionBlock::getSolutionCount).sum();
    // The factory decides the concrete array classes. The lambdas later cast to the nullable or
    // plain variant according to the same nullable flag.
    DataStructureFactory dataStructureFactory = subGraphMatchContext.getArrayFactory();

    // Cannot order over nothing.
    if (valueType == null) {
      // An untyped key still gets a lambda, one that reports every pair equal, so index alignment
      // with orderByInfos holds. No sort data is allocated for it.
      orderingEvaluationContext.add((index1, index2) -> 0);
      return;
    }

    // Two-level supplier. Applied to a block, it returns a supplier that builds a new evaluation
    // context over that block each time it is called.
    Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier =
        inSolutionBlock -> () -> getFreshEvalContext(inSolutionBlock);

    // Nullable storage and null-aware lambdas are used unless the expression is known never to
    // yield null. Never-null columns get plain arrays and skip the null checks.
    boolean nullable = !filterNode.isNeverNull();

    // Either +1 or -1. It is multiplied into every result of this key's lambda, so one sign flip
    // reverses the whole key, null placement included.
    int orderSwitch = getOrderSwitch(orderByInfo);

    // Allocates, fills and registers the sort data for this key, then appends its lambda.
    createAndComputeOrderingData(inSolutionBlocks, unpreparedFilterNode, filterNode, valueType, totalNumInSolutions,
        dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
  }

  /**
   * Initializes sortingData arrays of the correct type.
   * Puts the values of the corresponding orderByProjection for each solution into this data array.
   * Creates an order relation over this data array.
   *
   * @param inSolutionBlocks Collection of solution blocks that are to be sorted
   * @param unpreparedFilterNode Unprepared version of the projection to base ordering on
   * @param filterNode Prepared version of the projection
   * @param valueType Value type of results of the filter node
   * @param totalNumInSolutions Total number of solutions in 'inSolutionBlocks'
   * @param dataStructureFactory Factory to request data arrays from
   * @param freshEvalContextForBlockSupplier Produces evaluation context for a solution block
   * @param nullable Whether the sort data is nullable or not
   * @param orderSwitch Switch for order according to desc/asc
   */
  private void createAndComputeOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, FilterNode filterNode, ValueType valueType, long totalNumInSolutions,
      DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      int orderSwitch) {
    // Every case sizes its storage to totalNumInSolutions and appends one lambda. Layouts are
    // shared: TIMESTAMP uses long data, TIME and LOCAL_DATE use int data, and the two time-zone
    // types use fixed-size multi-byte entries.
    switch (valueType) {
      case LIST:
        // LIST is called without the nullable flag. Its storage and its lambda have no null
        // handling.
        createAndComputeListOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, orderSwitch);
        break;
      case INTEGER:
        createAndComputeIntOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case LONG:
        createAndComputeLongOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case FLOAT:
        createAndComputeFloatOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case DOUBLE:
        createAndComputeDoubleOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case BOOLEAN:
        createAndComputeBooleanOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case STRING:
        // STRING takes no factory, because its storage is built directly as a JavaGenericArray.
        createAndComputeStringOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case VERTEX:
        // VERTEX goes to the overload that also takes the prepared node and stores a table id
        // beside each vertex id.
        createAndComputeStringOrderingData(inSolutionBlocks, unpreparedFilterNode, filterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case EDGE:
        // EDGE likewise stores a table id beside each edge id.
        createAndComputeEdgeOrderingData(inSolutionBlocks, unpreparedFilterNode, filterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case LOCAL_DATE:
        createAndComputeLocalDateOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case TIME:
        createAndComputeTimeOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case TIMESTAMP:
        createAndComputeTimestampOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case TIME_WITH_TIMEZONE:
        createAndComputeTimeWithTimezoneOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        createAndComputeTimestampWithTimezoneOrderingData(inSolutionBlocks, unpreparedFilterNode, totalNumInSolutions,
            dataStructureFactory, freshEvalContextForBlockSupplier, nullable, orderSwitch);
        break;
      default:
        // Any other value type cannot be ordered. The message names the rejected type.
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("ILLEGAL_ORDER_BY_TYPE", new Object[] { valueType.name() }));
    }
  }

  /**
   * Each entry holds a long timestamp at byte 0 and an int zone part at TIMEZONE_PART_OFFSET, as
   * getOffsetDateTime reads them back.
   */
  private void createAndComputeTimestampWithTimezoneOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateMultiByteSortData(dataStructureFactory,
        totalNumInSolutions, nullable, TimestampWithTimezoneProperty.TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE);
    // Registered right after allocation, before filling, so close releases it together with the
    // rest.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Fills block after block. Each call returns the block's solution count, so the next block
    // starts right after it.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeTimestampWithTimezoneSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // The lambda only captures the array and reads its values at compare time, so it can be
    // appended once the data is filled.
    orderingEvaluationContext
        .add(createTimestampWithTimezoneOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  /**
   * Entries hold an int time at byte 0 and an int zone offset at TIMEZONE_PART_OFFSET, as read by
   * getOffsetTime.
   */
  private void createAndComputeTimeWithTimezoneOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateMultiByteSortData(dataStructureFactory,
        totalNumInSolutions, nullable, TimeWithTimezoneProperty.TIME_WITH_TIMEZONE_ENTRY_SIZE);
    cachedSortingDataArrayList.add(sortingDataArray);
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeTimeWithTimezoneSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    orderingEvaluationContext.add(createTimeWithTimezoneOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  /**
   * Timestamps without a zone are stored as longs, so the ordinary long lambda orders them by
   * their stored numeric value.
   */
  private void createAndComputeTimestampOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateLongSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    cachedSortingDataArrayList.add(sortingDataArray);
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeTimestampSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    orderingEvaluationContext.add(createLongOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  /**
   * Times without a zone fit in an int and reuse the int lambda.
   */
  private void createAndComputeTimeOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    cachedSortingDataArrayList.add(sortingDataArray);
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeTimeSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    orderingEvaluationContext.add(createIntOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  /**
   * Local dates are stored as ints and compared numerically by the int lambda, the same as TIME.
   */
  private void createAndComputeLocalDateOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeLocalDateSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    orderingEvaluationContext.add(createIntOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeEdgeOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, FilterNode filterNode, long totalNumInSolutions,
      DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type int. Represents table ID.
    IntArray tableIdDataArray = (IntArray) OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // The table-id array gets its own cache entry, so both arrays of this key are freed by close.
    cachedSortingDataArrayList.add(tableIdDataArray);
    // Is of type long. Represents edge ID.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateLongSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // Edge ids are longs. Together with the table id at the same offset they identify the edge
    // across tables.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeEdgeSortData(unpreparedFilterNode, filterNode,
          freshEvalContextForBlockSupplier, nullable, tableIdDataArray, sortingDataArray, inSolutionOffset,
          inSolutionBlock));
    // Table ids are compared before edge keys, so edges from different tables are never compared
    // by key.
    orderingEvaluationContext.add(createGlobalizedEdgeOrderingEvaluation(sortingDataArray, tableIdDataArray, nullable,
        orderSwitch));
  }

  private void createAndComputeStringOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, FilterNode filterNode, long totalNumInSolutions,
      DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type int. Represents table ID.
    IntArray tableIdDataArray = (IntArray) OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // Same pairing as for edges, but vertex ids fit in ints.
    cachedSortingDataArrayList.add(tableIdDataArray);
    // Is of type int. Represents vertex ID.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeVertexSortData(unpreparedFilterNode, filterNode,
          freshEvalContextForBlockSupplier, nullable, tableIdDataArray, sortingDataArray, inSolutionOffset,
          inSolutionBlock));
    // Vertices order by table id first, then by the key type of that vertex table.
    orderingEvaluationContext.add(createGlobalizedNodeOrderingEvaluation(sortingDataArray, tableIdDataArray, nullable,
        orderSwitch));
  }

  private void createAndComputeStringOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type string.
    ArrayInterface sortingDataArray = new JavaGenericArray<>(totalNumInSolutions, String.class);
    // Storage is the same whether or not the column is nullable. Only the lambda differs, by
    // checking for null references.
    cachedSortingDataArrayList.add(sortingDataArray);
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeStringSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // The nullable flag only picks the lambda here, not the storage.
    orderingEvaluationContext.add(createStringOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeBooleanOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type boolean.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateBooleanSortData(dataStructureFactory,
        totalNumInSolutions,
        nullable);
    // Nullable and never-null columns get different array types. The lambda factory casts by the
    // same flag, so both steps must receive the same value.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeBooleanSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // Boolean keys order false before true, with the sign applied afterwards.
    orderingEvaluationContext.add(createBooleanOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeDoubleOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type double.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateDoubleSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // Double storage follows the same nullable split as the other numeric types.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeDoubleSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // The lambda uses Double.compare, so the order is total even with NaN present.
    orderingEvaluationContext.add(createDoubleOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeFloatOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type float.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateFloatSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // Float values are kept as floats rather than widened to double.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeFloatSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // The lambda uses Float.compare, so the order is total even with NaN present.
    orderingEvaluationContext.add(createFloatOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeLongOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type long.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateLongSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // The same long storage is also used by TIMESTAMP keys.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeLongSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // This long lambda is shared with the TIMESTAMP path.
    orderingEvaluationContext.add(createLongOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeIntOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, int orderSwitch) {
    // Is of type integer.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateIntSortData(dataStructureFactory,
        totalNumInSolutions, nullable);
    // The same int storage is also used by TIME and LOCAL_DATE keys.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeIntSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, nullable, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // This int lambda is shared with the TIME and LOCAL_DATE paths.
    orderingEvaluationContext.add(createIntOrderingEvaluation(sortingDataArray, nullable, orderSwitch));
  }

  private void createAndComputeListOrderingData(Collection<SolutionBlock> inSolutionBlocks,
      FilterNode unpreparedFilterNode, long totalNumInSolutions, DataStructureFactory dataStructureFactory,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      int orderSwitch) {
    // Is of type list.
    ArrayInterface sortingDataArray = OrderByInitializationHelpers.allocateListSortData(dataStructureFactory,
        totalNumInSolutions);
    // List sort data has a single form, with no nullable variant.
    cachedSortingDataArrayList.add(sortingDataArray);
    // Go through every solution, and compute the order-by value for every solution.
    computeAllSortingData(
        inSolutionBlocks,
        (inSolutionBlock, inSolutionOffset) -> computeListSortData(unpreparedFilterNode,
          freshEvalContextForBlockSupplier, sortingDataArray, inSolutionOffset, inSolutionBlock));
    // Lists compare by length first, then element by element.
    orderingEvaluationContext.add(createListOrderingEvaluation(sortingDataArray, orderSwitch));
  }

  /**
   * Convenience method for sequentially computing sorting data across all solution blocks.
   */
  private void computeAllSortingData(Collection<SolutionBlock> inSolutionBlocks,
      BiFunction<SolutionBlock, Long, Long> computer) {
    // Start offset of the current block in the global numbering.
    long solutionOffset = 0;
    for (SolutionBlock inSolutionBlock : inSolutionBlocks) {
      // The computer writes the block's values starting at solutionOffset and returns how many it
      // wrote. For example, blocks of 3, 5 and 2 start at 0, 3 and 8.
      long numInSolutions = computer.apply(inSolutionBlock, solutionOffset);
      // After the last block this equals totalNumInSolutions, because both are sums of the same
      // solution counts.
      solutionOffset += numInSolutions;
    }
  }

  private long computeListSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    // This block's solutions fill slots solutionOffset through solutionOffset + count - 1.
    long numInSolutions = inSolutionBlock.getSolutionCount();
    // Preparation is bound to this block, so a new prepared copy is made for each block.
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes this block's list values into the shared array at its offset range.
    OrderByInitializationHelpers.computeListSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions);
    // Returned so computeAllSortingData can advance the offset.
    return numInSolutions;
  }

  /**
   * The same steps as the list case, for int values. Here nullable selects which array variant the
   * helper writes to.
   */
  private long computeIntSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // The helper must write into the same array variant that allocateIntSortData produced for this
    // flag.
    OrderByInitializationHelpers.computeIntSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Also serves TIMESTAMP keys indirectly, through the shared long storage and lambda.
   */
  private long computeLongSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // The nullable flag must match the one used at allocation and in the lambda.
    OrderByInitializationHelpers.computeLongSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Float counterpart of the per-block fill: prepare, supply contexts, write, return count.
   */
  private long computeFloatSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes floats for this block's offset range.
    OrderByInitializationHelpers.computeFloatSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Double counterpart of the per-block fill.
   */
  private long computeDoubleSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes doubles for this block's offset range.
    OrderByInitializationHelpers.computeDoubleSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Boolean counterpart of the per-block fill.
   */
  private long computeBooleanSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes booleans for this block's offset range.
    OrderByInitializationHelpers.computeBooleanSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * String counterpart of the per-block fill. Its storage is the generic String array.
   */
  private long computeStringSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Is of type string.
    OrderByInitializationHelpers.computeStringSortData(
        sortingDataArray,
        preparedFilterNode,
        freshEvalContextSupplier,
        solutionOffset,
        numInSolutions, nullable);
    // Returned so computeAllSortingData can advance the offset.
    return numInSolutions;
  }

  /**
   * Fills two arrays for the same offsets: the table id of each vertex and its vertex id.
   */
  private long computeVertexSortData(FilterNode unpreparedFilterNode, FilterNode filterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      IntArray tableIdDataArray, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // The table id is evaluated with the key's prepared node, not the per-block copy used for the
    // vertex id below. Both still use this block's evaluation contexts.
    OrderByInitializationHelpers.computeTableIdSortData(tableIdDataArray, filterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions);
    // Writes to the same offsets as the table ids, so slot k of both arrays describes the same
    // solution.
    OrderByInitializationHelpers.computeVertexSortData(
        sortingDataArray,
        preparedFilterNode,
        freshEvalContextSupplier,
        solutionOffset,
        numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Edge counterpart of the vertex fill: table ids plus long edge ids.
   */
  private long computeEdgeSortData(FilterNode unpreparedFilterNode, FilterNode filterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      IntArray tableIdDataArray, ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // The table id comes from the key's prepared node, while the edge id below comes from the
    // per-block prepared copy.
    OrderByInitializationHelpers.computeTableIdSortData(tableIdDataArray, filterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions);
    // Writes edge ids to the same offsets as the table ids just written.
    OrderByInitializationHelpers.computeEdgeSortData(
        sortingDataArray,
        preparedFilterNode,
        freshEvalContextSupplier,
        solutionOffset,
        numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Per-block fill for LOCAL_DATE into int storage.
   */
  private long computeLocalDateSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes date values for this block's offset range.
    OrderByInitializationHelpers.computeLocalDateSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Per-block fill for TIME into int storage.
   */
  private long computeTimeSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes time values for this block's offset range.
    OrderByInitializationHelpers.computeTimeSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Per-block fill for TIMESTAMP into long storage.
   */
  private long computeTimestampSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes timestamp values for this block's offset range.
    OrderByInitializationHelpers.computeTimestampSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Per-block fill for TIME_WITH_TIMEZONE into multi-byte entries.
   */
  private long computeTimeWithTimezoneSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes time and zone parts for this block's offset range.
    OrderByInitializationHelpers.computeTimeWithTimezoneSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
        solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Per-block fill for TIMESTAMP_WITH_TIMEZONE into multi-byte entries.
   */
  private long computeTimestampWithTimezoneSortData(FilterNode unpreparedFilterNode,
      Function<SolutionBlock, Supplier<EvaluationContextOverSolutionBlock>> freshEvalContextForBlockSupplier,
      boolean nullable,
      ArrayInterface sortingDataArray, long solutionOffset, SolutionBlock inSolutionBlock) {
    long numInSolutions = inSolutionBlock.getSolutionCount();
    FilterNode preparedFilterNode = getPreparedFilterNode(unpreparedFilterNode, inSolutionBlock);
    Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier = freshEvalContextForBlockSupplier.apply(
        inSolutionBlock);
    // Writes timestamp and zone parts for this block's offset range.
    OrderByInitializationHelpers
        .computeTimestampWithTimezoneSortData(sortingDataArray, preparedFilterNode, freshEvalContextSupplier,
            solutionOffset, numInSolutions, nullable);
    return numInSolutions;
  }

  /**
   * Builds a new context on each call. The per-block suppliers made in createOrderingEvaluation
   * route through here.
   */
  private EvaluationContextOverSolutionBlock getFreshEvalContext(SolutionBlock inSolutionBlock) {
    return new EvaluationContextOverSolutionBlock(subGraphMatchContext, inSolutionBlock);
  }

  private FilterNode getPreparedFilterNode(FilterNode unpreparedFilterNode, SolutionBlock inSolutionBlock) {
    // Ties preparation to this block and the shared match context.
    PrepareContextOverSolutionBlock prepareContext = new PrepareContextOverSolutionBlock(subGraphMatchContext,
        inSolutionBlock);
    // Prepare filter node before using evaluate!
    FilterNode filterNode = unpreparedFilterNode.prepare(prepareContext);
    return filterNode;
  }

  /**
   * Builds the lambda for LIST keys.
   */
  private LongComparatorLambda createListOrderingEvaluation(ArrayInterface sortingDataArray, int orderSwitch) {
    // Unchecked cast that assumes the list sort data is a generic array of lists of Comparable
    // values.
    GenericArray<List<Comparable>> sortingDataArrayList = (GenericArray<List<Comparable>>) sortingDataArray;
    return (index1, index2) -> {
      List<Comparable> list1 = sortingDataArrayList.get(index1);
      List<Comparable> list2 = sortingDataArrayList.get(index2);
      // Length decides first. In ascending order [9] sorts before [1, 2] because size 1 is less
      // than 2, whatever the elements are.
      if (list1.size() != list2.size()) {
        return orderSwitch * Integer.compare(list1.size(), list2.size());
      }
      // Equal lengths: the first differing element decides. Elements at the same position must be
      // comparable with each other.
      for (int i = 0; i < list1.size(); i++) {
        int compareValue = list1.get(i).compareTo(list2.get(i));
        if (compareValue != 0) {
          return orderSwitch * compareValue;
        }
      }
      // Same length and every element equal.
      return 0;
    };
  }

  private LongComparatorLambda createIntOrderingEvaluation(ArrayInterface sortingDataArray, boolean nullable,
      int orderSwitch) {
    // The cast must match the class allocateIntSortData returned for the same flag, or a
    // ClassCastException follows.
    if (nullable) {
      final NullableIntArray sortingDataArrayInt = (NullableIntArray) sortingDataArray;
      return createNullableIntOrderingEvaluation(sortingDataArrayInt, orderSwitch);
    } else {
      final IntArray sortingDataArrayInt = (IntArray) sortingDataArray;
      return createIntOrderingEvaluation(sortingDataArrayInt, orderSwitch);
    }
  }

  private LongComparatorLambda createIntOrderingEvaluation(IntArray array, int orderSwitch) {
    // orderSwitch -1 reverses the order. For values 3 and 7, Integer.compare gives -1, times -1
    // gives 1, so 7 sorts first.
    return (index1, index2) -> orderSwitch * Integer.compare(array.get(index1), array.get(index2));
  }

  private LongComparatorLambda createNullableIntOrderingEvaluation(NullableIntArray array, int orderSwitch) {
    return (index1, index2) -> {
      // If either value is null, compareWithSomeNull decides before the sign is applied: two nulls
      // are equal, and a null sorts after a value. So nulls come last ascending and first
      // descending.
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      } else {
        // Both slots hold values, so the primitive comparison applies.
        return orderSwitch * Integer.compare(array.get(index1), array.get(index2));
      }
    };
  }

  private LongComparatorLambda createLongOrderingEvaluation(ArrayInterface sortingDataArray, boolean nullable,
      int orderSwitch) {
    if (nullable) {
      final NullableLongArray sortingDataArrayLong = (NullableLongArray) sortingDataArray;
      return createNullableLongOrderingEvaluation(sortingDataArrayLong, orderSwitch);
    } else {
      final LongArray sortingDataArrayLong = (LongArray) sortingDataArray;
      return createLongOrderingEvaluation(sortingDataArrayLong, orderSwitch);
    }
  }

  private LongComparatorLambda createLongOrderingEvaluation(LongArray array, int orderSwitch) {
    // Long.compare instead of subtraction, so extreme values such as Long.MIN_VALUE and
    // Long.MAX_VALUE still order correctly.
    return (index1, index2) -> orderSwitch * Long.compare(array.get(index1), array.get(index2));
  }

  private LongComparatorLambda createNullableLongOrderingEvaluation(NullableLongArray array, int orderSwitch) {
    return (index1, index2) -> {
      // Same null rule as the int lambda. For example, a null and 5 ascending give 1 times 1, so
      // the null goes after 5.
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      } else {
        return orderSwitch * Long.compare(array.get(index1), array.get(index2));
      }
    };
  }

  private LongComparatorLambda createFloatOrderingEvaluation(ArrayInterface sortingDataArray, boolean nullable,
      int orderSwitch) {
    if (nullable) {
      final NullableFloatArray sortingDataArrayFloat = (NullableFloatArray) sortingDataArray;
      return createNullableFloatOrderingEvaluation(sortingDataArrayFloat, orderSwitch);
    } else {
      final FloatArray sortingDataArrayFloat = (FloatArray) sortingDataArray;
      return createFloatOrderingEvaluation(sortingDataArrayFloat, orderSwitch);
    }
  }

  private LongComparatorLambda createFloatOrderingEvaluation(FloatArray array, int orderSwitch) {
    // Float.compare is a total order: NaN sorts after every other value and -0.0 before 0.0,
    // unlike the < operator.
    return (index1, index2) -> orderSwitch * Float.compare(array.get(index1), array.get(index2));
  }

  private LongComparatorLambda createNullableFloatOrderingEvaluation(NullableFloatArray array, int orderSwitch) {
    return (index1, index2) -> {
      // Nulls are handled before Float.compare, which cannot see them.
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      } else {
        return orderSwitch * Float.compare(array.get(index1), array.get(index2));
      }
    };
  }

  private LongComparatorLambda createDoubleOrderingEvaluation(ArrayInterface sortingDataArray, boolean nullable,
      int orderSwitch) {
    if (nullable) {
      final NullableDoubleArray sortingDataArrayDouble = (NullableDoubleArray) sortingDataArray;
      return createNullableDoubleOrderingEvaluation(sortingDataArrayDouble, orderSwitch);
    } else {
      final DoubleArray sortingDataArrayDouble = (DoubleArray) sortingDataArray;
      return createDoubleOrderingEvaluation(sortingDataArrayDouble, orderSwitch);
    }
  }

  private LongComparatorLambda createDoubleOrderingEvaluation(DoubleArray array, int orderSwitch) {
    // Double.compare places NaN last and -0.0 before 0.0, the same as the float lambda.
    return (index1, index2) -> orderSwitch * Double.compare(array.get(index1), array.get(index2));
  }

  private LongComparatorLambda createNullableDoubleOrderingEvaluation(NullableDoubleArray array, int orderSwitch) {
    return (index1, index2) -> {
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      } else {
        return orderSwitch * Double.compare(array.get(index1), array.get(index2));
      }
    };
  }

  private LongComparatorLambda createBooleanOrderingEvaluation(ArrayInterface sortingDataArray, boolean nullable,
      int orderSwitch) {
    if (nullable) {
      final NullableBooleanArray sortingDataArrayBoolean = (NullableBooleanArray) sortingDataArray;
      return createNullableBooleanOrderingEvaluation(sortingDataArrayBoolean, orderSwitch);
    } else {
      final BooleanArray sortingDataArrayBoolean = (BooleanArray) sortingDataArray;
      return createBooleanOrderingEvaluation(sortingDataArrayBoolean, orderSwitch);
    }
  }

  private LongComparatorLambda createBooleanOrderingEvaluation(BooleanArray array, int orderSwitch) {
    // Boolean.compare orders false before true, so descending puts true first.
    return (index1, index2) -> orderSwitch * Boolean.compare(array.get(index1), array.get(index2));
  }

  private LongComparatorLambda createNullableBooleanOrderingEvaluation(NullableBooleanArray array, int orderSwitch) {
    return (index1, index2) -> {
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      } else {
        return orderSwitch * Boolean.compare(array.get(index1), array.get(index2));
      }
    };
  }

  private LongComparatorLambda createStringOrderingEvaluation(ArrayInterface dataArray, boolean nullable,
      int orderSwitch) {
    // Unchecked cast: the STRING path stores Strings in a JavaGenericArray.
    final GenericArray<String> dataArrayString = (GenericArray<String>) dataArray;
    if (nullable) {
      // Nullable strings reuse the generic null-aware lambda with String.compareTo.
      return createNullableOrderingEvaluation(dataArrayString::get, String::compareTo, orderSwitch);
    }
    // Never-null path with no null check. String.compareTo orders by UTF-16 code units, so case
    // matters: "Z" sorts before "a".
    return (index1, index2) -> orderSwitch * dataArrayString.get(index1).compareTo(dataArrayString.get(index2));
  }

  /**
   * Single-table variant: every vertex id is resolved in the one table given by tableId.
   */
  private LongComparatorLambda createNodeOrderingEvaluation(int tableId,
      ArrayInterface vertexIdDataArray, boolean nullable, int orderSwitch) {
    if (nullable) {
      final NullableIntArray sortingDataArrayNode = (NullableIntArray) vertexIdDataArray;
      return createNullableNodeOrderingEvaluation(tableId, sortingDataArrayNode, orderSwitch);
    }
    final IntArray sortingDataArrayNode = (IntArray) vertexIdDataArray;
    return createNodeOrderingEvaluation(tableId, sortingDataArrayNode, orderSwitch);
  }

  private LongComparatorLambda createNodeOrderingEvaluation(int tableId, IntArray vertexIdArray, int orderSwitch) {
    // Both ids are mapped to keys of the same table before comparing.
    return (index1, index2) -> orderSwitch * compareGlobalizedNodesInternal(tableId,
      vertexIdArray.get(index1), vertexIdArray.get(index2), subGraphMatchContext);
  }

  private LongComparatorLambda createNullableNodeOrderingEvaluation(int tableId, NullableIntArray vertexIdArray,
      int orderSwitch) {
    return (index1, index2) -> {
      // Same nulls-last rule as the numeric lambdas, applied before key lookup.
      if (vertexIdArray.isNull(index1) || vertexIdArray.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(vertexIdArray.getNullable(index1),
          vertexIdArray.getNullable(index2));
      }
      return orderSwitch * compareGlobalizedNodesInternal(tableId, vertexIdArray.get(index1),
          vertexIdArray.get(index2), subGraphMatchContext);
    };
  }

  /**
   * Two arrays per key, holding table id and vertex id at the same offset.
   */
  private LongComparatorLambda createGlobalizedNodeOrderingEvaluation(
      ArrayInterface vertexIdDataArray, IntArray tableIdArray, boolean nullable, int orderSwitch) {
    if (nullable) {
      final NullableIntArray sortingDataArrayNode = (NullableIntArray) vertexIdDataArray;
      // Only the vertex-id array is checked for null. Table ids are read as plain ints.
      return createGlobalizedNullableNodeOrderingEvaluation(sortingDataArrayNode, tableIdArray, orderSwitch);
    }
    final IntArray sortingDataArrayNode = (IntArray) vertexIdDataArray;
    return createGlobalizedNodeOrderingEvaluation(sortingDataArrayNode, tableIdArray, orderSwitch);
  }

  private LongComparatorLambda createGlobalizedNodeOrderingEvaluation(IntArray vertexIdArray,
      IntArray tableIdArray, int orderSwitch) {
    // (table 0, key 50) sorts before (table 1, key 2) ascending, because table ids decide first.
    return (index1, index2) -> orderSwitch * compareGlobalizedNodesInternal(tableIdArray.get(index1),
      vertexIdArray.get(index1), tableIdArray.get(index2), vertexIdArray.get(index2), subGraphMatchContext);
  }

  private LongComparatorLambda createGlobalizedNullableNodeOrderingEvaluation(NullableIntArray vertexIdArray,
      IntArray tableIdArray, int orderSwitch) {
    return (index1, index2) -> {
      // A null vertex id decides via compareWithSomeNull without any table lookup.
      if (vertexIdArray.isNull(index1) || vertexIdArray.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(vertexIdArray.getNullable(index1),
          vertexIdArray.getNullable(index2));
      }
      return orderSwitch * compareGlobalizedNodesInternal(tableIdArray.get(index1), vertexIdArray.get(index1),
          tableIdArray.get(index2), vertexIdArray.get(index2), subGraphMatchContext);
    };
  }

  /**
   * Single-table edge variant: every edge id is resolved in the edge table given by tableId.
   */
  private LongComparatorLambda createEdgeOrderingEvaluation(int tableId,
      ArrayInterface sortingDataArray, boolean nullable, int orderSwitch) {
    if (nullable) {
      final NullableLongArray sortingDataArrayEdge = (NullableLongArray) sortingDataArray;
      return createNullableEdgeOrderingEvaluation(tableId, sortingDataArrayEdge, orderSwitch);
    }
    final LongArray sortingDataArrayEdge = (LongArray) sortingDataArray;
    return createEdgeOrderingEvaluation(tableId, sortingDataArrayEdge, orderSwitch);
  }

  private LongComparatorLambda createEdgeOrderingEvaluation(int tableId, LongArray array, int orderSwitch) {
    // Edge ids are mapped to that table's long keys before comparing.
    return (index1, index2) -> orderSwitch * compareEdgesInternal(tableId, array.get(index1), array.get(index2),
      subGraphMatchContext);
  }

  private LongComparatorLambda createNullableEdgeOrderingEvaluation(int tableId, NullableLongArray array,
      int orderSwitch) {
    return (index1, index2) -> {
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      }
      // Both edge ids are present, so they are compared by key within the one table.
      return orderSwitch * compareEdgesInternal(tableId, array.get(index1), array.get(index2), subGraphMatchContext);
    };
  }

  private LongComparatorLambda createGlobalizedEdgeOrderingEvaluation(ArrayInterface sortingDataArray,
      IntArray tableIdArray, boolean nullable, int orderSwitch) {
    // The cast follows the same nullable flag that chose the allocation in
    // createAndComputeEdgeOrderingData.
    if (nullable) {
      final NullableLongArray sortingDataArrayEdge = (NullableLongArray) sortingDataArray;
      return createGlobalizedNullableEdgeOrderingEvaluation(sortingDataArrayEdge, tableIdArray, orderSwitch);
    }
    final LongArray sortingDataArrayEdge = (LongArray) sortingDataArray;
    return createGlobalizedEdgeOrderingEvaluation(sortingDataArrayEdge, tableIdArray, orderSwitch);
  }

  private LongComparatorLambda createGlobalizedEdgeOrderingEvaluation(LongArray array, IntArray tableIdArray,
      int orderSwitch) {
    // Edges order by table id, then by long key within the table.
    return (index1, index2) -> orderSwitch * compareGlobalizedEdgesInternal(tableIdArray.get(index1),
        array.get(index1), tableIdArray.get(index2), array.get(index2), subGraphMatchContext);
  }

  private LongComparatorLambda createGlobalizedNullableEdgeOrderingEvaluation(NullableLongArray array,
      IntArray tableIdArray, int orderSwitch) {
    return (index1, index2) -> {
      // Only the edge-id array is checked for null. Table ids are read as plain ints.
      if (array.isNull(index1) || array.isNull(index2)) {
        return orderSwitch * compareWithSomeNull(array.getNullable(index1), array.getNullable(index2));
      }
      return orderSwitch * compareGlobalizedEdgesInternal(tableIdArray.get(index1), array.get(index1),
          tableIdArray.get(index2), array.get(index2), subGraphMatchContext);
    };
  }

  private LongComparatorLambda createTimeWithTimezoneOrderingEvaluation(ArrayInterface sortData, boolean nullable,
      int orderSwitch) {
    // getOffsetTimeNullable returns null for null slots, so the generic helper can apply the
    // nulls-last rule.
    if (nullable) {
      final NullableMultiByteArray sortDataTimeWithTimezone = (NullableMultiByteArray) sortData;
      return createNullableOrderingEvaluation(index -> getOffsetTimeNullable(sortDataTimeWithTimezone, index),
          OffsetTime::compareTo, orderSwitch);
    }
    final MultiByteArray sortDataTimeWithTimezone = (MultiByteArray) sortData;
    // OffsetTime.compareTo compares the UTC instant first, then local time. So 09:00Z sorts before
    // 10:00+01:00 even though both denote the same instant.
    return (index1, index2) -> orderSwitch *
        getOffsetTime(sortDataTimeWithTimezone, index1).compareTo(getOffsetTime(sortDataTimeWithTimezone, index2));
  }

  private LongComparatorLambda createTimestampWithTimezoneOrderingEvaluation(ArrayInterface sortData, boolean nullable,
      int orderSwitch) {
    // getOffsetDateTimeNullable returns null for null slots, so the generic helper applies the
    // nulls-last rule.
    if (nullable) {
      final NullableMultiByteArray sortDataTimestampWithZone = (NullableMultiByteArray) sortData;
      return createNullableOrderingEvaluation(
          index -> getOffsetDateTimeNullable(sortDataTimestampWithZone, index),
          OffsetDateTime::compareTo, orderSwitch);
    }
    final MultiByteArray sortDataTimestampWithZone = (MultiByteArray) sortData;

    // OffsetDateTime.compareTo orders by instant first, then by local date-time. Equal instants
    // with different offsets are therefore not reported equal.
    return (index1, index2) -> orderSwitch *
        getOffsetDateTime(sortDataTimestampWithZone, index1)
            .compareTo(getOffsetDateTime(sortDataTimestampWithZone, index2));
  }

  /**
   * Generic null-aware lambda for object values: the getter maps an offset to a value or null, and
   * the comparator handles the non-null pair.
   */
  private <N extends Comparable> LongComparatorLambda createNullableOrderingEvaluation(
      Function<Long, N> getter, BiFunction<N, N, Integer> comparator, int orderSwitch) {
    return (index1, index2) -> {
      // Values are fetched once here for the null test.
      N n1 = getter.apply(index1);
      N n2 = getter.apply(index2);
      if (n1 == null || n2 == null) {
        // At least one value is null here, which is the precondition compareWithSomeNull relies
        // on.
        return orderSwitch * compareWithSomeNull(n1, n2);
      }
      // The final comparison fetches both values again through the getter.
      return orderSwitch * comparator.apply(getter.apply(index1), getter.apply(index2));
    };
  }

  /**
   * Edge ids are mapped to the table's long keys before comparing, so the order follows keys
   * rather than internal ids.
   */
  private int compareEdgesInternal(int tableId, long l1, long l2, SubgraphMatchContext context) {
    // Don't support properties of type EDGE
    assert l1 != -1 && l2 != -1 : "properties of EDGE type not supported";
    // tableId indexes the edge tables held by the match context.
    GmEdgeTable table = context.getEdgeTableFromIndex(tableId);
    return Long.compare(table.edgeId2LongKey(l1), table.edgeId2LongKey(l2));
  }

  private int compareGlobalizedEdgesInternal(int tableId1, long l1, int tableId2, long l2, SubgraphMatchContext context) {
    // Like the other -1 checks, this runs only when the JVM has assertions enabled.
    assert l1 != -1 && l2 != -1 : "properties of EDGE type not supported";

    // Different tables: the table index alone decides, and no key lookup happens.
    if (tableId1 != tableId2) {
      return Integer.compare(tableId1, tableId2);
    }

    // Same table, so one table resolves both edge ids.
    GmEdgeTable table = context.getEdgeTableFromIndex(tableId1);

    return Long.compare(table.edgeId2LongKey(l1), table.edgeId2LongKey(l2));
  }

  /**
   * Single-table vertex comparison. Its key type dispatch matches the two-table version below.
   */
  private int compareGlobalizedNodesInternal(int tableId, int i1, int i2, SubgraphMatchContext context) {
    // Don't support properties of type NODE
    assert i1 != -1 && i2 != -1 : "properties of VERTEX type not supported";
    // tableId indexes the vertex tables held by the match context.
    GmVertexTable table = context.getVertexTableFromIndex(tableId);

    // The table's key type picks the comparison: numeric for INTEGER and LONG, lexicographic for
    // STRING. Any other key type throws UnsupportedOperationException while sorting.
    switch (table.getVertexKeyType()) {
      case INTEGER:
        return Integer.compare(table.vertexIdToIntKey(i1), table.vertexIdToIntKey(i2));
      case LONG:
        return Long.compare(table.vertexIdToLongKey(i1), table.vertexIdToLongKey(i2));
      case STRING:
        // The casts rely on a STRING-keyed table returning String keys.
        return ((String) table.vertexIdToKey(i1)).compareTo((String) table.vertexIdToKey(i2));
      default:
        throw new UnsupportedOperationException("Unsupported vertex key type: " + table.getVertexKeyType());
    }
  }

  private int compareGlobalizedNodesInternal(int tableId1, int i1, int tableId2, int i2,
      SubgraphMatchContext context) {
    // Don't support properties of type NODE
    assert i1 != -1 && i2 != -1 : "properties of VERTEX type not supported";

    // Different tables: the table index decides, so (table 2, "a") sorts after (table 1, "z")
    // ascending.
    if (tableId1 != tableId2) {
      return Integer.compare(tableId1, tableId2);
    }

    // Only reached when both vertices share a table, so one table resolves both ids.
    GmVertexTable table = context.getVertexTableFromIndex(tableId1);
    switch (table.getVertexKeyType()) {
      case INTEGER:
        return Integer.compare(table.vertexIdToIntKey(i1), table.vertexIdToIntKey(i2));
      case LONG:
        return Long.compare(table.vertexIdToLongKey(i1), table.vertexIdToLongKey(i2));
      case STRING:
        // The key strings are compared with String.compareTo, in UTF-16 code-unit order.
        return ((String) table.vertexIdToKey(i1)).compareTo((String) table.vertexIdToKey(i2));
      default:
        throw new UnsupportedOperationException("Unsupported vertex key type: " + table.getVertexKeyType());
    }
  }

  /**
   * Returns the order before the sign is applied: 0 for two nulls, 1 when the first is null and
   * the second is not, and -1 when only the second is null.
   */
  private <N> int compareWithSomeNull(N number1, N number2) {
    // Callers invoke this only when at least one value is null. If neither were null it would
    // still return -1.
    if (number1 == null && number2 == null) {
      return 0;
    }
    // A null value is ordered after a non-null value.
    return number1 == null ? 1 : -1;
  }

  /**
   * Rebuilds an OffsetTime from one fixed-size entry.
   */
  private OffsetTime getOffsetTime(MultiByteArray array, long position) {
    // The time part is an int at byte 0 of the entry.
    int time = array.getInt(position, 0);
    // The zone part is an int at TIMEZONE_PART_OFFSET of the same entry.
    int offset = array.getInt(position, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET);
    return TemporalTypeUtils.parseTimeWithTimezone(time, offset);
  }

  private OffsetTime getOffsetTimeNullable(NullableMultiByteArray array, long position) {
    // A null slot yields null, which createNullableOrderingEvaluation treats with the nulls-last
    // rule.
    if (array.isNull(position)) {
      return null;
    }
    int time = array.getInt(position, 0);
    int offset = array.getInt(position, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET);
    return TemporalTypeUtils.parseTimeWithTimezone(time, offset);
  }

  private OffsetDateTime getOffsetDateTime(MultiByteArray array, long position) {
    // The timestamp part is a long at byte 0. The zone part is an int at TIMEZONE_PART_OFFSET.
    long timestamp = array.getLong(position, 0);
    int offset = array.getInt(position,
        TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET);
    return TemporalTypeUtils.parseTimestampWithTimezone(timestamp, offset);
  }

  private OffsetDateTime getOffsetDateTimeNullable(NullableMultiByteArray array, long position) {
    // A null slot yields null so the generic helper can place it.
    if (array.isNull(position)) {
      return null;
    }
    long timestamp = array.getLong(position, 0);
    int offset = array.getInt(position, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET);
    return TemporalTypeUtils.parseTimestampWithTimezone(timestamp, offset);
  }

  /**
   * Turns a key's direction and the global reverse flag into the sign factor applied by its
   * lambda.
   */
  private int getOrderSwitch(OrderByInfo orderByInfo) {
    // ASC without reverse gives 1, ASC with reverse -1, DESC without reverse -1, and DESC with
    // reverse 1.
    switch (orderByInfo.getOrder()) {
      case ASCENDING:
        return useReverseOrder ? -1 : 1;
      case DESCENDING:
        return useReverseOrder ? 1 : -1;
      default:
        // Any other order value throws, with no message.
        throw new IllegalArgumentException();
    }
  }
}
