/*
 * Sorts an index array range by range, and reorders property values by a position mapping. Both
 * semiSort overloads run a parallel loop over the ranges delimited by consecutive entries of
 * begin. Ranges up to INIT_CAPACITY long are sorted at once, all through one sequential sort
 * context that the loop threads share. Longer ranges are queued and sorted afterwards, one by one,
 * with a context built for parallel sorting and sized to the largest of them. updateProperties
 * drives PropertySorter, which gathers each property's values into a scratch array in mapped order
 * and copies them back; the scratch arrays are reused across properties and freed together on
 * close.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Holds only static entry points and a private helper class; the private constructor keeps it from
 * being instantiated.
 */
public final class SemiSort {

    /**
     * Range length above which a range is sorted separately with a parallel sort context; also the minimum
     * capacity of that context.
     */
    private static final int INIT_CAPACITY = 8 * 1024 + 1;

    /**
     * Utility class.
     */
    private SemiSort() {
    }

    /**
     * Sorts each range of the index array delimited by consecutive entries of begin. Large ranges are sorted
     * afterwards with a parallel sort context.
     *
     * @param begin
     *            starting index of each range
     * @param idxArray
     *            index array to sort
     * @param mappingArray
     *            array with the values used for the sort's comparison operations
     */
    public static void semiSort(LongArray begin, IntArray idxArray, LongArray mappingArray) {
        // This is a concurrent queue because several loop segments add range indices to it at the
        // same time. The order in which indices arrive does not matter, since every range is
        // sorted on its own.
        final Queue<Integer> superNodes = new ConcurrentLinkedQueue<>();
        // A single context serves every small range in the loop below. It is closed before the
        // large ranges get a context of their own.
        final ArrayInterfaceSortContext sortContext =
                ArrayInterfaceSortContext.createForSequentialSorting(idxArray, mappingArray);

        // begin holds one more entry than there are ranges. For example, begin = [0, 3, 3, 10]
        // gives three ranges: [0,3), [3,3) and [3,10). Math.toIntExact throws ArithmeticException
        // if the range count does not fit in an int.
        Parallel.foreach(new ThreadPool.ForEachInt(Math.toIntExact(begin.length() - 1)) {
            @LoopName("Small")
            @Override
            public void doSegment(final int from, final int to) {
                for (int i = from; i < to; ++i) {
                    // Range i runs from begin[i] up to begin[i + 1]. This relies on the entries of
                    // begin not decreasing.
                    final long start = begin.get(i);
                    final long end = begin.get(i + 1);
                    // large ranges are collected and sorted later as super nodes
                    if (end - start > INIT_CAPACITY) {
                        // With INIT_CAPACITY = 8193, a range of length 8193 is still sorted in
                        // place, while one of length 8194 is deferred to this queue.
                        superNodes.add(i);
                    } else {
                        sortContext.sortRange(start, end);
                    }
                }
            }
        });

        // The sequential context is released only after the loop over all small ranges, because
        // every segment sorts through it.
        sortContext.close();

        // The parallel context is built only when at least one range was too long for the loop
        // above.
        if (!superNodes.isEmpty()) {
            sortSuperNodes(superNodes, begin, idxArray, mappingArray);
        }
    }

    /**
     * Sorts each range of the index array delimited by consecutive entries of begin. Large ranges are sorted
     * afterwards with a parallel sort context.
     *
     * @param idxArray
     *            Index array to sort
     * @param begin
     *            Array with the starting index of each range
     * @param mappingArray
     *            Array with mapping ids for sorting
     */
    public static void semiSort(long[] begin, IntArray idxArray, LongArray mappingArray) {
        // Same flow as the LongArray overload, but begin is a plain Java array.
        final Queue<Integer> superNodes = new ConcurrentLinkedQueue<>();
        final ArrayInterfaceSortContext sortContext =
                ArrayInterfaceSortContext.createForSequentialSorting(idxArray, mappingArray);
        // The range count is begin.length - 1, which is already an int, so no exact conversion is
        // needed here.
        Parallel.foreach(new ThreadPool.ForEachInt(begin.length - 1) {
            @LoopName("Small")
            @Override
            public void doSegment(final int from, final int to) {
                for (int i = from; i < to; ++i) {
                    final long start = begin[i];
                    final long end = begin[i + 1];

                    // large ranges are collected and sorted later as super nodes
                    if (end - start > INIT_CAPACITY) {
                        superNodes.add(i);
                    } else {
                        sortContext.sortRange(start, end);
                    }
                }
            }
        });
        // Closed before the parallel context is created, so the two contexts are never held at the
        // same time.
        sortContext.close();
        if (!superNodes.isEmpty()) {
            sortSuperNodes(superNodes, begin, idxArray, mappingArray);
        }
    }


