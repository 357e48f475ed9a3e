package oracle.pgql.lang.ir;

/**
 * A vertex of a graph pattern.
 */
public class QueryVertex extends QueryVariable {

    /**
     * Equal to any other QueryVertex of the same name.
     */
    public QueryVertex(String name) {
        super(name);
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.VERTEX;
    }
}
