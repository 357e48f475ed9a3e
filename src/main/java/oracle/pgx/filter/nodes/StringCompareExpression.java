/*
 * Compares two string leaf nodes with String.compareTo, which is lexicographic and case-sensitive.
 * Each subclass's compareOp turns the sign of that result into a boolean. The three evaluation
 * paths differ only in how they handle a null operand.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.EvaluationContext;

public abstract class StringCompareExpression extends CompareExpression {
    protected StringCompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    protected StringCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public abstract StringCompareExpression clone();

    @Override
    public final String dumpTree(String indent) {
        String res = indent+"TypedCompare<string>[\n";
        res += left.dumpTree(indent+"\t");
        res += "\n"+indent+"\t"+getOperator()+"\n";
        res += right.dumpTree(indent+"\t");
        return res+"\n"+indent+"]";
    }

    @Override
    public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
        // When the left operand is null, the method returns null and never evaluates the right
        // operand.
        String lv = left.evaluateNullableString(context);
        if (lv == null) {
            return null;
        }
        String rv = right.evaluateNullableString(context);
        if (rv == null) {
            return null;
        }

        int comp = lv.compareTo(rv);
        return compareOp(comp);
    }

    @Override
    public final boolean evaluateBoolean(EvaluationContext context) {
        // This path expects both operands to be non-null; it does no null check before compareTo.
        String lv = left.evaluateString(context);
        String rv = right.evaluateString(context);
        int comp = lv.compareTo(rv);
        return compareOp(comp);
    }

    @Override
    public final boolean matches(EvaluationContext context) {
        // Here a missing operand means no match, so the method returns false rather than null.
        String lv = left.evaluateNullableString(context);
        if (lv == null) {
            return false;
        }

        String rv = right.evaluateNullableString(context);
        if (rv == null) {
            return false;
        }
        int comp = lv.compareTo(rv);
        return compareOp(comp);
    }

    /**
     * Receives the compareTo result. For example, "ab".compareTo("abc") is -1, from the difference
     * in length.
     */
    protected abstract boolean compareOp(int comp);
}