    /**
     * Reorders the values of the given properties according to the mapping: the value at position i becomes
     * the old value at position mapping[i]. The reordered values are written back into the properties.
     *
     * @param mapping
     *            array which points, for each new position, to the position of the old property value
     * @param properties
     *            list of properties which need to be resorted
     */
    public static void updateProperties(DataStructureFactory dataStructureFactory, List<GmProperty<?>> properties,
            LongArray mapping) {
        try (final PropertySorter ps = new PropertySorter(dataStructureFactory, properties, mapping)) {
            ps.updateProperties();
        }
    }

    // ------------------------------------------------------------------

    private static void sortSuperNodes(final Collection<Integer> superNodes, final LongArray begin,
            final IntArray idxArray, LongArray mappingArray) {
        // The capacity is the longest queued range, with INIT_CAPACITY as the seed. Every queued
        // range is longer than INIT_CAPACITY, so the result equals the largest length; queued
        // lengths of 10000 and 20000 give 20000. That lets one context cover every range.
        long capacity = superNodes.stream()
                .mapToLong(i -> begin.get(i + 1) - begin.get(i))
                .reduce(INIT_CAPACITY, Math::max);
        // try-with-resources releases the context even if one of the sorts throws.
        try (ArrayInterfaceSortContext sortContext =
                ArrayInterfaceSortContext.createForParallelSorting(idxArray, mappingArray, capacity)) {
            // Ranges are handled one after another in the queue's arbitrary order. Any parallelism
            // comes from the context itself, not from this loop.
            for (final int n : superNodes) {
                final long start = begin.get(n);
                final long end = begin.get(n + 1);

                sortContext.sortRange(start, end);
            }
        }
    }

    private static void sortSuperNodes(final Collection<Integer> superNodes, final long[] begin,
            final IntArray idxArray,
            LongArray mappingArray) {
        // Same capacity rule as the LongArray overload: the longest queued range, never below
        // INIT_CAPACITY.
        final long capacity = superNodes.stream()
                .mapToLong(i -> begin[i + 1] - begin[i])
                .reduce(INIT_CAPACITY, Math::max);
        try (ArrayInterfaceSortContext sortContext =
                ArrayInterfaceSortContext.createForParallelSorting(idxArray, mappingArray, capacity)) {
            // Each range index n was queued by the parallel loop, so n + 1 is always a valid index
            // into begin.
            for (final int n : superNodes) {
                final long start = begin[n];
                final long end = begin[n + 1];
                sortContext.sortRange(start, end);
            }
        }
    }

    /**
     * Reorders properties by gathering into scratch arrays, one field per storage kind. Each
     * scratch array is allocated on first use and reused by later properties of the same kind. For
     * example, INTEGER, VERTEX, LOCAL_DATE, TIME and indexed pooled string properties all share
     * intProperty, while LONG, EDGE, DATE and TIMESTAMP share longProperty. Reuse works because
     * every gather writes all size entries before the copy back reads them.
     */
    private static final class PropertySorter implements AutoCloseable {

        private final DataStructureFactory dataStructureFactory;
        /**
         * Element count of the first property. Every other property, and the mapping, is expected
         * to have this same length; the asserts below check it.
         */
        private final long size;
        private final List<GmProperty<?>> properties;
        /**
         * For each new position i, mapping.get(i) is the old position whose value moves to i.
         */
        private final LongArray mapping;

        private IntArray intProperty = null;
        private LongArray longProperty = null;
        private FloatArray floatProperty = null;
        private DoubleArray doubleProperty = null;
        private BooleanArray booleanProperty = null;
        private GenericArray<String> stringProperty = null;
        private MultiByteArray timeWithTimezoneProperty = null;
        private MultiByteArray timestampWithTimezoneProperty = null;
        private MultiByteArray point2DProperty = null;
        private IntVectProperty intVectProperty = null;
        private LongVectProperty longVectProperty = null;
        private FloatVectProperty floatVectProperty = null;
        private DoubleVectProperty doubleVectProperty = null;

