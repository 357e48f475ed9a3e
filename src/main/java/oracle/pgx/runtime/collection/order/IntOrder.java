/*
 * Narrows the int sequence contract to orders of distinct elements and reports DISTINCT and
 * NONNULL, alongside IMMUTABLE, as default stream characteristics.
 */
package oracle.pgx.runtime.collection.order;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.sequence.IntSequence;

/**
 * A {@link IntOrder} is a {@link IntSequence} without duplicates.
 */
public interface IntOrder extends IntSequence {
    @Override
    boolean contains(int element);

    @Override
    void pushBack(int element);

    @Override
    void pushFront(int element);

    @Override
    IntOrder clone();

    @Override
    default int streamCharacteristics() {
        return Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.DISTINCT;
    }
}
