package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;
import it.unimi.dsi.fastutil.objects.ObjectBigList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

/**
 * A BigObjectList implementation that keeps elements in segments of {@link #ARRAY_SIZE} size.
 * The list grows by allocating new segments and removes segments upon shrinking.
 *
 * @param <T> Type of the list items
 *
 */
public class OnHeapBigObjectSegmentList<T> implements BigObjectList<T> {

    /**
     * Rough per-reference estimate used only by getSizeInBytes.
     */
    private static final int ESTIMATED_TYPE_SIZE = 8;
    private static final int ARRAY_SIZE = 128 * 1024;
    /**
     * List of individual arrays.
     */
    private final ObjectBigList<T[]> segments = new ObjectBigArrayBigList<>();

    private final IntFunction<T[]> arrayConstructor;

    /**
     * Direct pointer to the current segment
     */
    private T[] currentSegment;
    /**
     * Offset in current array. We should increase currentOffset and current with each add, and reset currentOffset when a new segment is taken
     */
    private int currentOffset;
    /**
     * Index of the first free index in the array list
     */
    private long current = 0L;

    /**
     * Constructs a segment list with the given array constructor and a single empty segment.
     *
     * @param arrayConstructor function to construct independent arrays
     */
    public OnHeapBigObjectSegmentList(IntFunction<T[]> arrayConstructor) {
        this.arrayConstructor = arrayConstructor;
        addSegment();
    }


    /**
     * Constructs a segment list as a copy of another one; every segment is cloned.
     *
     * @param otherList list to copy
     */
    protected OnHeapBigObjectSegmentList(OnHeapBigObjectSegmentList<T> otherList) {
        // Segments are cloned shallowly: the arrays are new, the elements are shared with the
        // other list.
        otherList.segments.forEach(segment -> this.segments.add(segment.clone()));
        arrayConstructor = otherList.arrayConstructor;
        // The current segment is the clone of the segment the other list is currently filling.
        currentSegment = this.segments.get(getSegmentIndex(otherList.current - otherList.currentOffset));
        currentOffset = otherList.currentOffset;
        current = otherList.current;
    }

    /**
     * Constructs a segment list with the given array constructor and an initial size.
     *
     * @param arrayConstructor function to construct independent arrays
     * @param initialSize      initial size of the list
     */
    public OnHeapBigObjectSegmentList(IntFunction<T[]> arrayConstructor, long initialSize) {
        this(arrayConstructor);
        reserveInternal(initialSize);
    }

    /**
     * With ARRAY_SIZE 131072, index 300000 lies in segment 2 at offset 37856.
     */
    private static long getSegmentIndex(long index) {
        return index / ARRAY_SIZE;
    }

    private static int getOffset(long index) {
        return (int) (index % ARRAY_SIZE);
    }

    private T[] getSegmentForIndex(long index) {
        return segments.get(getSegmentIndex(index));
    }

    @Override
    public void set(long index, T element) {
        assert index < current : index;
        T[] objects = getSegmentForIndex(index);
        int offset = getOffset(index);

        objects[offset] = storeInternal(element);
    }

    /**
     * Store element internally. Subclasses can override this method to store element in some internal data structures.
     *
     * @param element element to be stored
     * @return the reference to the stored element
     */
    protected T storeInternal(T element) {
        return element;
    }

    @Override
    public T get(long index) {
        assert index < current : index;
        T[] objects = getSegmentForIndex(index);
        int offset = getOffset(index);

        return objects[offset];
    }

    @Override
    public void add(T element) {
        checkAndAddSegment();
        currentSegment[currentOffset] = storeInternal(element);

        currentOffset++;
        current++;
    }

    private void checkAndAddSegment() {
        if (currentOffset >= ARRAY_SIZE) {
            addSegment();
        }
    }

    /**
     * After clear or shrink, segments beyond current may still exist; reuse the one that already
     * covers current instead of allocating another.
     */
    private void addSegment() {
        long currentSegmentIndex = getSegmentIndex(current);
        if (segments.size64() > currentSegmentIndex) {
            // simple rollback instead of removing all segments after
            // clearing
            currentSegment = segments.get(currentSegmentIndex);
            currentOffset = 0;
            return;
        }

        T[] newSegment = arrayConstructor.apply(ARRAY_SIZE);
        segments.add(newSegment);
        currentSegment = newSegment;
        currentOffset = 0;
    }

    @Override
    public void addAll(Collection<T> collection) {
        collection.forEach(this::add);
    }

