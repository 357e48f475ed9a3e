/*
 * Tracks the distinct long values an aggregation has seen, in a LongHashSet that the base class
 * creates lazily, and reports their total as a long, with 0 for an unused tracker.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.LongHashSet;
import oracle.pgx.runtime.collection.set.LongSet;

final class LongSeenValues extends SeenValues<Long, LongSet> {

    @Override
    LongSet constructSet() {
        return new LongHashSet();
    }

    @Override
    void mergeSets(LongSet set1, LongSet set2) {
        set1.addAll(set2);
    }

    @Override
    boolean addToSet(LongSet longs, Long value) {
        return longs.add(value);
    }

    @Override
    public long getLongSum() {
        return seenValues == null ? 0 : seenValues.stream().sum();
    }
}