        private PropertySorter(DataStructureFactory dataStructureFactory, List<GmProperty<?>> properties,
                LongArray mapping) {
            this.dataStructureFactory = dataStructureFactory;
            this.properties = properties;
            this.mapping = mapping;
            // With an empty list the size is 0, so updateProperties returns without touching
            // anything.
            if (properties.isEmpty()) {
                this.size = 0L;
            } else {
                this.size = properties.get(0).size();
            }
            // This check only runs when assertions are enabled. Otherwise a length mismatch is not
            // detected here.
            assert (size == 0 || size == mapping.length()) : size + " / " + mapping.length();
        }

        private void updateProperties() {
            // A zero size, from an empty list or an empty first property, means nothing needs
            // reordering and no scratch array is allocated.
            if (size == 0) {
                return;
            }
            for (final GmProperty<?> prop : properties) {
                // A positive dimension marks a vector property, which is routed by its element
                // type; everything else is treated as a scalar.
                int dimension = prop.getDimension();
                if (dimension > 0) {
                    updateVectorProperty(prop);
                } else {
                    updateScalarProperty(prop);
                }
            }
        }

        private void updateScalarProperty(GmProperty<?> prop) {
            // Each cast assumes that the property's reported type matches the interface it
            // implements. A type not listed here throws IllegalArgumentException carrying the
            // type's name.
            switch (prop.getType()) {
                case INTEGER:
                    updateProperty((GmIntegerProperty) prop);
                    break;
                case LONG:
                    updateProperty((GmLongProperty) prop);
                    break;
                case FLOAT:
                    updateProperty((GmFloatProperty) prop);
                    break;
                case DOUBLE:
                    updateProperty((GmDoubleProperty) prop);
                    break;
                case BOOLEAN:
                    updateProperty((GmBooleanProperty) prop);
                    break;
                case VERTEX:
                    updateProperty((GmNodeProperty) prop);
                    break;
                case EDGE:
                    updateProperty((GmEdgeProperty) prop);
                    break;
                case STRING:
                    updateProperty((GmStringProperty) prop);
                    break;
                case DATE:
                    updateProperty((GmDateProperty) prop);
                    break;
                case LOCAL_DATE:
                    updateProperty((GmLocalDateProperty) prop);
                    break;
                case TIME:
                    updateProperty((GmTimeProperty) prop);
                    break;
                case TIMESTAMP:
                    updateProperty((GmTimestampProperty) prop);
                    break;
                case TIME_WITH_TIMEZONE:
                    updateProperty((GmTimeWithTimezoneProperty) prop);
                    break;
                case TIMESTAMP_WITH_TIMEZONE:
                    updateProperty((GmTimestampWithTimezoneProperty) prop);
                    break;
                case POINT2D:
                    updateProperty((GmPoint2DProperty) prop);
                    break;
                default:
                    throw new IllegalArgumentException(prop.getType().toString());
            }
        }

        private void updateVectorProperty(GmProperty<?> prop) {
            // Only int, long, float and double vectors are handled; any other element type raises
            // IllegalStateException with a localized message.
            switch (prop.getType()) {
                case INTEGER:
                    updateProperty((IntVectProperty) prop);
                    break;
                case LONG:
                    updateProperty((LongVectProperty) prop);
                    break;
                case FLOAT:
                    updateProperty((FloatVectProperty) prop);
                    break;
                case DOUBLE:
                    updateProperty((DoubleVectProperty) prop);
                    break;
                default:
                    throw new IllegalStateException(
                            ErrorMessages.getMessage("INVALID_VECTOR_TYPE", prop.getType()));
            }
        }

