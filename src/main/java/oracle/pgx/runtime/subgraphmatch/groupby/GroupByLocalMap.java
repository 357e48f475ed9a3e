package oracle.pgx.runtime.subgraphmatch.groupby;

import java.util.HashMap;
import java.util.List;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

/**
 * {@link HashMap} used in group-by operation.
 */
public class GroupByLocalMap
    extends HashMap<List<Object>, List<Aggregation>> {

}
