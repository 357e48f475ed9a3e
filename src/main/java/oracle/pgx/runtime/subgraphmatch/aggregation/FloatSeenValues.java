/*
 * Tracks the distinct float values an aggregation has seen, in a FloatHashSet that the base class
 * creates lazily, and reports their total as a double.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.FloatHashSet;
import oracle.pgx.runtime.collection.set.FloatSet;

final class FloatSeenValues extends SeenValues<Float, FloatSet> {

    @Override
    FloatSet constructSet() {
        return new FloatHashSet();
    }

    @Override
    void mergeSets(FloatSet set1, FloatSet set2) {
        set1.addAll(set2);
    }

    @Override
    boolean addToSet(FloatSet floats, Float value) {
        return floats.add(value);
    }

    @Override
    public double getDoubleSum() {
        // Each float is widened to double before summing, so the total keeps double precision. A
        // tracker whose set was never created yields 0.
        return seenValues == null ? 0 : seenValues.stream().mapToDouble(Float::doubleValue).sum();
    }
}
