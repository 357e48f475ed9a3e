package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Enumeration of the supported aggregation functions.
 */
public enum AggregationFunction {
    /**
     * COUNT_STAR counts rows through the no-argument put, while COUNT counts non-null values.
     */
    MIN, MAX, AVG, COUNT, COUNT_STAR, SUM;

    /**
     * Determines the return type of an {@link AggregationFunction} based on the type of the values it was
     * applied to.
     *
     * @param function  the aggregation function
     * @param valueType the type of the values that the aggregation function was called with; can be {@code null}
     * @return the return type of the aggregation function or {@code null} if {@code valueType} is {@code null}
     */
    public static ValueType determineReturnType(AggregationFunction function, ValueType valueType) {
        switch (function) {
            case MIN:
            case MAX:
                return determineReturnTypeForMinMax(function, valueType);
            case SUM:
                return determineReturnTypeForSum(function, valueType);
            case AVG:
                return determineReturnTypeForAvg(function, valueType);
            case COUNT:
            case COUNT_STAR:
                // Counts are LONG whatever the input type, including a null valueType.
                return ValueType.LONG;
            default:
                throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_AGGREGATION", function));
        }
    }

    private static ValueType determineReturnTypeForMinMax(AggregationFunction function, ValueType valueType) {
        if (valueType == null) {
            return null;
        }
        switch (valueType) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case STRING:
            case BOOLEAN:
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return valueType;
            default:
                // Any type not listed, such as a set type, cannot be ranked and is rejected.
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_AGGREGATION", function, valueType.name()));
        }
    }

    private static ValueType determineReturnTypeForSum(AggregationFunction function, ValueType valueType) {
        if (valueType == null) {
            return null;
        }
        switch (valueType) {
            case INTEGER:
            case LONG:
                // Integer sums widen to LONG and floating sums to DOUBLE, so an INTEGER SUM is
                // reported as a long.
                return ValueType.LONG;
            case FLOAT:
            case DOUBLE:
                return ValueType.DOUBLE;
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_AGGREGATION", function, valueType.name()));
        }
    }

    private static ValueType determineReturnTypeForAvg(AggregationFunction function, ValueType valueType) {
        if (valueType == null) {
            return null;
        }
        switch (valueType) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
                // The average of whole numbers is still a DOUBLE, so 1 and 2 give 1.5.
                return ValueType.DOUBLE;
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_AGGREGATION", function, valueType.name()));
        }
    }
}
