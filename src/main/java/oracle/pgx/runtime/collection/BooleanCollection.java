package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.booleans.BooleanIterable;
import it.unimi.dsi.fastutil.booleans.BooleanIterator;
import it.unimi.dsi.fastutil.booleans.BooleanSpliterator;
import it.unimi.dsi.fastutil.booleans.BooleanSpliterators;

import java.util.Objects;
import java.util.Spliterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Interface for boolean collections.
 */
public interface BooleanCollection extends GmCollection<Boolean>, BooleanIterable, Cloneable {

    /**
     * See {@link java.util.Collection#contains(Object)}
     */
    default boolean contains(boolean element) {
        // Linear scan through the stream; subtypes may override this with a faster lookup.
        return stream().anyMatch(v -> v == element);
    }

    /**
     * See {@link java.util.Collection#contains(Object)}
     */
    @Override
    default boolean contains(Object element) {
        // A null argument throws instead of returning false; any non-Boolean argument fails at the
        // cast.
        Objects.requireNonNull(element);
        return contains(((Boolean) element).booleanValue());
    }

    /**
     * See {@link java.util.Collection#add(Object)}
     */
    boolean add(boolean element);

    /**
     * See {@link java.util.Set#remove(Object)}
     */
    boolean remove(boolean element);

    /**
     * See {@link java.util.Collection#remove(Object)}
     */
    @Override
    default boolean remove(Object element) {
        Objects.requireNonNull(element);
        return remove(((Boolean) element).booleanValue());
    }

    /**
     * See {@link java.util.Collection#addAll(Collection)}
     */
    default boolean addAll(BooleanCollection other) {
        // Every element is offered through add, and count() forces the whole stream to run; the
        // result is true if at least one add returned true.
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
    BooleanCollection clone();

    /**
     * See {@link java.util.Collection#isEmpty()}
     */
    @Override
    default boolean isEmpty() {
        return size() == 0;
    }


    /**
     * @return the type-specific iterator over this collection, the same as {@code iterator()}
     */
    default BooleanIterator booleanIterator() {
        return iterator();
    }

    @Override
    default BooleanSpliterator spliterator() {
        // The size is left unknown, so streams cannot presize or split evenly.
        return BooleanSpliterators.asSpliteratorUnknownSize(iterator(), streamCharacteristics());
    }

    /**
     * The characteristics of collection's {@link Stream}'s created by {@link #stream()}
     */
    default int streamCharacteristics() {
        // IMMUTABLE is declared for every stream, so the collection must not be modified while a
        // stream is open.
        return Spliterator.NONNULL | Spliterator.IMMUTABLE;
    }

    /**
     * See {@link java.util.Collection#stream()}
     */
    default Stream<Boolean> stream() {
        return StreamSupport.stream(spliterator(), /* parallel */ false);
    }
}
