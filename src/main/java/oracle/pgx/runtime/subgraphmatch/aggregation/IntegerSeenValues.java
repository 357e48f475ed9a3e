/*
 * Tracks the distinct int values an aggregation has seen, in an IntHashSet that the base class
 * creates lazily, and reports their total as a long.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.IntHashSet;
import oracle.pgx.runtime.collection.set.IntSet;

final class IntegerSeenValues extends SeenValues<Integer, IntSet> {
    @Override
    IntSet constructSet() {
        return new IntHashSet();
    }

    @Override
    void mergeSets(IntSet set1, IntSet set2) {
        set1.addAll(set2);
    }

    @Override
    boolean addToSet(IntSet integers, Integer value) {
        return integers.add(value);
    }

    @Override
    public long getLongSum() {
        // asLongStream widens each int before adding, so Integer.MAX_VALUE plus Integer.MAX_VALUE
        // - 1 gives 4294967293 instead of wrapping around.
        return seenValues == null ? 0 : seenValues.stream().asLongStream().sum();
    }
}
