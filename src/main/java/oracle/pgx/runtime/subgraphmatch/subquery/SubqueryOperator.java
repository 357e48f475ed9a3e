/*
 * Turns the current outer tuple into a single-row solution set for the subquery pipeline, and
 * drops that row when the optional filter rejects it. produce reads the outer context from the
 * thread local that SubqueryCore sets and copies the tuple into this thread's PartialSolutions. It
 * then tests the filter against that row, merges the result and pushes it downstream through the
 * parent's consume.
 */
package oracle.pgx.runtime.subgraphmatch.subquery;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.Operator;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

public class SubqueryOperator extends Operator {

  /**
   * Gives each thread a PartialSolutions, allocated on its first get through the context's
   * SubqueryMemoryAllocator, which records every one it creates and closes them together.
   */
  private final SubqueryMemoryAllocator.SubqueryPartialSolutions subqueryPartialSolutions;
  private final FilterNode filterNode;
  private final CopySolutionPosInfo copySolutionPosInfo;

  public SubqueryOperator(SubgraphMatchContext subMatchCtx,
      CopySolutionPosInfo copySolutionPosInfo,
      FilterNode filterNode) {
    super(subMatchCtx);
    this.filterNode = filterNode;
    this.copySolutionPosInfo = copySolutionPosInfo;
    subqueryPartialSolutions =
        new SubqueryMemoryAllocator.SubqueryPartialSolutions(subMatchCtx.getSubqueryMemoryAllocator());
  }

  @Override
  public void produce() {
    EvaluationContext outerQueryEvaluationContext = subMatchCtx
        .getThreadLocalOuterEvaluationContext().get();

    PartialSolutions partialSolutions = subqueryPartialSolutions.get();
    SolutionSet outSolutionSet =
        SubqueryUtils.initializeOutSolutionSet(partialSolutions,
            copySolutionPosInfo.getNumVertices(),
            copySolutionPosInfo.getNumEdges());
    SolutionBlock outSolutionBlock = SubqueryUtils.getOuterTupleInBlock(subMatchCtx,
        outSolutionSet,
        outerQueryEvaluationContext,
        copySolutionPosInfo);
    applyFilters(outSolutionBlock);
    // A rejected tuple is cleaned out of its block, and removing the now-empty block keeps it from
    // being passed downstream.
    outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
    OperatorHelpers.mergePartialSolution(partialSolutions);
    super.consume(partialSolutions);
  }


  @Override
  public void consume(PartialSolutions partialSolutions) {
  }

  private void applyFilters(SolutionBlock outSolutionSet) {
    if (this.filterNode == null) {
      return;
    }
    EvaluationContextOverSolutionBlock filterEvaluationContext =
        new EvaluationContextOverSolutionBlock(subMatchCtx, outSolutionSet);
    // Row 0 is the outer tuple copied in by produce; a failing filter cleans the whole block
    // rather than a single row.
    filterEvaluationContext.setSolution(0);
    if (!this.filterNode.matches(filterEvaluationContext)) {
      outSolutionSet.clean();
    }
  }
}
