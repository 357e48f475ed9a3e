package oracle.pgx.runtime.subgraphmatch.groupby;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

/**
 * {@link ConcurrentHashMap} for parallel group-by operation.
 */
public class GroupByGlobalMap
    extends ConcurrentHashMap<List<Object>, List<Aggregation>> {

}
