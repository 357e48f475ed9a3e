package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.sequence.GenericSequence;

/**
 * Interface for a sequence with unique elements.
 *
 * @param <T> type of the elements in the sequence
 */
public interface GenericOrder<T> extends GenericSequence<T> {
    @Override
    void pushBack(T element);

    @Override
    void pushFront(T element);

    @Override
    GenericOrder<T> clone();

    /**
     * These stream flags are shared by every order of this element type.
     */
    @Override
    default int streamCharacteristics() {
        return 1281;
    }
}
