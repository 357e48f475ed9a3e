/*
 * Pairs one sort expression with its direction, both fixed at construction; PgqlUtils reads only
 * the expression when collecting subquery variables.
 */
package oracle.pgql.lang.ir;

/**
 * One ORDER BY key.
 */
public class OrderByElem {

    private final QueryExpression exp;

    private final boolean ascending;

    public OrderByElem(QueryExpression exp, boolean ascending) {
        this.exp = exp;
        this.ascending = ascending;
    }

    public QueryExpression getExp() {
        return exp;
    }

    public boolean isAscending() {
        return ascending;
    }
}
