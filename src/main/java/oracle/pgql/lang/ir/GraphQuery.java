/*
 * Bundles the clauses of one query as references set once in the constructor. PgqlUtils walks them
 * to collect the variables a subquery uses. It treats group by and having as possibly null, and
 * dereferences projection, pattern and order by without a check, so those three must be present
 * there.
 */
package oracle.pgql.lang.ir;

/**
 * A query: SELECT, MATCH ... WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET. The group by, having,
 * limit and offset are null when absent.
 */
public class GraphQuery {

    private final Projection projection;

    private final GraphPattern graphPattern;

    private final GroupBy groupBy;

    /**
     * The filter on groups; null when there is no HAVING, which PgqlUtils.collect handles because
     * it returns at once on null.
     */
    private final QueryExpression having;

    private final OrderBy orderBy;

    /**
     * Limit and offset are held as expressions rather than ints, so any QueryExpression, such as a
     * ConstInteger or a BindVariable, fits; each is null when absent.
     */
    private final QueryExpression limit;

    private final QueryExpression offset;

    public GraphQuery(Projection projection, GraphPattern graphPattern, GroupBy groupBy, QueryExpression having,
            OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
        this.projection = projection;
        this.graphPattern = graphPattern;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
    }

    public Projection getProjection() {
        return projection;
    }

    public GraphPattern getGraphPattern() {
        return graphPattern;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public QueryExpression getHaving() {
        return having;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public QueryExpression getLimit() {
        return limit;
    }

    public QueryExpression getOffset() {
        return offset;
    }
}
