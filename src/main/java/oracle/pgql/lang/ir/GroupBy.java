package oracle.pgql.lang.ir;

import java.util.List;

/**
 * The GROUP BY clause: the group keys.
 */
public class GroupBy {

    /**
     * Keys keep the order in which they were given.
     */
    private final List<ExpAsVar> elements;

    public GroupBy(List<ExpAsVar> elements) {
        this.elements = elements;
    }

    public List<ExpAsVar> getElements() {
        return elements;
    }
}
