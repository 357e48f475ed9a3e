/*
 * Redeclares contains and both pushes for a float sequence kept free of duplicates, narrows clone
 * to return a FloatOrder, and fixes its stream characteristics to one constant.
 */
package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.sequence.FloatSequence;

/**
 * Primitive interface for a sequence with unique elements.
 */
public interface FloatOrder extends FloatSequence {
    @Override
    boolean contains(float element);

    @Override
    void pushBack(float element);

    @Override
    void pushFront(float element);

    @Override
    FloatOrder clone();

    @Override
    default int streamCharacteristics() {
        return 1281;
    }
}
