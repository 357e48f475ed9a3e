/*
 * Holds the SELECT list and its DISTINCT flag; each element pairs an expression with its output
 * name, and PgqlUtils scans those expressions for variables.
 */
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * The SELECT clause.
 */
public class Projection {

    private final boolean distinct;

    private final List<ExpAsVar> elements;

    public Projection(boolean distinct, List<ExpAsVar> elements) {
        this.distinct = distinct;
        this.elements = elements;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<ExpAsVar> getElements() {
        return elements;
    }
}
