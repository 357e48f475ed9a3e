package oracle.pgx.runtime.subgraphmatch;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationHelpers;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.groupby.GroupKeyInfo;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Base class of aggregation operators. This class handles the
 * part of preparing aggregation expressions.
 *
 */
public abstract class GroupByOperator extends Operator {
  /**
   * Threshold in terms of data size on whether to apply fast path when simple aggregations is
   * being applied.
   */
  public static final double SMALL_CARDINALITY_THRESHOLD = 1e3;

  /**
   * Special key which is used for the case where no group key exists
   */
  static final List<Object> EMPTY_KEY = new ArrayList<>();

  protected final Operator child;

  /**
   * A list of GroupKeyInfo objects (in the order the evaluation) represents the unprepared filter nodes specified by
   * the group keys in the query.
   */
  protected final List<GroupKeyInfo> unpreparedGroupKeyInfoList;

  /**
   * A list of AggregationInfo objects (in the order the evaluation) represents the unprepared filter nodes specified by
   * the aggregations expressions in the query.
   */
  protected final List<AggregationInfo> unpreparedAggregationInfoList;

  /**
   * The globalized lists fix the out layout. Slot counts are taken from them, and
   * writeKeys/writeAggregations index them by position, so their order must match the key list and
   * the aggregation list.
   */
  protected final List<GroupKeyInfo> globalizedGroupKeyInfoList;
  protected final List<AggregationInfo> globalizedAggregationInfoList;

  /**
   * True only when there are no group keys but at least one aggregation. Only then does an empty
   * input still produce one row, for example COUNT giving 0.
   */
  private final boolean shouldDisplayEmptyAggregation;


  GroupByOperator(SubgraphMatchContext ctx, List<GroupKeyInfo> unpreparedGroupKeyInfoList,
      List<AggregationInfo> unpreparedAggregationInfoList, List<GroupKeyInfo> globalizedGroupKeyInfoList,
      List<AggregationInfo> globalizedAggregationInfoList, Operator child) {
    super(ctx);
    // The child is mandatory. produce() and every subclass read from it without a null check.
    if (child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }
    this.child = child;

    this.unpreparedGroupKeyInfoList = unpreparedGroupKeyInfoList;
    this.unpreparedAggregationInfoList = unpreparedAggregationInfoList;
    this.globalizedGroupKeyInfoList = globalizedGroupKeyInfoList;
    this.globalizedAggregationInfoList = globalizedAggregationInfoList;
    this.shouldDisplayEmptyAggregation =
        globalizedGroupKeyInfoList.isEmpty() && !globalizedAggregationInfoList.isEmpty();
  }

  @Override
  public void produce() {
    // Only drives the child. Grouping happens when the child's results come back through consume.
    child.produce();
  }

