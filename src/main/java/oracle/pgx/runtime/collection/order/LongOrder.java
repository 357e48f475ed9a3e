/*
 * Narrows the long sequence contract to orders of distinct elements and reports DISTINCT and
 * NONNULL, alongside IMMUTABLE, as default stream characteristics.
 */
package oracle.pgx.runtime.collection.order;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.sequence.LongSequence;

/**
 * A {@link LongOrder} is a {@link LongSequence} without duplicates.
 */
public interface LongOrder extends LongSequence {
    @Override
    boolean contains(long element);

    @Override
    void pushBack(long element);

    @Override
    void pushFront(long element);

    @Override
    LongOrder clone();

    @Override
    default int streamCharacteristics() {
        return Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.DISTINCT;
    }
}
