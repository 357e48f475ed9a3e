package oracle.pgx.runtime.commonneighbor;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.GmGraph;

/**
 * Finds the common neighbors C1..Cn of two nodes A and B
 * and returns these nodes one at a time.
 * This class is not thread safe.
 */
public class LinearCommonNeighborIterator {

    private final Context context = new Context();
    private final CommonNeighborAux aux;
    private int current = 0;
    private boolean finished;

    /**
     * Create a new common neighbor iterator for two nodes.
     *
     * @param g the graph to search for common neighbors in
     * @param src the source node
     * @param dest the destination node
     */
    public LinearCommonNeighborIterator(GmGraph g, int src, int dest) {
        long aBegin = g.begin(src);
        long aEnd = g.begin(src + 1);
        long bBegin = g.begin(dest);
        long bEnd = g.begin(dest + 1);
        // Thresholds are 0 because only doLinearSearch is used here.
        aux = new CommonNeighborAux(context, 0, 0, 0);
        boolean flip = false;
        // All common neighbors are collected up front through context.next, so later getNext calls
        // only read the list.
        aux.doLinearSearch(g.getNodeIdx(), g.getNodeIdx(), aBegin, aEnd, bBegin, bEnd, flip);
        // With no common neighbor, getNext returns -1 at once.
        finished = context.commonNeighbors.isEmpty();
    }

    /**
     * Resets the iterator to the first element so that one can iterate the contents again.
     */
    void reset() {
        current = 0;
        finished = context.commonNeighbors.isEmpty();
    }

    /**
     * Returns the next common neighbor.
     *
     * @return the node id of the next common neighbor, or -1 if end has been reached
     */
    int getNext() {
        if (finished) {
            return -1;
        }
        int node = context.commonNeighbors.get(current++);
        // Marks the end right after handing out the last element, so the list is never read past
        // its size.
        if (current == context.commonNeighbors.size()) {
            finished = true;
        }
        return node;
    }

    private final class Context implements CommonNeighborContext {

        public List<Integer> commonNeighbors = new ArrayList<>();

        @Override
        public void next(int n) {
            commonNeighbors.add(n);
        }

        /**
         * Edge positions are not needed; only node ids are collected.
         */
        @Override
        public void nextFull(int n, long e1, long e2) {
        }
    }
}
