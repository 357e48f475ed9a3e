package oracle.pgx.runtime.subgraphmatch.subquery;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;

public class SubqueryMemoryAllocator implements MemoryResource {

  private final List<PartialSolutions> usedSolutions;
  private final SubgraphMatchContext subgraphMatchContext;

  public SubqueryMemoryAllocator(SubgraphMatchContext subgraphMatchContext) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.usedSolutions = new ArrayList<>();
  }

  @Override
  public void close() {
    // Releases every solutions object handed out so far; clearing afterwards keeps a second close
    // from closing them again.
    AutoCloseableHelper.closeAll(usedSolutions);
    usedSolutions.clear();
  }

  /*
   * Called from the thread locals of several threads, so the shared list of allocated
   * solutions is guarded by synchronization; all of them are released on close.
   */
  private synchronized PartialSolutions allocate() {
    // Each thread gets its own solutions of this fixed size; they stay in the list until close.
    PartialSolutions partialSolutions = new PartialSolutions(this.subgraphMatchContext, 131072L);
    this.usedSolutions.add(partialSolutions);
    return partialSolutions;
  }

  //This thread local is only expected to be used in context of subquery operator
  public static class SubqueryPartialSolutions extends SafeThreadLocal<PartialSolutions> {

    private final SubqueryMemoryAllocator subqueryMemoryAllocator;

    public SubqueryPartialSolutions(SubqueryMemoryAllocator subqueryMemoryAllocator) {
      this.subqueryMemoryAllocator = subqueryMemoryAllocator;
    }

    @Override
    public PartialSolutions initialValue() {
      return subqueryMemoryAllocator.allocate();
    }
  }


}