    @Override
    public boolean contains(T element) {
        for (T t : this) {
            if (Objects.equals(t, element)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Drops all segments and then reallocates one, so the list is never left without a current
        // segment.
        segments.clear();
        current = 0;
        currentOffset = 0;
        currentSegment = null;
        addSegment();
    }

    @Override
    public boolean isEmpty() {
        return current == 0;
    }

    @Override
    public long size() {
        return current;
    }

    /**
     * The iterator captures the size now, so later adds are not seen by it.
     */
    @Override
    public Iterator<T> iterator() {
        return new OnHeapBigObjectSegmentListIterator<>(segments.iterator(), current);
    }

    @Override
    public void reserve(long size) {
        if (size >= size()) {
            reserveInternal(size);
        }
    }


    /**
     * Sets the size and moves currentSegment and currentOffset to it; elements in slots that grow
     * into range are whatever the segment already held, null in fresh segments.
     */
    @Override
    public void resize(long newSize, boolean initialize) {
        // we don't have initialization for Object type
        reserveInternal(newSize);
        current = newSize;
        currentSegment = segments.get(getSegmentIndex(newSize));
        currentOffset = getOffset(newSize);
    }

    /**
     * Keeps exactly index(newSize)+1 segments; e.g. newSize 131072 needs 2 segments because the
     * boundary index starts a new one.
     */
    private void reserveInternal(long newSize) {
        long newSegmentsCount = getSegmentIndex(newSize) + 1;
        long currentSegmentsCount = segments.size64();

        if (newSegmentsCount == currentSegmentsCount) {
            return;
        }

        if (newSegmentsCount < currentSegmentsCount) {
            shrinkTo(newSegmentsCount);
        } else {
            growTo(newSegmentsCount);
        }
    }

    private void growTo(long segmentsCount) {
        long currentSegmentCount = segments.size64();
        assert segmentsCount > currentSegmentCount: segmentsCount;
        for (long i = currentSegmentCount; i < segmentsCount; i++) {
            T[] segment = arrayConstructor.apply(ARRAY_SIZE);
            segments.add(segment);
        }
    }

    private void shrinkTo(long segmentsCount) {

        long currentSegmentCount = segments.size64();
        assert segmentsCount < currentSegmentCount: segmentsCount;

        // Removes from the end so remaining segment indexes stay unchanged.
        for (long last = currentSegmentCount - 1; last >= segmentsCount; last--) {
            segments.remove(last);
        }
    }

    @Override
    public void swap(long a, long b) {
        assert a < current: a;
        assert b < current: b;

        T[] segmentForA = getSegmentForIndex(a);
        int offsetForA = getOffset(a);
        T valueA = segmentForA[offsetForA];

        T[] segmentForB = getSegmentForIndex(b);
        int offsetForB = getOffset(b);
        T valueB = segmentForB[offsetForB];

        segmentForA[offsetForA] = valueB;
        segmentForB[offsetForB] = valueA;
    }

    @Override
    public OnHeapBigObjectSegmentList<T> clone() {
        return new OnHeapBigObjectSegmentList<>(this);
    }

    @Override
    public void close() {
        segments.clear();
        currentOffset = 0;
        current = 0L;
        currentSegment = null;
    }

    /**
     * Counts full capacity of every segment, not the number of elements: 2 segments give
     * 8*131072*2 = 2097152 bytes.
     */
    @Override
    public long getSizeInBytes() {
        return ESTIMATED_TYPE_SIZE * ARRAY_SIZE * segments.size();
    }

    /**
     * Compares element by element with any BigObjectList or List; the lengths must match as well.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BigObjectList || obj instanceof List)) {
            return false;
        }

        Iterable<T> other = ((Iterable<T>) obj);
        Iterator<T> thisIterator = this.iterator();
        Iterator<T> otherIterator = other.iterator();

        while (thisIterator.hasNext() && otherIterator.hasNext()) {
            T thisValue = thisIterator.next();
            T otherValue = otherIterator.next();
            if (!Objects.equals(thisValue, otherValue)) {
                return false;
            }
        }

        return thisIterator.hasNext() == otherIterator.hasNext();
    }

    /**
     * Hashes the elements, which follows the element-wise equals.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        for (T t : this) {
            hash = 31 * hash + Objects.hashCode(t);
        }
        return hash;
    }

    private final static class OnHeapBigObjectSegmentListIterator<T> implements Iterator<T> {

        private final Iterator<T[]> values;
        private final long listCurrent;
        private T[] currentSegment;
        private int currentOffset;
        private long current = 0;

        public OnHeapBigObjectSegmentListIterator(Iterator<T[]> values, long listCurrent) {
            this.values = values;
            this.listCurrent = listCurrent;
            currentOffset = 0;
        }

        @Override
        public boolean hasNext() {
            return current < listCurrent;
        }

        /**
         * A new segment is pulled on the first call and whenever the previous one is used up.
         */
        @Override
        public T next() {
            if (currentSegment == null || currentOffset >= OnHeapBigObjectSegmentList.ARRAY_SIZE) {
                currentSegment = values.next();
                currentOffset = 0;
            }
            T value = currentSegment[currentOffset];
            currentOffset++;
            current++;

            return value;
        }
    }

}
