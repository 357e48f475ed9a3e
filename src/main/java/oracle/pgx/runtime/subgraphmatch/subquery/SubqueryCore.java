/*
 * Runs a subquery for one outer tuple and returns its partial solutions, either a precomputed
 * result or a fresh run of the wrapped projection operator. The outer evaluation context reaches
 * the operator tree through a thread local held by the shared SubgraphMatchContext. That is why
 * produce must set it before the operator runs: subquery operators read it back at the start of
 * their own produce.
 */
package oracle.pgx.runtime.subgraphmatch.subquery;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.runtime.querycomp.codegen.SlotRegister;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;

public class SubqueryCore {

  private final ProjectionOperator operator;
  private final PartialSolutions cachedSolutions;
  private final SubgraphMatchContext subgraphMatchContext;
  private final SlotRegister slotRegister;

  public SubqueryCore(ProjectionOperator operator,
      PartialSolutions cachedSolutions,
      SubgraphMatchContext subgraphMatchContext,
      SlotRegister slotRegister) {
    this.operator = operator;
    this.cachedSolutions = cachedSolutions;
    this.subgraphMatchContext = subgraphMatchContext;
    this.slotRegister = slotRegister;
  }

  public ProjectionOperator getOperator() {
    return operator;
  }

  public SubgraphMatchContext getSubgraphMatchContext() {
    return subgraphMatchContext;
  }

  public SlotRegister getSlotRegister() {
    return slotRegister;
  }

  public PartialSolutions produce(EvaluationContext outerEvaluationContext) {
    // A non-null cached result is returned for every outer tuple, so the outer context is ignored
    // and the operator does not run.
    if (cachedSolutions != null) {
      return cachedSolutions;
    }
    this.subgraphMatchContext.getThreadLocalOuterEvaluationContext().set(outerEvaluationContext);
    operator.produce();
    return operator.getSolutions();
  }
}
