/*
 * Builds the cartesian product of two child operators' partial solutions. Each left solution is
 * paired with each right solution, and a pair is kept only if it passes an optional filter and
 * optional all-different checks on vertices and edges. On a thread, the first consume call is
 * stored as the left side. The second call creates one parallel loop for each pair of a non-empty
 * left block and a right block whose prepared filter could still match. After all loops run, the
 * right side is closed and removed, and the merged left side is passed downstream.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverTwoSolutionBlocks;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverTwoSolutionBlocks;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

public class CartesianProductOperator extends Operator {
  private final Operator leftChild;
  private final Operator rightChild;
  private final CopySolutionPosInfo copyLeftSolutionPosInfo;
  private final CopySolutionPosInfo copyRightSolutionPosInfo;
  private final FilterNode unpreparedFilterNode;
  private final AllDifferentCalls allDifferentVertices;
  private final AllDifferentCalls allDifferentEdges;
  /**
   * Per-thread slot that holds the partial solutions from the first consume call on a thread until
   * the second call on that thread arrives.
   */
  private final SafeThreadLocal<PartialSolutions> threadLocalLeftPartialSolutions;

  public CartesianProductOperator(SubgraphMatchContext ctx,
                                  Operator leftChild,
                                  Operator rightChild,
                                  CopySolutionPosInfo copyLeftSolutionPosInfo,
                                  CopySolutionPosInfo copyRightSolutionPosInfo,
                                  FilterNode filterNode,
                                  AllDifferentCalls allDifferentVertices,
                                  AllDifferentCalls allDifferentEdges) {
    super(ctx);
    this.leftChild = leftChild;
    this.rightChild = rightChild;
    this.copyLeftSolutionPosInfo = copyLeftSolutionPosInfo;
    this.copyRightSolutionPosInfo = copyRightSolutionPosInfo;
    this.threadLocalLeftPartialSolutions = new SafeThreadLocal<>();
    this.unpreparedFilterNode = filterNode;
    this.allDifferentVertices = allDifferentVertices;
    this.allDifferentEdges = allDifferentEdges;
  }

  @Override
  public void produce() {
    leftChild.produce();
    rightChild.produce();
    // Clearing the slot after both children have produced means the next first consume call on
    // this thread is again treated as the left side, not as a right side paired with stale data.
    this.threadLocalLeftPartialSolutions.set(null);
  }

  /**
   * State for one product loop on one thread: an output set and block allocated at thread start,
   * and a filter evaluation context reused for every pair the thread checks.
   */
  private static final class CartesianProductThreadState {
    final SolutionSet localOutSolutionSet;
    final SolutionBlock localOutSolutionBlock;
    final EvaluationContextOverTwoSolutionBlocks evaluationCtx;

    CartesianProductThreadState(
        SolutionSet localOutSolutionSet,
        SolutionBlock localOutSolutionBlock,
        EvaluationContextOverTwoSolutionBlocks evaluationCtx
    ) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.localOutSolutionBlock = localOutSolutionBlock;
      this.evaluationCtx = evaluationCtx;
    }
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {

    // the first call delivers the left side; keep it until the right side arrives
    if (this.threadLocalLeftPartialSolutions.get() == null) {
      this.threadLocalLeftPartialSolutions.set(partialSolutions);
      return;
    }

    PartialSolutions rightPartialSolutions = partialSolutions;
    PartialSolutions leftPartialSolutions = this.threadLocalLeftPartialSolutions.get();

    // The output row width is the sum of the copied positions from both sides. For example, 2 left
    // vertices and 3 right vertices give rows with 5 vertex slots.
    int nodeSolutionSize =
        copyLeftSolutionPosInfo.getNumVertices() + copyRightSolutionPosInfo.getNumVertices();
    int edgeSolutionSize =
        copyLeftSolutionPosInfo.getNumEdges() + copyRightSolutionPosInfo.getNumEdges();

    // Sizing happens before any loop is built, because each loop's threadInitInternal allocates
    // its output set from these same left partial solutions.
    leftPartialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);

    SolutionSet inLeftSolutionSet = leftPartialSolutions.getInSolutionSet();
    SolutionSet inRightSolutionSet = rightPartialSolutions.getInSolutionSet();

    List<ThreadPool.ForEachLongWithState<?>> allForEachLoops = new ArrayList<>();

    for (SolutionBlock inLeftSolutionBlock : inLeftSolutionSet.getSolutionBlocks().values()) {
      // A left block with no solutions can yield no pairs, so it is skipped. Right blocks are not
      // checked here; an empty right block gives a loop whose inner loop does nothing.
      if (inLeftSolutionBlock.getSolutionCount() == 0) {
        continue;
      }
      List<GmVertexTable> leftVertexTables = inLeftSolutionBlock.getVertexTables();
      List<GmEdgeTable> leftEdgeTables = inLeftSolutionBlock.getEdgeTables();
      // The copied left tables are computed once per left block and reused for every right block
      // it is paired with.
      List<GmVertexTable> copiedLeftVertexTables =
          copyLeftSolutionPosInfo.getVertexTables(leftVertexTables);
      List<GmEdgeTable> copiedLeftEdgeTables = copyLeftSolutionPosInfo.getEdgeTables(leftEdgeTables);
      for (SolutionBlock inRightSolutionBlock : inRightSolutionSet.getSolutionBlocks().values()) {
        addProcessingLoopIfProductCouldMatch(
            leftPartialSolutions,
            allForEachLoops,
            inLeftSolutionBlock,
            copiedLeftVertexTables,
            copiedLeftEdgeTables,
            inRightSolutionBlock
        );
      }
    }

    // All loops are collected first and dispatched together, so no merging or hand-off happens
    // until every block pair has been processed.
    dispatchAllForEachLongLoops(allForEachLoops);

    // By now every surviving pair has been copied into output blocks owned by the left side, so
    // the right side is closed and dropped from the context's list.
    rightPartialSolutions.close();
    subMatchCtx.getPartialSolutionsList().remove(rightPartialSolutions);
    // Merges the per-thread output sets written by the loops, then forwards the left partial
    // solutions, which now carry the product, to the parent.
    OperatorHelpers.mergePartialSolution(leftPartialSolutions);
    super.consume(leftPartialSolutions);
  }

  private void addProcessingLoopIfProductCouldMatch(
      PartialSolutions leftPartialSolutions,
      List<ThreadPool.ForEachLongWithState<?>> allForEachLoops,
      SolutionBlock inLeftSolutionBlock,
      List<GmVertexTable> copiedLeftVertexTables,
      List<GmEdgeTable> copiedLeftEdgeTables,
      SolutionBlock inRightSolutionBlock
  ) {
    // The filter is prepared against this specific pair of blocks. If preparation shows it can
    // never match, the pair is skipped and no loop is added.
    PrepareContextOverTwoSolutionBlocks prepareContext =
        new PrepareContextOverTwoSolutionBlocks(subMatchCtx, inLeftSolutionBlock, inRightSolutionBlock);

    FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(
        prepareContext,
        unpreparedFilterNode
    );

    if (OperatorHelpers.neverMatches(filterNode)) {
      return;
    }

    List<GmVertexTable> rightVertexTables = inRightSolutionBlock.getVertexTables();
    List<GmEdgeTable> rightEdgeTables = inRightSolutionBlock.getEdgeTables();
    List<GmVertexTable> copiedRightVertexTables =
        copyRightSolutionPosInfo.getVertexTables(rightVertexTables);
    List<GmEdgeTable> copiedRightEdgeTables = copyRightSolutionPosInfo.getEdgeTables(rightEdgeTables);

    // The new block signature lists the left copied tables before the right ones. This matches the
    // order in which each output row is written: left part first, then right part.
    List<GmVertexTable> newBlockVertexTables = new ArrayList<>(copiedLeftVertexTables);
    newBlockVertexTables.addAll(copiedRightVertexTables);

    List<GmEdgeTable> newBlockEdgeTables = new ArrayList<>(copiedLeftEdgeTables);
    newBlockEdgeTables.addAll(copiedRightEdgeTables);

    SolutionBlockSignature newSignature =
        new SolutionBlockSignature(newBlockVertexTables, newBlockEdgeTables);

    allForEachLoops.add(
        getCartesianProductForEachLoop(
            leftPartialSolutions,
            inLeftSolutionBlock,
            inRightSolutionBlock,
            filterNode,
            newSignature
        )
    );
  }

  private ThreadPool.ForEachLongWithState<?> getCartesianProductForEachLoop(PartialSolutions leftPartialSolutions,
                                                                 SolutionBlock inLeftSolutionBlock,
                                                                 SolutionBlock inRightSolutionBlock,
                                                                 FilterNode filterNode,
                                                                 SolutionBlockSignature newSignature) {
    // Parallel work is split over left row indices. Each segment pairs every left row in [offset,
    // to) with every right row, so 4 left rows and 3 right rows give 12 evaluations.
    return new ForEachLongWithStateForSubgraphMatch<CartesianProductThreadState>(
        inLeftSolutionBlock.getSolutionCount(),
        subMatchCtx
    ) {
      @Override
      public CartesianProductThreadState threadInitInternal() {
        // Each thread gets its own output set and block with the combined signature, so threads
        // append rows without sharing a block.
        SolutionSet threadLocalSolutionSet = leftPartialSolutions.allocateOutSolutionsSet();
        SolutionBlock threadLocalSolutionBlock =
            threadLocalSolutionSet.getOrCreateSolutionBlock(newSignature);
        EvaluationContextOverTwoSolutionBlocks threadLocalFilterEvalCtx =
            new EvaluationContextOverTwoSolutionBlocks(
                subMatchCtx,
                inLeftSolutionBlock,
                inRightSolutionBlock
            );
        return new CartesianProductThreadState(
            threadLocalSolutionSet, threadLocalSolutionBlock, threadLocalFilterEvalCtx
        );
      }

      @Override
      public void doSegmentInternal(long offset, long to, CartesianProductThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        EvaluationContextOverTwoSolutionBlocks filterEvalCtx = threadState.evaluationCtx;
        // The right block is scanned in full for every left row, so the total work is the left
        // count times the right count.
        long rightPartialSolutionSize = inRightSolutionBlock.getSolutionCount();
        for (long leftSolutionPosition = offset; leftSolutionPosition < to; leftSolutionPosition++) {
          for (long rightSolutionPosition = 0;
               rightSolutionPosition < rightPartialSolutionSize;
               rightSolutionPosition++) {
            if (evaluateFilter(
                filterNode,
                filterEvalCtx,
                leftSolutionPosition,
                rightSolutionPosition,
                inLeftSolutionBlock,
                inRightSolutionBlock
            )) {
              // Writes one output row: the left solution's copied positions, then the right
              // solution's, in the same left-then-right order as the signature.
              inLeftSolutionBlock.addSolution(
                  localOutSolutionBlock,
                  leftSolutionPosition,
                  copyLeftSolutionPosInfo,
                  true
              );
              inRightSolutionBlock.addSolution(
                  localOutSolutionBlock,
                  rightSolutionPosition,
                  copyRightSolutionPosInfo,
                  false
              );
            }
          }
        }
      }

      @Override
      public void threadEndInternal(CartesianProductThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
        // If no pair on this thread passed, the empty output block is removed so it does not stay
        // in the thread's output set.
        localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
      }
    };
  }

  /**
   * Runs the checks in a fixed order: filter, then vertex all-different, then edge all-different.
   * It stops at the first failure, and a null check counts as passed, so with all three null every
   * pair is accepted.
   */
  private boolean evaluateFilter(FilterNode filterNode,
                                 EvaluationContextOverTwoSolutionBlocks filterEvalCtx,
                                 long leftSolutionPosition, long rightSolutionPosition,
                                 SolutionBlock leftSolutionSet,
                                 SolutionBlock rightSolutionSet) {
    if (filterNode != null) {
      // The evaluation context is reused across pairs within a thread, so it must point at the
      // current left and right positions before matches reads it.
      filterEvalCtx.setSolution(leftSolutionPosition, rightSolutionPosition);
      if (!filterNode.matches(filterEvalCtx)) {
        return false;
      }
    }

    if (allDifferentVertices != null) {
      // The first argument is true for the vertex check here and false for the edge check below.
      // Both checks compare the current left row with the current right row.
      if (!allDifferentVertices.evaluate(
          true, leftSolutionSet, rightSolutionSet, leftSolutionPosition, rightSolutionPosition)) {
        return false;
      }
    }

    if (allDifferentEdges != null) {
      if (!allDifferentEdges.evaluate(
          false, leftSolutionSet, rightSolutionSet, leftSolutionPosition, rightSolutionPosition)) {
        return false;
      }
    }

    return true;
  }
}
