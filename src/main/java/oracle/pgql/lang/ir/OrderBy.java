package oracle.pgql.lang.ir;

import java.util.List;

/**
 * The ORDER BY clause; empty when the query has none.
 */
public class OrderBy {

    /**
     * Keys keep their order; the first key sorts first.
     */
    private final List<OrderByElem> elements;

    public OrderBy(List<OrderByElem> elements) {
        this.elements = elements;
    }

    public List<OrderByElem> getElements() {
        return elements;
    }
}
