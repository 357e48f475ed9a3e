/*
 * Runs depth-first search as if edges were undirected. The context is built with OUTGOING, and the
 * stack is an undirected variant whose isCurrentEdgeReverse reports whether the current edge is
 * being walked backwards. The anonymous context subclasses then answer destination queries with
 * the edge's source, so Dfs.doDfs lands on the other endpoint unchanged. Context and stack depend
 * on each other: the overrides read the outer dfsStack field each time they are called, not at
 * construction. Both parent-saving flags are false, so parents are not recorded.
 */
package oracle.pgx.runtime.bfs;

import java.util.Collections;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.bfs.impl.HeterogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.HomogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.UndirectedHeterogeneousDfsStack;
import oracle.pgx.runtime.bfs.impl.UndirectedHomogeneousDfsStack;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class UndirectedDfs extends Dfs {

  public UndirectedDfs(GmGraph graph, boolean ignore, DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    this(graph, dataStructureFactory, config);
  }

  public UndirectedDfs(GmGraph graph, DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    // Wraps the plain graph with empty property lists and null tables before delegating.
    this(new GmGraphWithProperties(graph, Collections.emptyList(),
        Collections.emptyList(), null, null), dataStructureFactory, config);
  }

  /**
   * Relies on the package-private Dfs() constructor and assigns traversalContext and dfsStack
   * itself.
   */
  public UndirectedDfs(GmGraphWithProperties graph, DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    if (graph.isHeterogeneous()) {
      traversalContext = new HeterogeneousTraversalContext(graph, Direction.OUTGOING, false, false, false, false, false, config.getDfsThresholdLarge(), dataStructureFactory) {

        @Override
        public int getDestinationTable(int edgeTable) {
          // Follow the edge backwards when the stack is walking it in reverse
          if (((UndirectedDfsStack) UndirectedDfs.this.dfsStack).isCurrentEdgeReverse()) {
            return getSourceTable(edgeTable);
          } else {
            return super.getDestinationTable(edgeTable);
          }
        }

        @Override
        public int getDestinationVertex(int table, long edge) {
          // Follow the edge backwards when the stack is walking it in reverse
          if (((UndirectedDfsStack) UndirectedDfs.this.dfsStack).isCurrentEdgeReverse()) {
            return getSourceVertex(table, edge);
          } else {
            return super.getDestinationVertex(table, edge);
          }
        }
      };
      // Assigned right after the context; the overrides only dereference dfsStack when called, so
      // the context can be built before the stack exists.
      dfsStack = new UndirectedHeterogeneousDfsStack((HeterogeneousTraversalContext) traversalContext, config.getDfsThresholdLarge(), dataStructureFactory);
    } else {
      traversalContext = new HomogeneousTraversalContext(graph, Direction.OUTGOING, false, false, false, false, false, config.getDfsThresholdLarge(), dataStructureFactory) {

        @Override
        public int getDestinationTable(int edgeTable) {
          // Follow the edge backwards when the stack is walking it in reverse
          if (((UndirectedDfsStack) UndirectedDfs.this.dfsStack).isCurrentEdgeReverse()) {
            return getSourceTable(edgeTable);
          } else {
            return super.getDestinationTable(edgeTable);
          }
        }

        @Override
        public int getDestinationVertex(int table, long edge) {
          // Follow the edge backwards when the stack is walking it in reverse
          if (((UndirectedDfsStack) UndirectedDfs.this.dfsStack).isCurrentEdgeReverse()) {
            return getSourceVertex(table, edge);
          } else {
            return super.getDestinationVertex(table, edge);
          }
        }
      };
      // The homogeneous counterpart of the pairing above; the stack takes the context whose
      // overrides read it back.
      dfsStack = new UndirectedHomogeneousDfsStack((HomogeneousTraversalContext) traversalContext, config.getDfsThresholdLarge(), dataStructureFactory);
    }
  }
}
