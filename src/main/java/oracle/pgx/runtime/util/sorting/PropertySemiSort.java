/*
 * Reorders, for each vertex, the positions within that vertex's edge range by the values of a
 * property, and turns the result into a per-edge index. The property values are not written.
 * semiSortPropertyIntoIndex builds an instance, which then runs three steps. initIndex fills a
 * scratch array with each edge's local position. semiSortProperty dispatches on the property type
 * to a GenericPropSorter, which sorts each neighborhood with an IndexSemiSortComparator. copy then
 * inverts the permuted positions into the caller's index. Neighborhoods over THRESHOLD entries are
 * queued during the parallel pass and sorted afterwards, one at a time, with a parallel sort.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntComparator;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Class to sort graph properties without a following graph.mergeSort() or without affecting the final graph.
 *<p>
 * <b>Warning: Use only when sorting order by groups is relevant!</b>
 * Example: <br>
 * <b>Input: [5, 2, 7, 8, 3, 1, 0, 4, 6, 9]</b><br>
 * <b>Normal Mergesort: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9]</b> <br>
 * <b>Semi Sort: [2, 5, 7, 8, 0, 1, 3, 4, 6, 9]</b><br>
 */
public final class PropertySemiSort {
    // neighborhoods larger than this are sorted in parallel after the per-vertex pass
    private static final int THRESHOLD = 512 * 1024;
    private final DataStructureFactory dataStructureFactory;
    private final GmGraph g;
    private final boolean useNodeKeys;

    private PropertySemiSort(DataStructureFactory dataStructureFactory, GmGraph g, boolean useNodeKeys) {
        this.dataStructureFactory = dataStructureFactory;
        this.g = g;
        this.useNodeKeys = useNodeKeys;
        // Node keys are accepted only when their type is integer or long. Any other key type fails
        // here, before any array is allocated.
        if (useNodeKeys && g.getVertexKeyType() != IdType.INTEGER && g.getVertexKeyType() != IdType.LONG) {
            throw new IllegalArgumentException("To sort using node ids, node id type must be Long or Integer");
        }
    }

    public static <T> void semiSortPropertyIntoIndex(DataStructureFactory dataStructureFactory, GmGraph g, GmProperty<T> property, GmIntegerProperty index, boolean useNodeKeys) {
        // The asserts require the concrete IntegerProperty, so its backing IntArray can be written
        // directly, and one index slot per property entry.
        assert index.getClass() == IntegerProperty.class;
        IntArray indexData = ((IntegerProperty)index).array;
        assert property.size() == index.size();
        PropertySemiSort sorter = new PropertySemiSort(dataStructureFactory, g, useNodeKeys);
        sorter.semiSort(property, indexData);
    }

    private void semiSort(GmProperty<?> property, IntArray indexData) {
        // copy must run inside the block, so that auxIndex is read before the try-with-resources
        // closes it.
        try (IntArray auxIndex = initIndex(g)) {
            semiSortProperty(property, auxIndex);
            copy(g, indexData, auxIndex);
        }
    }