        private void updateProperty(IntVectProperty prop) {
            int dimension = prop.getDimension();
            // The vector scratch is reused only when its dimension matches. Otherwise the old one
            // is closed and a new one is sized for this property. Properties of dimensions 3, 3
            // and 5 allocate twice: the second reuses the first, and the third replaces it.
            if (intVectProperty == null || intVectProperty.getDimension() != dimension) {
                assert prop.size() == size;
                AutoCloseableHelper.closeAll(intVectProperty);
                intVectProperty = new IntVectProperty(dataStructureFactory, size, dimension);
            } else {
                assert (intVectProperty.size() == size);
            }
            sortProperty(prop, intVectProperty);
            // The copy back works on the flat backing arrays, so it moves size * dimension
            // elements; size 4 and dimension 3 gives 12.
            ArrayUtils.arrayCopyParallel(
                    intVectProperty.getBackingArray(), 0,
                    prop.getBackingArray(), 0, size * dimension);
        }

        private void updateProperty(LongVectProperty prop) {
            int dimension = prop.getDimension();
            // The same reuse rule by dimension applies as for int vectors.
            if (longVectProperty == null || longVectProperty.getDimension() != prop.getDimension()) {
                assert prop.size() == size;
                AutoCloseableHelper.closeAll(longVectProperty);
                longVectProperty = new LongVectProperty(dataStructureFactory, prop.size(), dimension);
            } else {
                assert (longVectProperty.size() == size);
            }
            // Gathers into the scratch first, because writing straight into prop would overwrite
            // values that later positions still need to read.
            sortProperty(prop, longVectProperty);
            ArrayUtils.arrayCopyParallel(
                    longVectProperty.getBackingArray(), 0,
                    prop.getBackingArray(), 0, size * dimension);
        }

        private void updateProperty(FloatVectProperty prop) {
            int dimension = prop.getDimension();
            // The scratch is reallocated whenever the dimension changes, so the copy back length
            // size * dimension always fits it.
            if (floatVectProperty == null || floatVectProperty.getDimension() != dimension) {
                assert prop.size() == size;
                AutoCloseableHelper.closeAll(floatVectProperty);
                floatVectProperty = new FloatVectProperty(dataStructureFactory, prop.size(), prop.getDimension());
            } else {
                assert (floatVectProperty.size() == size);
            }
            sortProperty(prop, floatVectProperty);
            ArrayUtils.arrayCopyParallel(
                    floatVectProperty.getBackingArray(), 0,
                    prop.getBackingArray(), 0, size * dimension);
        }

        private void updateProperty(DoubleVectProperty prop) {
            int dimension = prop.getDimension();
            // This property's values replace the previous double vector scratch only when the
            // dimension differs; equal dimensions reuse it.
            if (doubleVectProperty == null || doubleVectProperty.getDimension() != dimension) {
                assert prop.size() == size;
                AutoCloseableHelper.closeAll(doubleVectProperty);
                doubleVectProperty = new DoubleVectProperty(dataStructureFactory, prop.size(), prop.getDimension());
            } else {
                assert (doubleVectProperty.size() == size);
            }
            sortProperty(prop, doubleVectProperty);
            ArrayUtils.arrayCopyParallel(
                    doubleVectProperty.getBackingArray(), 0,
                    prop.getBackingArray(), 0, size * dimension);
        }

        /**
         * Vertex values share the int scratch with integer, local date, time and pooled string
         * properties.
         */
        private void updateProperty(GmNodeProperty prop) {
            if (intProperty == null) {
                // NO_INIT is enough, because the gather loop writes every index from 0 to size - 1
                // before anything reads it.
                intProperty = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
            } else {
                assert (intProperty.length() == size);
            }
            sortProperty(prop, intProperty);
            // Overwrites all size values of prop with the gathered order. This leaves the scratch
            // free for the next property that uses it.
            GmPropertyUtil.setAllParallel(prop, 0, intProperty, 0, size);
        }

        private void updateProperty(GmEdgeProperty prop) {
            // Edge values share the long scratch with long, date and timestamp properties.
            if (longProperty == null) {
                longProperty = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
            } else {
                assert (longProperty.length() == size);
            }
            sortProperty(prop, longProperty);
            GmPropertyUtil.setAllParallel(prop, 0, longProperty, 0, size);
        }

        private void updateProperty(GmIntegerProperty prop) {
            if (intProperty == null) {
                intProperty = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
            } else {
                assert (intProperty.length() == size);
            }
            sortProperty(prop, intProperty);
            GmPropertyUtil.setAllParallel(prop, 0, intProperty, 0, size);
        }

