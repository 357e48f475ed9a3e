/*
 * Comparison operators, each with a check of which value types it may apply to.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;

public enum ComparisonOperator {
    EQUAL,
    NOTEQUAL,
    LESS,
    LESSEQUAL,
    GREATER,
    GREATEREQUAL;

    public boolean isLegalOperation(ValueType a) {
        switch (this) {
        case EQUAL:
        case NOTEQUAL:
            return true;
        default:
            // Ordering operators need numeric or temporal operands.
            return a.isNumericType() || a.isTemporalType();
        }
    }
}
