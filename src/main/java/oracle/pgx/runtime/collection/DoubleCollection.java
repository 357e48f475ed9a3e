/*
 * A collection of primitive doubles whose stream is built from its iterator. The iterator is
 * wrapped in a spliterator of unknown size with the streamCharacteristics flags, and that feeds a
 * sequential DoubleStream. contains(double) and addAll run over that stream. The boxed contains
 * and remove unbox their argument and call the primitive forms.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.doubles.DoubleIterable;
import it.unimi.dsi.fastutil.doubles.DoubleSpliterator;
import it.unimi.dsi.fastutil.doubles.DoubleSpliterators;

import java.util.Objects;
import java.util.Spliterator;
import java.util.stream.DoubleStream;
import java.util.stream.StreamSupport;

/**
 * Interface for double collections.
 */
public interface DoubleCollection extends GmCollection<Double>, DoubleIterable, Cloneable {

    /**
     * See {@link java.util.Collection#contains(Object)}
     */
    default boolean contains(double element) {
        // The match uses ==, so NaN is never found, and 0.0 matches -0.0.
        return stream().anyMatch(v -> v == element);
    }

    /**
     * See {@link java.util.Collection#contains(Object)}
     */
    @Override
    default boolean contains(Object element) {
        Objects.requireNonNull(element);
        // An argument that is not a Double throws ClassCastException.
        return contains(((Double) element).doubleValue());
    }

    /**
     * See {@link java.util.Collection#add(Object)}
     */
    boolean add(double element);

    /**
     * See {@link java.util.Set#remove(Object)}
     */
    boolean remove(double element);

    /**
     * See {@link java.util.Collection#remove(Object)}
     */
    @Override
    default boolean remove(Object element) {
        Objects.requireNonNull(element);
        return remove(((Double) element).doubleValue());
    }

    /**
     * See {@link java.util.Collection#addAll(Collection)}
     */
    default boolean addAll(DoubleCollection other) {
        // count() consumes the whole stream, so every element of other is offered to add. The
        // result is true if any add returned true: for {1.0} plus [1.0, 2.0], the adds return
        // false and then true, the count is 1, and the result is true.
        return other.stream().filter(this::add).count() > 0;
    }

    /**
     * See {@link java.util.Collection#clear()}
     */
    void clear();

    /**
     * See {@link java.util.Collection#size()}
     */
    long size();

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    DoubleCollection clone();

    /**
     * See {@link java.util.Collection#isEmpty()}
     */
    @Override
    default boolean isEmpty() {
        return size() == 0;
    }


    @Override
    default DoubleSpliterator spliterator() {
        // The size is not given to the spliterator, so a stream cannot use it to split or size
        // ahead of time.
        return DoubleSpliterators.asSpliteratorUnknownSize(iterator(), streamCharacteristics());
    }

    /**
     * The characteristics of collection's {@link DoubleStream}'s created by {@link #stream()}
     */
    default int streamCharacteristics() {
        // By default the collection reports NONNULL and IMMUTABLE. An implementation whose
        // contents can change during a stream can override this.
        return Spliterator.NONNULL | Spliterator.IMMUTABLE;
    }

    /**
     * See {@link java.util.Collection#stream()}
     */
    default DoubleStream stream() {
        // The stream is always sequential here, and the false argument is the parallel flag.
        return StreamSupport.doubleStream(spliterator(), /* parallel */ false);
    }
}