        private void updateProperty(GmLongProperty prop) {
            if (longProperty == null) {
                longProperty = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
            } else {
                assert (longProperty.length() == size);
            }
            sortProperty(prop, longProperty);
            GmPropertyUtil.setAllParallel(prop, 0, longProperty, 0, size);
        }

        private void updateProperty(GmFloatProperty prop) {
            if (floatProperty == null) {
                floatProperty = dataStructureFactory.allocateFloatArray(size, Initialize.NO_INIT);
            } else {
                assert (floatProperty.length() == size);
            }
            sortProperty(prop, floatProperty);
            GmPropertyUtil.setAllParallel(prop, 0, floatProperty, 0, size);
        }

        private void updateProperty(GmDoubleProperty prop) {
            if (doubleProperty == null) {
                doubleProperty = dataStructureFactory.allocateDoubleArray(size, Initialize.NO_INIT);
            } else {
                assert (doubleProperty.length() == size);
            }
            sortProperty(prop, doubleProperty);
            GmPropertyUtil.setAllParallel(prop, 0, doubleProperty, 0, size);
        }

        private void updateProperty(GmBooleanProperty prop) {
            if (booleanProperty == null) {
                booleanProperty = dataStructureFactory.allocateBooleanArray(size, Initialize.NO_INIT);
            } else {
                assert (booleanProperty.length() == size);
            }
            sortProperty(prop, booleanProperty);
            GmPropertyUtil.setAllParallel(prop, 0, booleanProperty, 0, size);
        }

        private void updateProperty(GmDateProperty prop) {
            // Date values are carried as the long returned by getTime, so they can share the long
            // scratch.
            if (longProperty == null) {
                longProperty = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
            } else {
                assert (longProperty.length() == size);
            }
            sortProperty(prop, longProperty);
            GmPropertyUtil.setAllParallel(prop, 0, longProperty, 0, size);
        }

        private void updateProperty(GmLocalDateProperty prop) {
            // Local dates travel as the int returned by getTime.
            if (intProperty == null) {
                intProperty = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
            } else {
                assert (intProperty.length() == size);
            }
            sortProperty(prop, intProperty);
            GmPropertyUtil.setAllParallel(prop, 0, intProperty, 0, size);
        }

        private void updateProperty(GmTimeProperty prop) {
            // Time values likewise travel as ints, in the shared int scratch.
            if (intProperty == null) {
                intProperty = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
            } else {
                assert (intProperty.length() == size);
            }
            sortProperty(prop, intProperty);
            GmPropertyUtil.setAllParallel(prop, 0, intProperty, 0, size);
        }

        private void updateProperty(GmTimestampProperty prop) {
            // Timestamps are moved as the long from getTime.
            if (longProperty == null) {
                longProperty = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
            } else {
                assert (longProperty.length() == size);
            }
            sortProperty(prop, longProperty);
            GmPropertyUtil.setAllParallel(prop, 0, longProperty, 0, size);
        }

        private void updateProperty(GmTimeWithTimezoneProperty prop) {
            if (timeWithTimezoneProperty == null) {
                // Each entry holds TIME_WITH_TIMEZONE_ENTRY_SIZE bytes: the time at byte 0 and the
                // offset at TIMEZONE_PART_OFFSET, as filled in by the matching sortProperty.
                timeWithTimezoneProperty =
                        dataStructureFactory.allocateMultiByteArray(size,
                                TimeWithTimezoneProperty.TIME_WITH_TIMEZONE_ENTRY_SIZE, Initialize.NO_INIT);
            } else {
                assert (timeWithTimezoneProperty.length() == size);
            }
            sortProperty(prop, timeWithTimezoneProperty);
            GmPropertyUtil.setAllParallel(prop, 0, timeWithTimezoneProperty, 0, size);
        }

        private void updateProperty(GmTimestampWithTimezoneProperty prop) {
            if (timestampWithTimezoneProperty == null) {
                // This scratch is kept apart from the time-with-timezone one because its entries
                // have a different size and layout.
                timestampWithTimezoneProperty =
                        dataStructureFactory.allocateMultiByteArray(size,
                                TimestampWithTimezoneProperty.TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE, Initialize.NO_INIT);
            } else {
                assert (timestampWithTimezoneProperty.length() == size);
            }
            sortProperty(prop, timestampWithTimezoneProperty);
            GmPropertyUtil.setAllParallel(prop, 0, timestampWithTimezoneProperty, 0, size);
        }

