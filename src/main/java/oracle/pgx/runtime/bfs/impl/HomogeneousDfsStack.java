/*
 * Holds the state of an iterative depth-first walk over one vertex table: the current vertex and a
 * cursor over its edges in edge table 0, which form the range from getBegin(0, v) to getBegin(0, v
 * + 1). Entering a vertex pushes the parent's vertex, cursor and end onto three parallel stacks,
 * and exiting pops them back. prepare resets the state and calls the base class's
 * initializeVisited, and ensureFullSize reserves room for a stack as deep as the vertex count.
 */
package oracle.pgx.runtime.bfs.impl;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.bfs.DfsStack;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A homogeneous implementation of a DFS stack.
 */
public class HomogeneousDfsStack extends DfsStack {
    int currentVertex;
    long currentIdx;
    long currentEnd;
    /**
     * Table and edge-table arguments are ignored, because everything is read from table 0.
     */
    HomogeneousTraversalContext traversalContext;

    // stack internals
    private final IntArrayList vertexStack;
    private final LongArrayList idxStack;
    private final LongArrayList endStack;

    public HomogeneousDfsStack(HomogeneousTraversalContext traversalContext, int thresholdLarge, DataStructureFactory dataStructureFactory) {
        super(thresholdLarge);
        this.traversalContext = traversalContext;

        this.vertexStack = new IntArrayList(thresholdLarge);
        this.idxStack = new LongArrayList(thresholdLarge);
        this.endStack = new LongArrayList(thresholdLarge);
    }

    @Override
    protected void prepare() {
        this.currentVertex = -1;
        this.currentIdx = 0;
        this.currentEnd = 0;

        this.vertexStack.clear();
        this.idxStack.clear();
        this.endStack.clear();

        initializeVisited();
    }

    @Override
    protected void ensureFullSize() {
        vertexStack.ensureCapacity(traversalContext.getNumVertices());
        idxStack.ensureCapacity(traversalContext.getNumVertices());
        endStack.ensureCapacity(traversalContext.getNumVertices());
    }

    @Override
    protected void enterVertex(int table, int vertex) {
        // The parent's state is pushed even on the first entry, when currentVertex is still -1
        // from prepare, so size() counts the pushed entries.
        vertexStack.push(currentVertex);
        idxStack.push(currentIdx);
        endStack.push(currentEnd);

        this.currentVertex = vertex;
        this.currentIdx = traversalContext.getBegin(0, vertex);
        // For example, with getBegin(0, 5) = 20 and getBegin(0, 6) = 23, vertex 5 walks edges 20,
        // 21 and 22.
        this.currentEnd = traversalContext.getBegin(0, vertex + 1);

        incrementVisited();
    }

    @Override
    protected void exitVertex() {
        this.currentVertex = vertexStack.popInt();
        this.currentIdx = idxStack.popLong();
        this.currentEnd = endStack.popLong();
    }

    @Override
    protected int size() {
        return vertexStack.size();
    }

    @Override
    protected void goToNextEdge() {
        // Moves by exactly one edge, so hasEdgesLeft can test for equality with the end.
        currentIdx++;
    }

    @Override
    protected boolean hasEdgesLeft() {
        // False as soon as the cursor reaches the exclusive end; for a vertex with no edges, begin
        // equals end and this is false right away.
        return currentIdx != currentEnd;
    }

    @Override
    protected int getCurrentVertexTable() {
        // There is only one vertex table, so its index is always 0.
        return 0;
    }

    @Override
    protected int getCurrentVertex() {
        return currentVertex;
    }

    @Override
    protected int getCurrentEdgeTable() {
        return 0;
    }

    @Override
    protected long getCurrentEdge() {
        return currentIdx;
    }

    @Override
    public void close() {
    }
}
