package oracle.pgx.runtime;

import java.util.Locale;
import java.util.Optional;

/**
 * The built-in functions of the query language.
 */
public enum PgqlFunction {
    ID,
    IN_DEGREE,
    OUT_DEGREE,
    HAS_PROP,
    JAVA_REGEXP_LIKE,
    LABEL,
    LABELS,
    HAS_LABEL,
    ALL_DIFFERENT,
    ST_X,
    ST_Y,
    ST_POINTFROMTEXT,
    TO_DATE,
    TO_TIME,
    TO_TIMESTAMP,
    ABS,
    CEIL,
    CEILING,
    FLOOR,
    ROUND;

    /**
     * Returns the function of the given name in any case, or empty if there is none.
     */
    public static Optional<PgqlFunction> tryValueOfCaseInsensitive(String name) {
        // Uses Locale.ROOT so that "id" becomes "ID" under any default locale. A null name throws.
        String upperCaseName = name.toUpperCase(Locale.ROOT);
        // Linear scan over all constants. The first name that matches exactly is returned.
        for (PgqlFunction function : values()) {
            if (function.name().equals(upperCaseName)) {
                return Optional.of(function);
            }
        }
        return Optional.empty();
    }
}