        private void updateProperty(GmPoint2DProperty prop) {
            if (point2DProperty == null) {
                // Each entry holds the longitude at byte 0 and the latitude at LATITUDE_OFFSET, in
                // POINT2D_ENTRY_SIZE bytes.
                point2DProperty = dataStructureFactory.allocateMultiByteArray(size, Point2DProperty.POINT2D_ENTRY_SIZE,
                        Initialize.NO_INIT);
            } else {
                assert (point2DProperty.length() == size);
            }
            sortProperty(prop, point2DProperty);
            GmPropertyUtil.setAllParallel(prop, 0, point2DProperty, 0, size);
        }

        private void updateProperty(GmStringProperty prop) {
            // The exact class is compared, so subclasses of either string implementation fall
            // through to the generic branch below.
            if (prop.getClass() == SingleValueStringProperty.class) {
                // no need to allocate and copy anything
                return;
            }
            // For pooled strings only the int pool indices are reordered; the string values
            // themselves stay where they are.
            if (prop.getClass() == IndexedPooledStringProperty.class) {
                if (intProperty == null) {
                    intProperty = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
                } else {
                    assert (intProperty.length() == size);
                }
                sortProperty((IndexedPooledStringProperty) prop, intProperty);
                GmPropertyUtil.setAllParallel(prop, 0, intProperty, 0, size);
            } else {
                // Any other string property is gathered as String objects into a generic scratch
                // array.
                if (stringProperty == null) {
                    stringProperty = dataStructureFactory.allocateGenericArray(size, String.class, Initialize.NO_INIT);
                } else {
                    assert (stringProperty.length() == size);
                }
                sortProperty(prop, stringProperty);
                GmPropertyUtil.setAllParallel(prop, 0, stringProperty, 0, size);
            }
        }

