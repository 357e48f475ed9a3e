/*
 * Boolean variant of SeenValues for distinct aggregations, backed by a BooleanHashSet.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.runtime.collection.set.BooleanHashSet;
import oracle.pgx.runtime.collection.set.BooleanSet;

final class BooleanSeenValues extends SeenValues<Boolean, BooleanSet> {

  @Override
  BooleanSet constructSet() {
    return new BooleanHashSet();
  }

  @Override
  void mergeSets(BooleanSet set1, BooleanSet set2) {
    // Merging goes one way: set1 receives the values of set2.
    set1.addAll(set2);
  }

  @Override
  boolean addToSet(BooleanSet booleans, Boolean value) {
    return booleans.add(value);
  }
}
