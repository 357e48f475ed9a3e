/*
 * Filters the solutions passed up from the child operator: produce() delegates to the child, and
 * consume() keeps only the in solutions that pass the HAVING filter node before handing them on.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Operator that implements the HAVING clause.
 *
 */
public class HavingOperator extends Operator {
  private final FilterNode unpreparedFilterNode;
  private final Operator child;

  public HavingOperator(SubgraphMatchContext ctx, FilterNode unpreparedFilterNode, Operator child) {
    super(ctx);
    this.unpreparedFilterNode = unpreparedFilterNode;
    this.child = child;
  }

  @Override
  public void produce() {
    child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    SolutionSet outSolutionSet =
        OperatorHelpers.filterInSolutionSet(subMatchCtx, partialSolutions, unpreparedFilterNode);
    // The filtered set replaces the in solutions, so the base consume sees only surviving rows.
    partialSolutions.overrideInSolutions(outSolutionSet);
    super.consume(partialSolutions);
  }
}