        /**
         * Gathers destination[i] = source[mapping[i]]. With mapping [2, 0, 1] and source [a, b,
         * c], the destination becomes [c, a, b]. Reads come from the untouched source, which is
         * why a separate destination is needed.
         */
        private void sortProperty(final IntVectProperty source, final IntVectProperty destination) {
            int dimension = source.getDimension();
            // Checked only when assertions are enabled; the caller already reallocates the
            // destination on any dimension mismatch.
            assert (dimension == destination.getDimension());
            // copy old values
            Parallel.foreach(new ThreadPool.ForEachLong(destination.size()) {
                @LoopName("IntVectProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Each i is written by exactly one loop segment, so segments never write
                        // the same entry.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final LongVectProperty source, final LongVectProperty destination) {
            int dimension = source.getDimension();
            assert (dimension == destination.getDimension());
            // copy old values
            Parallel.foreach(new ThreadPool.ForEachLong(destination.size()) {
                @LoopName("LongVectProp")
                @Override
                public void doSegment(final long from, final long to) {
                    // Runs over all size entries of the destination, so the NO_INIT allocation is
                    // fully overwritten.
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final FloatVectProperty source, final FloatVectProperty destination) {
            int dimension = source.getDimension();
            assert (dimension == destination.getDimension());
            Parallel.foreach(new ThreadPool.ForEachLong(destination.size()) {
                @LoopName("FloatVectProp")
                @Override
                public void doSegment(final long from, final long to) {
                    // The same gather is applied per whole vector entry, indexed by position
                    // rather than by backing-array offset.
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final DoubleVectProperty source, final DoubleVectProperty destination) {
            int dimension = source.getDimension();
            assert (dimension == destination.getDimension());
            Parallel.foreach(new ThreadPool.ForEachLong(destination.size()) {
                @LoopName("DoubleVectProp")
                @Override
                public void doSegment(final long from, final long to) {
                    // Reads use the old position from mapping, writes use the new position i.
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final IndexedPooledStringProperty prop, final IntArray destination) {
            // The property's internal index array is read directly, so the strings are never
            // looked up.
            final IntArray indexArray = prop.getIndexArray();

            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("IndexedStringProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Moves the pool index at the old position to position i; the copy back
                        // then installs these indices into prop.
                        destination.set(i, indexArray.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmNodeProperty source, final IntArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("NodeProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Vertex values are gathered like plain ints.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmIntegerProperty source, final IntArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("IntProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // The loop length comes from the destination, which the caller's assert
                        // ties to size.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmEdgeProperty source, final LongArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {

                @LoopName("EdgeProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Edge values are gathered like plain longs.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmLongProperty source, final LongArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("LongProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmFloatProperty source, final FloatArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("FloatProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Float values are gathered in the same way as the int case, into the
                        // float scratch.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmDoubleProperty source, final DoubleArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("DoubleProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmBooleanProperty source, final BooleanArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("BooleanProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Boolean values are gathered in the same way into the boolean scratch.
                        destination.set(i, source.get(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmDateProperty source, final LongArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("DateProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Dates are stored as the long from getTime; setAllParallel later turns
                        // them back into date values of prop.
                        destination.set(i, source.getTime(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmLocalDateProperty source, final IntArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("LocalDateProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Local dates move as their int getTime value.
                        destination.set(i, source.getTime(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmTimeProperty source, final IntArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("TimeProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Times move as their int getTime value.
                        destination.set(i, source.getTime(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmTimestampProperty source, final LongArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("TimestampProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Timestamps move as their long getTime value.
                        destination.set(i, source.getTime(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmTimeWithTimezoneProperty source, final MultiByteArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("TimeWithTimezoneProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Both parts are written for each entry, at the same byte offsets that the
                        // multi-byte allocation's entry size provides for.
                        destination.setInt(i, 0, source.getTime(mapping.get(i)));
                        destination.setInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET,
                                source.getOffset(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmTimestampWithTimezoneProperty source, final MultiByteArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("TimestampWithTimezoneProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // The timestamp long goes at byte 0 and the offset int at
                        // TIMEZONE_PART_OFFSET.
                        destination.setLong(i, 0, source.getTimestamp(mapping.get(i)));
                        destination.setInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET,
                                source.getOffset(mapping.get(i)));
                    }
                }
            });
        }

        private void sortProperty(final GmPoint2DProperty source, final MultiByteArray destination) {
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("Point2DProp")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        // Both coordinates are written at fixed byte offsets within each entry.
                        destination.setDouble(i, 0, source.getLongitude(mapping.get(i)));
                        destination.setDouble(i, Point2DProperty.LATITUDE_OFFSET, source.getLatitude(mapping.get(i)));
                    }
                }
            });
        }


        /**
         * This generic gather serves the string case, with 64-bit positions over a GenericArray.
         */
        private <T> void sortProperty(final GmProperty<T> source, final GenericArray<T> destination) {
            // copy old values
            Parallel.foreach(new ThreadPool.ForEachLong(destination.length()) {
                @LoopName("GenericProp-64")
                @Override
                public void doSegment(final long from, final long to) {
                    for (long i = from; i < to; ++i) {
                        destination.set(i, source.GET(mapping.get(i)));
                    }
                }
            });
        }

        /**
         * This variant gathers into a plain Java array, so its length is limited to the int range
         * and positions are int.
         */
        private <T> void sortProperty(final GmProperty<T> source, final Object destination[]) {
            Parallel.foreach(new ThreadPool.ForEachInt(destination.length) {
                @LoopName("GenericProp-32")
                @Override
                public void doSegment(final int from, final int to) {
                    for (int i = from; i < to; ++i) {
                        destination[i] = source.GET(mapping.get(i));
                    }
                }
            });
        }

        @Override
        public void close() {
            // Frees every scratch array this sorter holds. updateProperties calls this through
            // try-with-resources, even when an update throws.
            AutoCloseableHelper.closeAll(new MemoryResource[] {
                    intProperty,
                    longProperty,
                    floatProperty,
                    doubleProperty,
                    booleanProperty,
                    stringProperty,
                    timeWithTimezoneProperty,
                    timestampWithTimezoneProperty,
                    point2DProperty,
                    intVectProperty,
                    longVectProperty,
                    floatVectProperty,
                    doubleVectProperty});
        }
    }
}
