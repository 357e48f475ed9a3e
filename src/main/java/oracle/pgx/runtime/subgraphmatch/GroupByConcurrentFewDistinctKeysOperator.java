/*
 * Groups the rows of the incoming solution blocks by key and computes the aggregations of each
 * group, keeping one map per thread. For each in block, a parallel loop lets every thread fill its
 * own key-to-aggregations map. At thread end, the thread adds that map's lists into the groups map
 * shared by all in blocks with the same out signature. After all dispatch calls have returned,
 * each non-empty groups map becomes an out block with one row per group, written from the merged
 * thread results. The out set then replaces the in solutions and goes to the parent consume.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationHelpers;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.groupby.GroupByGlobalMapOfLocalAggregations;
import oracle.pgx.runtime.subgraphmatch.groupby.GroupKeyInfo;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Group by for few groups: each thread aggregates its rows in a map of its own, and the thread-local
 * aggregations of each group are merged at the end.
 */
public class GroupByConcurrentFewDistinctKeysOperator extends GroupByOperator {

  public GroupByConcurrentFewDistinctKeysOperator(SubgraphMatchContext ctx, List<GroupKeyInfo> unpreparedGroupKeyInfoList,
      List<AggregationInfo> unpreparedAggregationInfoList, List<GroupKeyInfo> globalizedGroupKeyInfoList,
      List<AggregationInfo> globalizedAggregationInfoList, Operator child) {
    super(ctx, unpreparedGroupKeyInfoList, unpreparedAggregationInfoList, globalizedGroupKeyInfoList,
        globalizedAggregationInfoList, child);
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    prepareSolutions(partialSolutions);
    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    Collection<SolutionBlock> inSolutionBlocks = getGroupByInSolutionBlocks(inSolutionSet);

    // the groups of each out block: vertex and edge keys are ids local to the tables of their block
    Map<SolutionBlockSignature, GroupByGlobalMapOfLocalAggregations> groupsPerOutBlock = new LinkedHashMap<>();
    SolutionBlockSignature firstOutSignature = null;
    for (SolutionBlock inSolutionBlock : inSolutionBlocks) {
      // The out signature is made of the tables of the grouping keys' vertices and edges in this
      // block. In blocks with equal signatures share one groups map, so their rows can land in the
      // same group.
      SolutionBlockSignature outSignature = new SolutionBlockSignature(
          GroupKeyInfo.getVertexTables(inSolutionBlock, globalizedGroupKeyInfoList),
          GroupKeyInfo.getEdgeTables(inSolutionBlock, globalizedGroupKeyInfoList));
      // Kept for the empty result case below; it stays null when there are no in blocks.
      if (firstOutSignature == null) {
        firstOutSignature = outSignature;
      }
      GroupByGlobalMapOfLocalAggregations groups =
          groupsPerOutBlock.computeIfAbsent(outSignature, s -> new GroupByGlobalMapOfLocalAggregations());
      List<GroupKeyInfo> groupKeyInfos = getPreparedGroupByKeyInfoList(inSolutionBlock);
      List<AggregationInfo> aggregationInfos = getPreparedAggregationInfoList(inSolutionBlock);

      dispatch(new ForEachLongWithStateForSubgraphMatch<GroupBySolutionBlock>(inSolutionBlock.getSolutionCount(),
          subMatchCtx) {
        @Override
        protected GroupBySolutionBlock threadInitInternal() {
          return GroupBySolutionBlock.allocateGroupBySolutionBlock();
        }

        @Override
        protected void doSegmentInternal(long from, long to, GroupBySolutionBlock threadState) {
          EvaluationContextOverSolutionBlock evalCtx =
              new EvaluationContextOverSolutionBlock(subMatchCtx, inSolutionBlock);
          for (long pos = from; pos < to; pos++) {
            // Aggregation i of a key is fed by aggregation info i, so the list built by
            // createAggregationsForKey must follow the order of aggregationInfos. The first row
            // seen with a key creates that key's aggregations.
            List<Object> key = GroupKeyInfo.buildKey(evalCtx, pos, groupKeyInfos);
            List<Aggregation> aggregations = threadState.getKeysAggregationsMap()
                .computeIfAbsent(key, k -> Aggregation.createAggregationsForKey(aggregationInfos));
            for (int i = 0; i < aggregationInfos.size(); i++) {
              AggregationHelpers.readValueIntoAggregation(pos, aggregationInfos.get(i), aggregations.get(i), evalCtx);
            }
          }
        }

        @Override
        protected void threadEndInternal(GroupBySolutionBlock threadState) {
          // Several threads can end at once and add lists for the same key, hence the synchronized
          // list. If three threads all saw key [5], that key ends with three aggregation lists to
          // merge.
          for (Map.Entry<List<Object>, List<Aggregation>> entry : threadState.getKeysAggregationsMap().entrySet()) {
            groups.computeIfAbsent(entry.getKey(), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(entry.getValue());
          }
        }
      });
    }

    SolutionSet outSolutionSet = partialSolutions.createOutSolutionsSet();
    boolean anyGroup = false;
    for (Map.Entry<SolutionBlockSignature, GroupByGlobalMapOfLocalAggregations> entry : groupsPerOutBlock.entrySet()) {
      GroupByGlobalMapOfLocalAggregations groups = entry.getValue();
      if (groups.isEmpty()) {
        continue;
      }
      anyGroup = true;
      SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(entry.getKey());
      // One row per group; index runs from 0 to the group count minus one.
      outSolutionBlock.resize(groups.size());
      long index = 0;
      for (Map.Entry<List<Object>, List<List<Aggregation>>> group : groups.entrySet()) {
        // The merge combines every thread's list for the group, and the row is then written from
        // the first list.
        Aggregation.mergeThreadLocalAggregations(group.getValue(), globalizedAggregationInfoList);
        writeKeys(group.getKey(), outSolutionBlock, index);
        writeAggregations(group.getValue().get(0), outSolutionBlock, index);
        index++;
      }
    }
    // No in block produced any group, so handleEmptyResultCase writes into the block of the first
    // out signature. That block is dropped again if it stays empty.
    if (!anyGroup) {
      SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(firstOutSignature);
      handleEmptyResultCase(outSolutionBlock);
      outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
    }
    partialSolutions.overrideInSolutions(outSolutionSet);
    super.consume(partialSolutions);
  }
}
