/*
 * Builds a vertex collection from the vertices bound at column posInSolution of subgraph-match
 * solution blocks.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.Collection;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class ResultSetVertexCollectionGenerator extends VertexCollectionGenerator {


  private final Collection<SolutionBlock> partialSolutions;
  private final int posInSolution;

  ResultSetVertexCollectionGenerator(Collection<SolutionBlock> partialSolutions, int posInSolution) {
    // No filter expression is passed; the fillCollection override below does not read one.
    super(null);
    this.partialSolutions = partialSolutions;
    this.posInSolution = posInSolution;
  }

  @Override
  protected void fillCollection(GmGraph g, VertexCollection collection) {
    // All blocks must reference the same vertex table object at posInSolution, else
    // UnsupportedOperationException. Each solution contributes one vertex, so duplicates collapse
    // in a hash set but remain in an array deque.
    ResultSetCollectionGeneratorHelpers.checkOnlyOneEntityTableReferenced(partialSolutions,
        block -> (GmVertexTable) block.getVertexTables().get(posInSolution));
    for (SolutionBlock inSolutions : partialSolutions) {
      for (long i = 0; i < inSolutions.getSolutionCount(); ++i) {
        collection.add(inSolutions.getNodeSolution(i, posInSolution));
      }
    }
  }
}
