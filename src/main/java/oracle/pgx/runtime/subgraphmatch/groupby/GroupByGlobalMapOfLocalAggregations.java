/*
 * Concurrent map from a group key to a list of aggregation lists.
 */
package oracle.pgx.runtime.subgraphmatch.groupby;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

public class GroupByGlobalMapOfLocalAggregations
    extends ConcurrentHashMap<List<Object>, List<List<Aggregation>>> {
}
