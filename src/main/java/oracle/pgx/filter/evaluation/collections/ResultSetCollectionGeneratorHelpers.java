package oracle.pgx.filter.evaluation.collections;

import java.util.Collection;
import java.util.function.Function;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class ResultSetCollectionGeneratorHelpers {
  public static <TableType extends EntityTable> void checkOnlyOneEntityTableReferenced(
      Collection<SolutionBlock> solutionBlocks,
      Function<SolutionBlock, TableType> tableBlockGetter) {
    // if an entity collection (node set, edge list, ...) is obtained from multiple different entity tables
    // (node table, edge table) it is usually not allowed by the compiler (for Boolean operations).
    // If the compiler does not catch such a case, fail here with a meaningful error message.
    TableType table = null;
    // The first block's table is the reference, and later blocks are compared by identity, not
    // equals. An empty collection passes.
    for (SolutionBlock solutionBlock : solutionBlocks) {
      TableType blockTable = tableBlockGetter.apply(solutionBlock);
      if (table == null) {
        table = blockTable;
      } else if (blockTable != table) {
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_SET_FROM_HETEROGENEOUS_RESULT_SET"));
      }
    }
  }
}
