/*
 * Abstract comparison node for timestamp-with-timezone values. It provides the tree dump and
 * treats an unknown comparison as no match; concrete subclasses supply the comparison itself.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.EvaluationContext;

public abstract class TimestampWithTimezoneCompareExpression extends CompareExpression {
    protected TimestampWithTimezoneCompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    protected TimestampWithTimezoneCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public abstract TimestampWithTimezoneCompareExpression clone();

    @Override
    public final String dumpTree(String indent) {
        // The dump's layout matches the other typed comparisons: label, left operand, operator,
        // right operand, each child indented one extra tab.
        String res = indent+"TypedCompare<TimestampWithTimezone>[\n";
        res += left.dumpTree(indent+"\t");
        res += "\n"+indent+"\t"+getOperator()+"\n";
        res += right.dumpTree(indent+"\t");
        return res+"\n"+indent+"]";
    }

    @Override
    public boolean unsureMatches(EvaluationContext context) {
        // Boolean.TRUE.equals returns false for both null and false, so an unknown comparison
        // never counts as a match.
        return Boolean.TRUE.equals(evaluateUnsureBoolean(context));
    }
}