  /**
   * Prepare the out solution set based on the group key values and aggregation types.
   *
   * @param partialSolutions the partial solutions whose out solutions are prepared
   */
  protected void prepareSolutions(PartialSolutions partialSolutions) {
    int outNumNodes = ExpEvalInfo.getNumVertices(globalizedGroupKeyInfoList);
    int outNumEdges = ExpEvalInfo.getNumEdges(globalizedGroupKeyInfoList);
    // Path solution not supported for now
    int outNumPaths = 0;

    // Aggregations never produce vertex or edge slots, so the out vertex and edge counts come from
    // the group keys alone.
    assert ExpEvalInfo.getNumVertices(globalizedAggregationInfoList) == 0;
    assert ExpEvalInfo.getNumEdges(globalizedAggregationInfoList) == 0;

    // Each out column count is key slots plus aggregation slots of that type. For example, one
    // LONG key plus a COUNT (written as a long) gives 2 long columns.
    int outNumLongs = ExpEvalInfo.getNumLongs(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumLongs(globalizedAggregationInfoList);
    int outNumDoubles = ExpEvalInfo.getNumDoubles(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumDoubles(globalizedAggregationInfoList);
    int outNumInts = ExpEvalInfo.getNumInts(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumInts(globalizedAggregationInfoList);
    int outNumStrings =
        ExpEvalInfo.getNumStrings(globalizedGroupKeyInfoList) + ExpEvalInfo.getNumStrings(
            globalizedAggregationInfoList);
    int outNumBooleans = ExpEvalInfo.getNumBooleans(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumBooleans(globalizedAggregationInfoList);
    int outNumFloats = ExpEvalInfo.getNumFloats(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumFloats(globalizedAggregationInfoList);
    int outNumLocalDates =
        ExpEvalInfo.getNumDates(globalizedGroupKeyInfoList) + ExpEvalInfo.getNumDates(
            globalizedAggregationInfoList);
    int outNumTimes =
        ExpEvalInfo.getNumTimes(globalizedGroupKeyInfoList) + ExpEvalInfo.getNumTimes(
            globalizedAggregationInfoList);
    int outNumTimestamps =
        ExpEvalInfo.getNumTimestamps(globalizedGroupKeyInfoList)
            + ExpEvalInfo.getNumTimestamps(globalizedAggregationInfoList);
    int outNumTimesWithTimezone =
        ExpEvalInfo.getNumTimesWithTimezone(globalizedGroupKeyInfoList)
            + ExpEvalInfo.getNumTimesWithTimezone(globalizedAggregationInfoList);
    int outNumTimestampsWithTimezone =
        ExpEvalInfo.getNumTimestampsWithTimezone(globalizedGroupKeyInfoList)
            + ExpEvalInfo.getNumTimestampsWithTimezone(globalizedAggregationInfoList);
    int outNumStringSets = ExpEvalInfo.getNumStringSets(globalizedGroupKeyInfoList)
        + ExpEvalInfo.getNumStringSets(globalizedAggregationInfoList);
    int outNumPoint2Ds = ExpEvalInfo.getNumPoint2Ds(globalizedGroupKeyInfoList)
            + ExpEvalInfo.getNumPoint2Ds(globalizedAggregationInfoList);

    // String sets are passed before the date and time counts here, unlike the local declaration
    // order. Keep this argument order when editing.
    partialSolutions.prepareSolutions(outNumNodes, outNumEdges, outNumPaths, outNumLongs,
        outNumDoubles, outNumInts, outNumStrings, outNumBooleans, outNumFloats, outNumStringSets,
        outNumLocalDates, outNumTimes, outNumTimestamps, outNumTimesWithTimezone,
        outNumTimestampsWithTimezone, outNumPoint2Ds);
  }

  /**
   * Returns the blocks which will be used for group by phase in terms of the in solutionSet. In most cases,
   * the in solution set will not be empty. However, in case the in solution set is empty, we will have
   * to call aggregation on an empty set to display the aggregation result.
   * (e.g. 'SELECT COUNT(n) from g MATCH (n) WHERE n.age > 1000')
   *
   * @param inSolutionSet the in solution set.
   * @return the in set blocks
   */
  protected Collection<SolutionBlock> getGroupByInSolutionBlocks(SolutionSet inSolutionSet) {
    Collection<SolutionBlock> inSolutionBlocks = inSolutionSet.getSolutionBlocks().values();
    // With no blocks, the per-block aggregation loop would never run and no row would be produced
    // for an ungrouped aggregation. One block with no rows is supplied instead.
    if (inSolutionBlocks.size() == 0) {
      /* We create a dummy block here so that aggregation runs on an empty set */
      int inNumNodes = inSolutionSet.getNodeSolutionSize();
      int inNumEdges = inSolutionSet.getEdgeSolutionSize();
      // we do not care the content, just make sure we somehow have a block associated
      // with an in solution set
      // (when no vertex or edge, the only thing we need is a dummy solution)
      List<GmVertexTable> dummyVertexTableList = new ArrayList<>(inNumNodes);
      // Only the signature's vertex and edge slot counts matter, since the block holds no rows.
      // Table index 0 is reused for every slot.
      for (int vertexTableIndex = 0; vertexTableIndex < inNumNodes; vertexTableIndex += 1) {
        // we arbitrarily take vertexTable 0
        dummyVertexTableList.add(subMatchCtx.getVertexTableFromIndex(0));
      }
      List<GmEdgeTable> dummyEdgeTableList = new ArrayList<>(inNumEdges);
      for (int edgeTableIndex = 0; edgeTableIndex < inNumEdges; edgeTableIndex += 1) {
        // we arbitrarily take edgeTable 0
        dummyEdgeTableList.add(subMatchCtx.getEdgeTableFromIndex(0));
      }

      SolutionBlockSignature dummySignature =
          new SolutionBlockSignature(dummyVertexTableList, dummyEdgeTableList);

      SolutionBlock dummyEmptyBlock = inSolutionSet.getOrCreateSolutionBlock(dummySignature);
      List<SolutionBlock> dummySolutionBlockList = new ArrayList<>();
      dummySolutionBlockList.add(dummyEmptyBlock);
      return dummySolutionBlockList;
    }

    return inSolutionBlocks;
  }

  /**
   * Prepares the aggregation info in terms of the in block. Currently this step is only used when we
   * have a filter expression for aggregation.
   *
   * @param inSolutionBlock in solution block
   *
   * @return the list of AggregationInfo which is the prepared aggregation info list
   */
  protected List<AggregationInfo> getPreparedAggregationInfoList(SolutionBlock inSolutionBlock) {
    List<AggregationInfo> preparedAggregationInfo =
        new ArrayList<>(unpreparedAggregationInfoList.size());
    for (int aggregationIndex = 0; aggregationIndex < unpreparedAggregationInfoList
        .size(); aggregationIndex += 1) {
      AggregationInfo aggregationInfo = unpreparedAggregationInfoList.get(aggregationIndex);
      FilterNode unpreparedFilterNode = aggregationInfo.getFilterNode();
      FilterNode preparedFilterNode = null;
      if (unpreparedFilterNode != null) {
        // A fresh context is bound to this block, so the prepared node is only valid for
        // inSolutionBlock. Prepare again for each block.
        PrepareContext prepareContext =
            new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock);
        preparedFilterNode = unpreparedFilterNode.prepare(prepareContext);
      }
      // Entries are added in the unprepared order, one per entry. A null filter stays null, which
      // keeps indexes aligned with the out slots.
      preparedAggregationInfo.add(
          new AggregationInfo(preparedFilterNode, aggregationInfo.getOutSlot(),
              aggregationInfo.getFunction(), aggregationInfo.isDistinct()));
    }
    return preparedAggregationInfo;
  }

  /**
   * Prepares the group key info in terms of the input block. Currently this step is only used when we
   * have a filter expression for group key.
   *
   * @param inSolutionBlock in solution block
   *
   * @return the list of GroupKeyInfo which is the prepared key info list
   */
  protected List<GroupKeyInfo> getPreparedGroupByKeyInfoList(SolutionBlock inSolutionBlock) {
    List<GroupKeyInfo> preparedGroupKeyInfo =
        new ArrayList<>(unpreparedGroupKeyInfoList.size());
    for (int keyIndex = 0; keyIndex < unpreparedGroupKeyInfoList.size(); keyIndex += 1) {
      GroupKeyInfo keyInfo = unpreparedGroupKeyInfoList.get(keyIndex);
      FilterNode unpreparedFilterNode = keyInfo.getFilterNode();
      FilterNode preparedFilterNode = null;
      if (unpreparedFilterNode != null) {
        PrepareContext prepareContext =
            new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock);
        // As with aggregations, the result is bound to this block and the list keeps the
        // unprepared order and size.
        preparedFilterNode = unpreparedFilterNode.prepare(prepareContext);
      }
      preparedGroupKeyInfo.add(
          new GroupKeyInfo(preparedFilterNode, keyInfo.getInSlot(), keyInfo.getOutSlot(),
              keyInfo.isVertexOrEdgeRef()));
    }
    return preparedGroupKeyInfo;
  }

  /**
   * Writes the group key to the out solution block depending the key value type.
   *
   * @param groupKeyInfo     the group key associated with the value to be set
   * @param outSolutionBlock the out solution block
   * @param outSolutionPos   the position of solution to be set
   * @param groupKeyValue    the group key value to be set
   */
  protected void writeAggregationKey(GroupKeyInfo groupKeyInfo, SolutionBlock outSolutionBlock,
      long outSolutionPos, Object groupKeyValue) {
    ValueType valueType = groupKeyInfo.getSolutionType();
    // A key without a solution type has no out column and writes nothing.
    if (valueType == null) {
      return;
    }
    switch (valueType) {
      case VERTEX:
        // The value's runtime type must match the solution type, otherwise the cast throws
        // ClassCastException. Vertices, LOCAL_DATE and TIME are Integer. Edges and TIMESTAMP are
        // Long.
        Integer internalId = (Integer) groupKeyValue;
        outSolutionBlock.setNodeSolution(outSolutionPos, groupKeyInfo.getOutSlot(), internalId);
        break;
      case EDGE:
        Long internalId2 = (Long) groupKeyValue;
        outSolutionBlock.setEdgeSolution(outSolutionPos, groupKeyInfo.getOutSlot(), internalId2);
        break;
      case LONG:
        outSolutionBlock.setLongSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Long) groupKeyValue);
        break;
      case DOUBLE:
        outSolutionBlock.setDoubleSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Double) groupKeyValue);
        break;
      case INTEGER:
        outSolutionBlock.setIntSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Integer) groupKeyValue);
        break;
      case STRING:
        outSolutionBlock.setStringSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (String) groupKeyValue);
        break;
      case BOOLEAN:
        outSolutionBlock.setBooleanSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Boolean) groupKeyValue);
        break;
      case FLOAT:
        outSolutionBlock.setFloatSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Float) groupKeyValue);
        break;
      case RO_STRING_SET:
        // Unchecked cast: the element type is not verified at runtime.
        outSolutionBlock.setStringSetSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Set<String>) groupKeyValue);
        break;
      case LOCAL_DATE:
        outSolutionBlock.setDateSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Integer) groupKeyValue);
        break;
      case TIME:
        outSolutionBlock.setTimeSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Integer) groupKeyValue);
        break;
      case TIMESTAMP:
        outSolutionBlock.setTimestampSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Long) groupKeyValue);
        break;
      case TIME_WITH_TIMEZONE:
        outSolutionBlock.setTimeWithTimezoneSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (OffsetTime) groupKeyValue);
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        outSolutionBlock.setTimestampWithTimezoneSolution(outSolutionPos, groupKeyInfo.getOutSlot(),
            (OffsetDateTime) groupKeyValue);
        break;
      case POINT2D:
        outSolutionBlock.setPoint2DSolutions(outSolutionPos, groupKeyInfo.getOutSlot(),
            (Point2D) groupKeyValue);
        break;
      default:
        throw new UnsupportedOperationException(ErrorMessages
            .getMessage("UNSUPPORTED_PROPERTY_TYPE", groupKeyInfo.getSolutionType()));
    }
  }


  /**
   * Method that handles special case when the aggregation is being done on an empty solution.
   * In this case we simply have to display the empty value: (e.g. if we have a count aggregation
   * in the query, we display 0).
   *
   * @param outSolutionBlock the out solution block to save the empty result.
   */
  protected void handleEmptyResultCase(SolutionBlock outSolutionBlock) {
    /*
     * Note that we set on the index 0 which maps to the single group
     */
    if (!shouldDisplayEmptyAggregation) {
      // Grouped queries, and queries without aggregations, produce no row for empty input.
      return;
    }
    /* Since shouldDisplayEmptyAggregation is true, globalizedAggregationInfoList size is at least 1 */
    if (globalizedAggregationInfoList.size() > 0) {
      // Exactly one row is created, at position 0, holding the single implicit group.
      outSolutionBlock.resize(1);
    }
    for (int i = 0; i < globalizedAggregationInfoList.size(); i++) {
      addEmptyAggregationRow(globalizedAggregationInfoList.get(i), outSolutionBlock);
    }
  }

  /**
   * Writes an empty aggregation value ({@code 0} for {@code count}, {@code NaN} for {@code avg} and
   * the initial aggregation value for {@code sum}, {@code min} and {@code max}) for the given
   * aggregation info to the given block.
   * @param aggregationInfo the aggregation info about the value that should be written
   * @param solutionBlock the block where to write the result to
   */
  private void addEmptyAggregationRow(AggregationInfo aggregationInfo, SolutionBlock
      solutionBlock) {
    // Aggregations without a solution type have no out column.
    if (aggregationInfo.getSolutionType() == null) {
      return;
    }
    AggregationFunction aggregationFunction = aggregationInfo.getFunction();
    switch (aggregationFunction) {
      case COUNT:
      case COUNT_STAR:
        solutionBlock.setLongSolution(0, aggregationInfo.getOutSlot(), 0L);
        break;
      case AVG:
        // The average of zero values is undefined (0/0), so NaN is written rather than 0.
        solutionBlock.setDoubleSolution(0, aggregationInfo.getOutSlot(), Double.NaN);
        break;
      case SUM:
      case MIN:
      case MAX:
        // A fresh aggregation that has seen no input is written as is, so its initial value is the
        // result.
        Aggregation aggregation = Aggregation.get(aggregationInfo);
        AggregationHelpers.writeAggregationValue(solutionBlock, 0, aggregationInfo, aggregation);
        break;
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", aggregationFunction));
    }
  }

  /**
   * Writes the group keys to the out solution set.
   *
   * @param key    the key value
   * @param outSolutionBlock the out solution block
   * @param index  the position of solution to be set
   */
  protected void writeKeys(List<Object> key, SolutionBlock outSolutionBlock, long index) {
    // With no group keys (the empty key) nothing is written. Otherwise the key must have at least
    // as many entries as the key list, in the same order.
    if (globalizedGroupKeyInfoList.size() > 0) {
      for (int groupKeyIdx = 0; groupKeyIdx < globalizedGroupKeyInfoList.size();
          groupKeyIdx++) {
        Object groupKeyValue = key.get(groupKeyIdx);
        GroupKeyInfo groupKeyInfo = globalizedGroupKeyInfoList.get(groupKeyIdx);
        writeAggregationKey(groupKeyInfo, outSolutionBlock, index, groupKeyValue);
      }
    }
  }

  /**
   * Writes aggregation results to the out solution set.
   *
   * @param aggregations    aggregation containers
   * @param outSolutionBlock the out solution block
   * @param index  the position of solution to be set
   */
  protected void writeAggregations(List<Aggregation> aggregations, SolutionBlock outSolutionBlock,
      long index) {
    // Aggregations are matched to the info list by position. The aggregations list must not be
    // longer than globalizedAggregationInfoList.
    for (int j = 0; j < aggregations.size(); j += 1) {
      AggregationHelpers.writeAggregationValue(outSolutionBlock, index,
          globalizedAggregationInfoList.get(j), aggregations.get(j));
    }
  }
}
