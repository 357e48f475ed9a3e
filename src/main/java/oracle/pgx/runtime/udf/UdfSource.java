package oracle.pgx.runtime.udf;

import oracle.pgx.config.UdfLanguage;

/**
 * Information about a UDF, specifically about implementation and source code.
 */
public interface UdfSource {

    /**
     * @return the UDFs language implementation, also known as kind of source.
     */
    UdfLanguage getLanguage();

    /**
     * Initialize a UDF executor.
     *
     * @param udf the UDF this source belongs to
     * @return a new udf executor
     */
    UdfExecutor createExecutor(final Udf udf);
}
