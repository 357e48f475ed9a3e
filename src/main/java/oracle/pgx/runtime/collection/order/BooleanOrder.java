/*
 * Redeclares contains and both pushes for a boolean sequence kept free of duplicates, narrows
 * clone to return a BooleanOrder, and fixes its stream characteristics to one constant.
 */
package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.sequence.BooleanSequence;

/**
 * Primitive interface for a sequence with unique elements.
 */
public interface BooleanOrder extends BooleanSequence {
    @Override
    boolean contains(boolean element);

    @Override
    void pushBack(boolean element);

    @Override
    void pushFront(boolean element);

    @Override
    BooleanOrder clone();

    @Override
    default int streamCharacteristics() {
        return 1281;
    }
}
