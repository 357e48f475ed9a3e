/*
 * Tracks the distinct double values an aggregation has seen, in a DoubleHashSet that the base
 * class creates lazily. Values are added one at a time or by union with another tracker, and the
 * total is summed as doubles.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.DoubleHashSet;
import oracle.pgx.runtime.collection.set.DoubleSet;

final class DoubleSeenValues extends SeenValues<Double, DoubleSet> {

    @Override
    DoubleSet constructSet() {
        return new DoubleHashSet();
    }

    @Override
    void mergeSets(DoubleSet set1, DoubleSet set2) {
        set1.addAll(set2);
    }

    @Override
    boolean addToSet(DoubleSet doubles, Double value) {
        return doubles.add(value);
    }

    @Override
    public double getDoubleSum() {
        // A tracker whose set was never created sums to 0.
        return seenValues == null ? 0 : seenValues.stream().sum();
    }
}
