/*
 * Redeclares contains and both pushes for a double sequence kept free of duplicates, narrows clone
 * to return a DoubleOrder, and fixes its stream characteristics to one constant.
 */
package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.sequence.DoubleSequence;

/**
 * Primitive interface for a sequence with unique elements.
 */
public interface DoubleOrder extends DoubleSequence {
    @Override
    boolean contains(double element);

    @Override
    void pushBack(double element);

    @Override
    void pushFront(double element);

    @Override
    DoubleOrder clone();

    @Override
    default int streamCharacteristics() {
        return 1281;
    }
}
