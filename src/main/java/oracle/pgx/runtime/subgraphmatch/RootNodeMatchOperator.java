/*
 * Produces the first partial solutions of a subgraph match from the graph's vertex tables, without
 * reading any input. Only when allDifferent is true, each vertex table whose matcher and prepared
 * filter can still match gets a parallel loop: it either walks the label index hits for the
 * matcher's value or scans every vertex and applies the matcher. Each worker thread allocates its
 * own output solution set and block, counts matching vertices, records their ids if storeNode is
 * set, and drops its block if it stayed empty. After the loops run, thread-local results are
 * merged and passed downstream.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.GmPropertyIndex;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

public final class RootNodeMatchOperator extends Operator {
  /**
   * Keyed by vertex table; a table with no entry gives a null matcher, which lets every vertex of
   * that table pass the matcher check.
   */
  private final Map<GmVertexTable, NodeMatcher> matcherMap;
  private final FilterNode unpreparedFilterNode;
  private final boolean storeNode;
  /**
   * When false, no loops are built, so the merged partial solutions passed downstream hold no
   * produced rows.
   */
  private final boolean allDifferent;

  public RootNodeMatchOperator(SubgraphMatchContext ctx,
      Map<GmVertexTable, NodeMatcher> matcherMap,
      FilterNode unpreparedFilterNode,
      boolean storeNode,
      boolean allDifferent) {
    super(ctx);
    this.matcherMap = matcherMap;
    this.unpreparedFilterNode = unpreparedFilterNode;
    this.storeNode = storeNode;
    this.allDifferent = allDifferent;
  }

  @Override
  public void produce() {
    PartialSolutions partialSolutions = new PartialSolutions(subMatchCtx);
    // Registered in the shared context list before any thread writes to it, so the solutions are
    // tracked together with those of the other operators.
    subMatchCtx.getPartialSolutionsList().add(partialSolutions);

    // With storeNode true each solution holds one vertex slot and no edge slots; with false it
    // holds none and only counts matches.
    int nodeSolutionSize = storeNode ? 1 : 0;
    int edgeSolutionSize = 0;

    partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);
    if (allDifferent) {
      List<ThreadPool.ForEachLongWithState<?>> allForEachLoops = new ArrayList<>();
      for (GmVertexTable vertexTable : subMatchCtx.getVertexTables().values()) {
        addProcessingLoopIfVerticesCouldMatch(partialSolutions, allForEachLoops, vertexTable);
      }

      // All tables' loops are collected first and dispatched in one call, rather than one dispatch
      // per table.
      dispatchAllForEachLongLoops(allForEachLoops);
    }

    // Merges the per-thread output sets allocated in threadInitInternal; it must run before the
    // solutions are handed on.
    OperatorHelpers.mergePartialSolution(partialSolutions);

    super.consume(partialSolutions);
  }

  private void addProcessingLoopIfVerticesCouldMatch(PartialSolutions partialSolutions,
      List<ThreadPool.ForEachLongWithState<?>> allForEachLoops,
      GmVertexTable vertexTable) {
    ThreadPool.ForEachLongWithState<?> forEachLoop;

    // May be null when the table has no matcher entry.
    NodeMatcher matcher = matcherMap.get(vertexTable);
    if (neverMatches(matcher)) {
      return;
    }

    PrepareContextOverNodes prepareContext =
        new PrepareContextOverNodes(subMatchCtx, vertexTable);

    // The filter is prepared again for each table because the prepare context is bound to that
    // vertex table.
    FilterNode filterNode =
        OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
    if (OperatorHelpers.neverMatches(filterNode)) {
      // filter will never match, we can stop here
      return;
    }

    GmLabelIndex labelIndex = subMatchCtx.getVertexLabelIndex(vertexTable);
    // The label index is used only if it exists, a matcher exists, and the matcher tests the very
    // property object the index covers; otherwise every vertex is scanned.
    if (labelIndex == null || matcher == null || labelIndex.getProperty() != matcher.getProperty()) {
      forEachLoop = getProducerWithoutIndex(partialSolutions, vertexTable, matcher, filterNode);
    } else {
      forEachLoop = getProducerWithIndex(partialSolutions, vertexTable, matcher, filterNode, labelIndex);
    }

    // A null loop means the label index had no entry for the value, so the table adds nothing.
    if (forEachLoop != null) {
      allForEachLoops.add(forEachLoop);
    }
  }

  /**
   * One instance per worker thread, so output blocks and the evaluation context are filled without
   * sharing between threads.
   */
  private static final class RootNodeMatchThreadState {
    final SolutionSet localOutSolutionSet;
    final SolutionBlock localOutSolutionBlock;
    final EvaluationContextOverNodes evaluationCtx;

    RootNodeMatchThreadState(SolutionSet localOutSolutionSet, SolutionBlock localOutSolutionBlock,
        EvaluationContextOverNodes evaluationCtx) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.localOutSolutionBlock = localOutSolutionBlock;
      this.evaluationCtx = evaluationCtx;
    }
  }

  private ThreadPool.ForEachLongWithState<?> getProducerWithIndex(PartialSolutions partialSolutions,
      GmVertexTable vertexTable, NodeMatcher matcher,
      FilterNode filterNode, GmPropertyIndex<String> labelIndex) {
    List<GmVertexTable> newBlockVertexTables = OperatorHelpers.getExpandedVertexTableSignatureList(
        Collections.emptyList(), vertexTable, storeNode);
    List<GmEdgeTable> newBlockEdgeTables = Collections.emptyList();
    SolutionBlockSignature newSignature =
        new SolutionBlockSignature(newBlockVertexTables, newBlockEdgeTables);

    // The matcher value is cast to String, as the label index is searched by string keys.
    BigLongList nodes = labelIndex.search((String) matcher.getValue());
    // No entry for the label means no vertex of this table can match, so no loop is created.
    if (nodes == null) {
      return null;
    }

    // The loop ranges over positions in the hit list (0 to size minus 1), not over vertex ids.
    return new ForEachLongWithStateForSubgraphMatch<RootNodeMatchThreadState>(nodes.size(), subMatchCtx) {
      @Override
      public RootNodeMatchThreadState threadInitInternal() {
        // lazily initialize output partial solutions only when processing of the segments start
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        SolutionBlock threadLocalSolutionBlock = threadLocalSolutionSet.getOrCreateSolutionBlock(newSignature);
        EvaluationContextOverNodes threadLocalEvalCtxOverNodes =
            new EvaluationContextOverNodes(subMatchCtx, vertexTable);

        return new RootNodeMatchThreadState(threadLocalSolutionSet, threadLocalSolutionBlock,
            threadLocalEvalCtxOverNodes);
      }

      @Override
      public void doSegmentInternal(long from, long to, RootNodeMatchThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        EvaluationContextOverNodes evaluationCtx = threadState.evaluationCtx;

        for (long i = from; i < to; i++) {
          // Each hit list entry is a vertex id stored as a long and narrowed to int for the
          // node-level calls.
          int nodeId = (int) nodes.get(i);
          if (evaluateFilter(filterNode, evaluationCtx, nodeId)) {
            // The count grows even when storeNode is false, so patterns that do not keep the
            // vertex still report the right number of solutions.
            localOutSolutionBlock.increaseSolutionCount();
            if (storeNode) {
              localOutSolutionBlock.addNode(nodeId);
            }
          }
        }
      }

      // Runs once per thread after its segments; a thread whose vertices all failed the filter
      // leaves no empty block behind.
      @Override
      public void threadEndInternal(RootNodeMatchThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;

        // remove solution block if empty
        localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
      }
    };
  }

  private ThreadPool.ForEachLongWithState<?> getProducerWithoutIndex(PartialSolutions partialSolutions,
      GmVertexTable vertexTable, NodeMatcher matcher,
      FilterNode filterNode) {
    List<GmVertexTable> vertexTables = new ArrayList<>();
    if (storeNode) {
      vertexTables.add(vertexTable);
    }
    List<GmEdgeTable> edgeTables = new ArrayList<>();

    SolutionBlockSignature signature = new SolutionBlockSignature(vertexTables, edgeTables);

    // Here the loop index is the vertex id itself; a table with 5 vertices is scanned over ids 0
    // to 4.
    int numNodes = vertexTable.numVertices();

    return new ForEachLongWithStateForSubgraphMatch<RootNodeMatchThreadState>(numNodes, subMatchCtx) {
      @Override
      public RootNodeMatchThreadState threadInitInternal() {
        // lazily initialize output partial solutions only when processing of the segments start
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        SolutionBlock threadLocalSolutionBlock = threadLocalSolutionSet.getOrCreateSolutionBlock(signature);
        EvaluationContextOverNodes threadLocalEvalCtxOverNodes =
            new EvaluationContextOverNodes(subMatchCtx, vertexTable);

        return new RootNodeMatchThreadState(threadLocalSolutionSet, threadLocalSolutionBlock,
            threadLocalEvalCtxOverNodes);
      }

      @Override
      public void doSegmentInternal(long from, long to, RootNodeMatchThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        EvaluationContextOverNodes evaluationCtx = threadState.evaluationCtx;

        for (long i = from; i < to; i++) {
          int nodeId = (int) i;

          // A null matcher places no constraint, so only the filter decides.
          if (matcher == null || matcher.match(nodeId)) {
            if (evaluateFilter(filterNode, evaluationCtx, nodeId)) {
              localOutSolutionBlock.increaseSolutionCount();
              if (storeNode) {
                localOutSolutionBlock.addNode(nodeId);
              }
            }
          }
        }
      }

      @Override
      public void threadEndInternal(RootNodeMatchThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;

        // remove solution block if empty
        localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
      }
    };
  }

  /**
   * Left empty; this operator creates its solutions in produce and does nothing with solutions
   * handed to it.
   */
  @Override
  public void consume(PartialSolutions partialSolutions) {
  }

  /**
   * Only the always-false matcher is treated as never matching; a null matcher or any other
   * matcher lets the table be processed.
   */
  private boolean neverMatches(NodeMatcher matcher) {
    if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }

    return false;
  }

  /**
   * A null filter accepts every vertex; otherwise the thread's reusable context is moved to this
   * vertex before the filter is evaluated against it.
   */
  private boolean evaluateFilter(FilterNode filterNode, EvaluationContextOverNodes evaluationContext, int nodeId) {
    if (filterNode == null) {
      return true;
    }
    EvaluationContext context = evaluationContext.set(nodeId);

    return filterNode.matches(context);
  }
}