    /**
     * For each vertex n whose range starts at begin(n), this writes i into indexData at begin(n) +
     * auxIndex[begin(n) + i], which inverts the permutation left in auxIndex. Example:
     * begin(n)=10, degree 3 and auxIndex[10..12]=[1,2,0] give indexData[11]=0, indexData[12]=1 and
     * indexData[10]=2. Each vertex writes only inside its own range, so segments can run in
     * parallel.
     */
    private static void copy(final GmGraph g, final IntArray indexData, final IntArray auxIndex) {
        Parallel.foreach(new ThreadPool.ForEachInt(g.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int n = from; n < to; n++) {
                    // The degree must fit an int, because local positions are stored and added as
                    // int values.
                    assert g.begin(n + 1) - g.begin(n) < Integer.MAX_VALUE;
                    int degree = (int) (g.begin(n + 1) - g.begin(n));
                    for (int i = 0; i < degree; i++) {
                        indexData.set(auxIndex.get(i + g.begin(n)) + g.begin(n), i);
                    }
                }
            }
        });
    }

    /**
     * Allocates one int per edge and sets each edge to its offset within its vertex's range. For
     * example, a vertex whose range is [10, 13) gets 0, 1, 2. This identity permutation is what
     * the per-vertex sort reorders. The caller owns the array and closes it.
     */
    private IntArray initIndex(final GmGraph g) {
        final IntArray auxIndex = dataStructureFactory.allocateIntArray(g.numEdges());
        Parallel.foreach(new ThreadPool.ForEachInt(g.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int n = from; n < to; n++) {
                    int i = 0;
                    for (long e = g.begin(n); e < g.begin(n + 1); e++) {
                        auxIndex.set(e, i++);
                    }
                }
            }
        });
        return auxIndex;
    }

    /**
     * Dispatches on the property's declared type. DATE and EDGE reach the long overload along with
     * LONG, and VERTEX reaches the int overload along with INTEGER. Any other type throws
     * IllegalArgumentException.
     */
    private void semiSortProperty(final GmProperty<?> property, final IntArray indexArray) {
        switch (property.getType()) {
        case INTEGER:
            semiSortIntProperty((GmIntegerProperty)property, indexArray);
            break;
        case LONG:
            semiSortLongProperty((GmLongProperty)property, indexArray);
            break;
        case FLOAT:
            semiSortFloatProperty((GmFloatProperty)property, indexArray);
            break;
        case DOUBLE:
            semiSortDoubleProperty((GmDoubleProperty)property, indexArray);
            break;
        case VERTEX:
            semiSortNodeProperty((GmNodeProperty) property, indexArray);
            break;
        case EDGE:
            semiSortEdgeProperty((GmEdgeProperty) property, indexArray);
            break;
        case DATE:
            semiSortDateProperty((GmDateProperty) property, indexArray);
            break;
        case BOOLEAN:
            semiSortBooleanProperty((GmBooleanProperty) property, indexArray);
            break;

        default:
            throw new IllegalArgumentException("cannot semi sort property of type " + property.getType());
        }
    }

    private void semiSortDateProperty(GmDateProperty property, final IntArray indexArray) {
        // Dates are read through a LongArray, so they are ordered by their stored long value.
        assert property.getClass() == DateProperty.class;
        LongArray propArray = ((DateProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }


    private void semiSortNodeProperty(GmNodeProperty property, final IntArray indexArray) {
        assert property.getClass() == NodeProperty.class;
        IntArray propArray = ((NodeProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    private void semiSortEdgeProperty(GmEdgeProperty property, final IntArray indexArray) {
        assert property.getClass() == EdgeProperty.class;
        LongArray propArray = ((EdgeProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }


    private void semiSortIntProperty(GmIntegerProperty property, final IntArray indexArray) {
        assert property.getClass() == IntegerProperty.class;
        IntArray propArray = ((IntegerProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    private void semiSortLongProperty(GmLongProperty property, final IntArray indexArray) {
        assert property.getClass() == LongProperty.class;
        LongArray propArray = ((LongProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    private void semiSortDoubleProperty(final GmDoubleProperty property, final IntArray indexArray) {
        assert property.getClass() == DoubleProperty.class;
        DoubleArray propArray = ((DoubleProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    private void semiSortFloatProperty(final GmFloatProperty property, final IntArray indexArray) {
        assert property.getClass() == FloatProperty.class;
        FloatArray propArray = ((FloatProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    private void semiSortBooleanProperty(GmBooleanProperty property, IntArray indexArray) {
        assert property.getClass() == BooleanProperty.class;
        BooleanArray propArray = ((BooleanProperty) property).array;

        semiSortProperty(indexArray, propArray);
    }

    /**
     * Scratch state handed to SorterHelper. index and auxIndex are int buffers, and indexArrayCopy
     * stages entries of indexArray. Every buffer holds size entries, so size must be at least the
     * length of any range sorted with this context.
     */
    private static final class PropertySemiSortContext implements SorterHelper.ParallelSortContext {

        private final int[] index;
        private final int[] auxIndex;
        private final int[] indexArrayCopy;
        private final IndexSemiSortComparator comparator;
        private final IntArray indexArray;

        public PropertySemiSortContext(int size, IntArray indexArray, IndexSemiSortComparator comparator) {
            index = new int[size];
            auxIndex = new int[size];
            indexArrayCopy = new int[size];
            this.comparator = comparator;
            this.indexArray = indexArray;
        }

        @Override
        public int[] getIndex() {
            return index;
        }

        @Override
        public IntComparator getComparator() {
            return comparator;
        }

        /**
         * Together with updateValueAt, this lets the sorter move indexArray entries through a
         * separate buffer, so a value read from one position survives another value being written
         * there. newIndex must be below the buffer size.
         */
        @Override
        public void saveValueAt(int newIndex, long oldIndex) {
            indexArrayCopy[newIndex] = indexArray.get(oldIndex);
        }

        @Override
        public void updateValueAt(long oldIndex, int sortedIndex) {
            indexArray.set(oldIndex, indexArrayCopy[sortedIndex]);
        }

        @Override
        public int[] getIndexAux() {
            return auxIndex;
        }
    }

    /**
     * Subclasses supply only the typed comparator. The traversal, the deferral of large vertices
     * and the sort calls are the same for every element type.
     */
    private abstract static class GenericPropSorter<A extends ArrayInterface> {
        private final GmGraph g;

        public GenericPropSorter(GmGraph g) {
            this.g = g;
        }

        protected abstract IndexSemiSortComparator getComparatorFor(A propArray);

        public void sortPropArray(final IntArray indexArray, final A propArray) {
            // A concurrent queue is used because every parallel segment may add oversized vertices
            // at the same time.
            final Queue<Integer> stack = new ConcurrentLinkedQueue<>();
            Parallel.foreach(new ThreadPool.ForEachInt(g.numNodes()) {
                @LoopName("GenericSort")
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    // Each segment builds its own comparator and context. setOffset mutates the
                    // comparator, and the context buffers are reused from vertex to vertex, so
                    // sharing them across threads would mix offsets and staged values.
                    IndexSemiSortComparator comparator = getComparatorFor(propArray);
                    // A THRESHOLD-sized context fits every vertex sorted in this loop, because
                    // larger vertices are queued instead.
                    PropertySemiSortContext context = new PropertySemiSortContext(THRESHOLD, indexArray, comparator);
                    for (int n = from; n < to; n++) {
                        // A vertex with more than THRESHOLD (524288) edges is deferred. A vertex
                        // with exactly 524288 edges is still sorted here, sequentially.
                        if (g.begin(n + 1) - g.begin(n) > THRESHOLD) {
                            stack.add(n);
                        } else {
                            // The offset turns the local positions compared by the comparator into
                            // global property positions for this vertex.
                            comparator.setOffset(g.begin(n));
                            SorterHelper.sequentialDualPivotQuicksort(g.begin(n), g.begin(n + 1), context);
                        }
                    }
                }
            });
            // A fresh comparator is used for the deferred pass, which runs only after the parallel
            // loop has finished.
            IndexSemiSortComparator comparator = getComparatorFor(propArray);
            sortSuperNodes(indexArray, stack, comparator);
        }

        private void sortSuperNodes(IntArray indexArray, Queue<Integer> stack, IndexSemiSortComparator comparator) {
            // Buffers start at THRESHOLD and grow to the largest queued degree, so one context
            // serves every deferred vertex. The queued vertices are then sorted one after another,
            // each with SorterHelper.parallelSort.
            int capacity = THRESHOLD;
            for(int n:stack) {
                assert g.begin(n + 1) - g.begin(n) <= Integer.MAX_VALUE;
                capacity = Math.max(capacity, (int) (g.begin(n + 1) - g.begin(n)));
            }
            PropertySemiSortContext context = new PropertySemiSortContext(capacity, indexArray, comparator);
            for(int n:stack) {
                comparator.setOffset(g.begin(n));
                SorterHelper.parallelSort(g.begin(n), g.begin(n+1), context);
            }
        }
    }

    /**
     * Each overload picks the sorter that matches the array element type. Every call builds a new
     * sorter, so no sorter state carries over between properties.
     */
    private void semiSortProperty(final IntArray indexArray, final IntArray propArray) {
        getIntSorter().sortPropArray(indexArray, propArray);
    }

    /**
     * Serves long, date and edge properties alike.
     */
    private void semiSortProperty(final IntArray indexArray, final LongArray propArray) {
        getLongSorter().sortPropArray(indexArray, propArray);
    }

    private void semiSortProperty(final IntArray indexArray, final FloatArray propArray) {
        getFloatSorter().sortPropArray(indexArray, propArray);
    }

    private void semiSortProperty(final IntArray indexArray, final DoubleArray propArray) {
        getDoubleSorter().sortPropArray(indexArray, propArray);
    }

    private void semiSortProperty(IntArray indexArray, BooleanArray propArray) {
        getBooleanSorter().sortPropArray(indexArray, propArray);
    }

    /**
     * The anonymous subclass captures g and useNodeKeys to build the comparator for this element
     * type, one per call of getComparatorFor.
     */
    private GenericPropSorter<IntArray> getIntSorter() {
        return new GenericPropSorter<IntArray>(g) {
            @Override
            protected IndexSemiSortComparator getComparatorFor(IntArray propArray) {
                return new IntegerIndexSemiSortComparator(propArray, g, useNodeKeys);
            }
        };
    }

    private GenericPropSorter<LongArray> getLongSorter() {
        return new GenericPropSorter<LongArray>(g) {
            @Override
            protected IndexSemiSortComparator getComparatorFor(LongArray propArray) {
                return new LongIndexSemiSortComparator(propArray, g, useNodeKeys);
            }
        };
    }

    private GenericPropSorter<FloatArray> getFloatSorter() {
        return new GenericPropSorter<FloatArray>(g) {
            @Override
            protected IndexSemiSortComparator getComparatorFor(FloatArray propArray) {
                return new FloatIndexSemiSortComparator(propArray, g, useNodeKeys);
            }
        };
    }

    private GenericPropSorter<DoubleArray> getDoubleSorter() {
        return new GenericPropSorter<DoubleArray>(g) {
            @Override
            protected IndexSemiSortComparator getComparatorFor(DoubleArray propArray) {
                return new DoubleIndexSemiSortComparator(propArray, g, useNodeKeys);
            }
        };
    }

    private GenericPropSorter<BooleanArray> getBooleanSorter() {
        return new GenericPropSorter<BooleanArray>(g) {
            @Override
            protected IndexSemiSortComparator getComparatorFor(BooleanArray propArray) {
                return new BooleanIndexSemiSortComparator(propArray, g, useNodeKeys);
            }
        };
    }

}
