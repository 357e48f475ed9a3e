/*
 * Builds an edge collection from the edges bound at one position of subgraph-match solution
 * blocks, instead of evaluating a filter expression.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.Collection;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class ResultSetEdgeCollectionGenerator extends EdgeCollectionGenerator {

  private final Collection<SolutionBlock> partialSolutions;
  private final int posInSolution;

  ResultSetEdgeCollectionGenerator(Collection<SolutionBlock> partialSolutions, int posInSolution) {
    super(null);
    this.partialSolutions = partialSolutions;
    this.posInSolution = posInSolution;
  }

  @Override
  protected void fillCollection(GmGraph g, EdgeCollection collection) {
    // Throws UnsupportedOperationException before any edge is added if the blocks' edge tables at
    // posInSolution are not all the same object; an empty block collection passes. Edges are then
    // read from every solution of every block, not from g.
    ResultSetCollectionGeneratorHelpers.checkOnlyOneEntityTableReferenced(partialSolutions,
        solutionBlock -> (GmEdgeTable) solutionBlock.getEdgeTables().get(posInSolution));
    for (SolutionBlock inSolutions : partialSolutions) {
      for (long i = 0; i < inSolutions.getSolutionCount(); ++i) {
        collection.add(inSolutions.getEdgeSolution(i, posInSolution));
      }
    }
  }
}
