package oracle.pgql.lang.ir;

import java.util.Objects;

/**
 * A variable of a query: a vertex, an edge, a path or an expression with a name (SELECT, GROUP BY).
 * Two variables are equal when they have the same kind and name, so a subquery that names a variable
 * of its outer query refers to the same variable.
 */
public abstract class QueryVariable {

    public enum VariableType {
        VERTEX,
        EDGE,
        PATH,
        EXP_AS_VAR
    }

    protected final String name;

    protected QueryVariable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract VariableType getVariableType();

    /**
     * Exact classes are compared, so a vertex and a path with the same name differ. Fields of
     * subclasses, such as endpoints, take no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(name, ((QueryVariable) o).name);
    }

    @Override
    public int hashCode() {
        // Each class must return a constant type, or equal variables could hash differently.
        return Objects.hash(getVariableType(), name);
    }

    @Override
    public String toString() {
        return name;
    }
}
