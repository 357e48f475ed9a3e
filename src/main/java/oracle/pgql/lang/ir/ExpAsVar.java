package oracle.pgql.lang.ir;

import java.util.Objects;

/**
 * An expression under a name, as in SELECT and GROUP BY elements. Equal when name and expression are.
 */
public class ExpAsVar extends QueryVariable {

    /**
     * Held as given and never copied; equals and hashCode read it, so an ExpAsVar used as a set
     * element or map key must keep the same expression.
     */
    private final QueryExpression exp;

    public ExpAsVar(QueryExpression exp, String name) {
        super(name);
        this.exp = exp;
    }

    public QueryExpression getExp() {
        return exp;
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.EXP_AS_VAR;
    }

    @Override
    public boolean equals(Object o) {
        // Two elements with the same name but different expressions are not equal.
        return super.equals(o) && Objects.equals(exp, ((ExpAsVar) o).exp);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, so equal elements hash alike.
        return Objects.hash(name, exp);
    }
}
