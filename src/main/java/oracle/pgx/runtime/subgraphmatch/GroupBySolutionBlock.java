package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.subgraphmatch.groupby.GroupByLocalMap;

/**
 * Additional information needed when groupby is used.
 */
public final class GroupBySolutionBlock {

  /**
   * One map per block, created with the block and never replaced.
   */
  private final GroupByLocalMap keysAggregationsMap;

  /**
   * Constructor of {@code GroupBySolutionBlock}
   */
  public GroupBySolutionBlock() {
    keysAggregationsMap = new GroupByLocalMap();
  }

  /**
   * Allocates a new {@code GroupBySolutionBlock}.
   *
   * @return a new {@link GroupBySolutionBlock}
   */
  public static GroupBySolutionBlock allocateGroupBySolutionBlock() {
    // Same as the constructor: always returns a new, unshared instance.
    return new GroupBySolutionBlock();
  }

  /**
   * Returns the hashmap that maps a group of keys with the aggregation value.
   *
   * @return the hashmap which maps keys to aggregation value
   */
  public GroupByLocalMap getKeysAggregationsMap() {
    return keysAggregationsMap;
  }
}
