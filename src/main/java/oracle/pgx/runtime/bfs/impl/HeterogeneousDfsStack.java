/*
 * Holds the state of an iterative depth-first walk over several vertex tables: the current vertex,
 * its table, and a cursor over its outgoing edges that runs through the forward edge tables of
 * that vertex table in turn. Entering a vertex pushes the parent's cursor onto six parallel
 * stacks, and exiting pops it back. Within one edge table, a vertex's edges are the range from
 * getBegin(v) to getBegin(v + 1), and advancing past the end moves on to the next forward edge
 * table, skipping empty ones. prepare resets everything, and ensureFullSize reserves room for a
 * stack as deep as the vertex count.
 */
package oracle.pgx.runtime.bfs.impl;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.bfs.DfsStack;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A heterogeneous implementation of a DFS stack.
 */
public class HeterogeneousDfsStack extends DfsStack {
    final HeterogeneousTraversalContext traversalContext;

    int currentVertexTable;
    int currentVertex;
    /**
     * currentIdxTable and currentEndTable are positions in currentForwardEdgeTables, not edge
     * table ids; currentIdx and currentEnd bound the edge range in the table at that position.
     */
    int currentIdxTable;
    long currentIdx;
    int currentEndTable;
    long currentEnd;
    IntList currentForwardEdgeTables;

    private final IntArrayList vertexTableStack;
    private final IntArrayList vertexStack;
    private final IntArrayList idxTableStack;
    private final LongArrayList idxStack;
    private final IntArrayList endTableStack;
    private final LongArrayList endStack;

    public HeterogeneousDfsStack(HeterogeneousTraversalContext traversalContext, int thresholdLarge, DataStructureFactory dataStructureFactory) {
        super(thresholdLarge);
        this.traversalContext = traversalContext;

        this.vertexTableStack = new IntArrayList(thresholdLarge);
        this.vertexStack = new IntArrayList(thresholdLarge);
        this.idxTableStack = new IntArrayList(thresholdLarge);
        this.idxStack = new LongArrayList(thresholdLarge);
        this.endTableStack = new IntArrayList(thresholdLarge);
        this.endStack = new LongArrayList(thresholdLarge);
    }

    @Override
    protected void prepare() {
        this.currentVertexTable = 0;
        this.currentVertex = -1;
        this.currentIdxTable = 0;
        this.currentIdx = 0;
        this.currentEndTable = 0;
        this.currentEnd = 0;

        this.vertexTableStack.clear();
        this.vertexStack.clear();
        this.idxTableStack.clear();
        this.idxStack.clear();
        this.endTableStack.clear();
        this.endStack.clear();
    }

    @Override
    protected void ensureFullSize() {
        int numVertices = traversalContext.getNumVertices();
        vertexTableStack.ensureCapacity(numVertices);
        vertexStack.ensureCapacity(numVertices);
        idxTableStack.ensureCapacity(numVertices);
        idxStack.ensureCapacity(numVertices);
        endTableStack.ensureCapacity(numVertices);
        endStack.ensureCapacity(numVertices);
    }

    @Override
    protected void enterVertex(int table, int vertex) {
        // The parent's state is pushed even on the first entry, when currentVertex is still -1
        // from prepare, so size() counts the pushed entries.
        vertexTableStack.push(currentVertexTable);
        vertexStack.push(currentVertex);
        idxTableStack.push(currentIdxTable);
        idxStack.push(currentIdx);
        endTableStack.push(currentEndTable);
        endStack.push(currentEnd);

        this.currentVertexTable = table;
        this.currentVertex = vertex;
        this.currentForwardEdgeTables = traversalContext.getForwardEdgeTables(currentVertexTable);
        // Starting at -1 with idx equal to end makes the loop below pre-increment to position 0
        // and enter the first table.
        this.currentIdxTable = -1;
        this.currentEndTable = currentForwardEdgeTables.size() - 1;
        this.currentIdx = 0;
        this.currentEnd = 0;

        // initialize current vertex to first edge
        while (currentIdx == currentEnd && currentIdxTable != currentEndTable) {
            enterTable(currentForwardEdgeTables.getInt(++currentIdxTable));
        }

        incrementVisited();
    }

    @Override
    protected void exitVertex() {
        this.currentVertexTable = vertexTableStack.popInt();
        this.currentVertex = vertexStack.popInt();
        this.currentIdxTable = idxTableStack.popInt();
        this.currentIdx = idxStack.popLong();
        this.currentEndTable = endTableStack.popInt();
        this.currentEnd = endStack.popLong();
        // The edge-table list is looked up again from the restored table instead of being kept on
        // a stack.
        this.currentForwardEdgeTables = traversalContext.getForwardEdgeTables(currentVertexTable);
    }

    @Override
    protected int size() {
        return vertexStack.size();
    }

    @Override
    protected void goToNextEdge() {
        currentIdx++;
        // go to next table
        while (currentIdx == currentEnd && currentIdxTable != currentEndTable) {
            // Stops on the first table with a non-empty range, or on the last table with an empty
            // range, which hasEdgesLeft reports as done.
            enterTable(currentForwardEdgeTables.getInt(++currentIdxTable));
        }
    }

    void enterTable(int edgeTable) {
        currentIdx = traversalContext.getBegin(edgeTable, currentVertex);
        // The begin of the next vertex serves as the exclusive end of this vertex's range.
        currentEnd = traversalContext.getBegin(edgeTable, currentVertex + 1);
    }

    @Override
    protected boolean hasEdgesLeft() {
        // Because empty ranges are skipped, the cursor is at the end only on the last table or
        // when no edges remain.
        return currentIdxTable != currentEndTable || currentIdx != currentEnd;
    }

    @Override
    protected int getCurrentVertexTable() {
        return currentVertexTable;
    }

    @Override
    protected int getCurrentVertex() {
        return currentVertex;
    }

    @Override
    protected int getCurrentEdgeTable() {
        // Maps the current position to the id of the edge table being scanned.
        return currentForwardEdgeTables.getInt(currentIdxTable);
    }

    @Override
    protected long getCurrentEdge() {
        return currentIdx;
    }

    @Override
    public void close() {
    }
}
