package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntSpliterator;
import it.unimi.dsi.fastutil.ints.IntSpliterators;

import java.util.Objects;
import java.util.Spliterator;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * A collection specialized for storing elements of primitive type {@code int}
 * It extends {@code GmCollection<Integer>} and {@code IntIterable}.
 */
public interface IntCollection extends GmCollection<Integer>, IntIterable, Cloneable {

    // positive / negative check methods
    /**
     * Check if an element is contained
     *
     * @param elem element to test
     * @return true if and only if {@code elem} is contained
     */
    public default boolean contains(int elem) {
        // The default scans every element, so it costs linear time; implementations with a faster
        // lookup should override it.
        return this.stream().anyMatch(num -> num == elem);
    }

    // positive methods insertion methods
    /**
     * Adds an element and returns {@code true} if it wasn't present.
     *
     * @param elem element to add
     * @return {@code true} if and only if the element was not present (and hence the size of the collection has been increased)
     */
    public boolean add(int elem);

    // positive methods deletion methods
    /**
     * Removes an element (if present) and returns {@code true} if it was indeed removed.
     *
     * @param elem element to remove
     * @return {@code true} if and only if the element was present and was removed (and hence the size of the collection has been decreased)
     */
    public boolean remove(int elem);

    // Methods from GmCollection
    @Override
    public default boolean contains(Object o) {
        // A null argument throws NullPointerException and a non-Integer throws ClassCastException,
        // so false is never returned for a wrong type.
        return this.contains(((Integer) (Objects.requireNonNull(o))).intValue());
    }

    // Methods from GmCollection
    @Override
    public default boolean remove(Object o) {
        return this.remove(((Integer) (Objects.requireNonNull(o))).intValue());
    }

    // Add the methods of java.util.Collection.
    /**
     * Add all elements of other collection (in any order).
     *
     * @param other collection
     * @return {@code true} if and only if at least one element of {@code other} was not present (and hence the size was increased)
     */
    public default boolean addAll(IntCollection other) {
        // count() is a terminal operation that forces add to run for every element; a
        // short-circuiting anyMatch would stop after the first new element and leave the rest
        // unadded.
        return other.stream().filter(this::add).count()>0;
    }

    /**
     * Clear the collection
     */
    @Override
    public void clear();

    // Methods from GmCollection
    /**
     * @return the number of elements this collection contains
     */
    @Override
    public long size();

    /**
     * Cloneable interface
     */
    @Override
    public IntCollection clone();

    // Default implementation of java.util.Collection
    @Override
    public default boolean isEmpty() {
        return size() == 0;
    }

    /**
     * {@code Spliterator} interface
     */
    @Override
    public default IntSpliterator spliterator() {
        // The size is not reported, so the stream cannot presize or split by count. The
        // characteristics come from streamCharacteristics so that implementations can change them.
        return IntSpliterators.asSpliteratorUnknownSize(intIterator(), streamCharacteristics());
    }

    /**
     * @return the bitwise characteristics for creating stream out of collection.
     */
    public default int streamCharacteristics() {
        // IMMUTABLE declares that the source is not changed while the stream runs; a collection
        // that is modified during streaming breaks this promise.
        return Spliterator.IMMUTABLE | Spliterator.NONNULL;
    }

    /**
     * {@code Stream} interface
     */
    public default IntStream stream() {
        // The stream is sequential, so the add calls inside addAll run one at a time.
        return StreamSupport.intStream(spliterator(), false);
    }
}
