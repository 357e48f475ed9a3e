/*
 * Tracks distinct values of any object type in a GenericHashSet. It offers no sums, so the
 * inherited getDoubleSum and getLongSum throw UnsupportedOperationException for it.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.GenericHashSet;
import oracle.pgx.runtime.collection.set.GenericSet;

final class GenericSeenValues<T> extends SeenValues<T, GenericSet<T>> {

    @Override
    GenericSet<T> constructSet() {
        return new GenericHashSet<>();
    }

    @Override
    void mergeSets(GenericSet<T> set1, GenericSet<T> set2) {
        set1.addAll(set2);
    }

    @Override
    boolean addToSet(GenericSet<T> values, T value) {
        return values.add(value);
    }
}
