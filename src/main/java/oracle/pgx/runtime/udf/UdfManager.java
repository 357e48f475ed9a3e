package oracle.pgx.runtime.udf;

import java.util.Objects;
import java.util.Optional;

import oracle.pgx.runtime.udf.exception.UnknownUdfException;
import oracle.pgx.udf.UdfInventory;

/**
 * A read-only service for lookup and creation of UDFs.
 */
public interface UdfManager {

    /**
     * A dummy UDF manager which does not support looking up UDFs. This can be used in contexts which cannot work with
     * UDFs.
     */
    UdfManager NO_UDF_SUPPORT_MANAGER = new UdfManager() {
        // Every method throws, including the default lookupUdf and getUdf, because they delegate
        // here.
        @Override
        public Optional<Udf> lookupUdfIgnoreCase(String namespace, String functionName) {
            throw new UnsupportedOperationException("UDFs not supported by this manager");
        }

        @Override
        public UdfExecutor createExecutor(Udf udf) {
            throw new UnsupportedOperationException("UDFs not supported by this manager");
        }

        @Override
        public UdfInventory getAvailableUdfs() {
            throw new UnsupportedOperationException("UDFs not supported by this manager");
        }
    };


    /**
     * Creates an executor for a given {@link Udf}.
     *
     * @param udf the UDF to create an executor for
     * @return a UDF executor
     */
    UdfExecutor createExecutor(Udf udf);

    /**
     * Looks up a UDF in a provided namespace. The namespace might be {@code null} to indicate the global namespace.
     * Both, namespace and function name are compared in a case-insensitive manner
     *
     * @param namespace    the namespace or {@code null} for global scope
     * @param functionName the UDF to lookup
     * @return the UDF or an empty optional if no UDF with the provided functionName exists in the given namespace
     */
    Optional<Udf> lookupUdfIgnoreCase(String namespace, String functionName);

    /**
     * Looks up a UDF in a provided namespace. The namespace might be {@code null} to indicate the global namespace.
     * The function name is compared in a case-sensitive manner
     *
     * @param namespace    the namespace or {@code null} for global scope
     * @param functionName the UDF to lookup
     * @return the UDF or an empty optional if no UDF with the provided functionName exists in the given namespace
     */
    default Optional<Udf> lookupUdf(String namespace, String functionName) {
        // Case-sensitive lookup is layered on the case-insensitive one. If "Foo" is requested and
        // "foo" is stored, the candidate is dropped and the result is empty. The namespace still
        // matches ignoring case.
        Optional<Udf> candidate = lookupUdfIgnoreCase(namespace, functionName);
        if (candidate.isPresent() && !Objects.equals(candidate.get().getFunctionName(), functionName)) {
            return Optional.empty();
        }
        return candidate;
    }

    /**
     * Looks up a UDF in a provided namespace. The namespace might be {@code null} to indicate the global namespace.
     * The function name is compared in a case-sensitive manner
     *
     * @param namespace    the namespace or {@code null} for global scope
     * @param functionName the UDF to lookup
     * @return the UDF
     * @throws UnknownUdfException if no UDF {@code functionName} exists in the {@code namespace}
     */
    default Udf getUdf(String namespace, String functionName) {
        // The detail names both namespace and function, and a global lookup shows the namespace as
        // "null".
        return lookupUdf(namespace, functionName).orElseThrow(
                () -> new UnknownUdfException("namespace: " + namespace + " function: " + functionName)
        );
    }

    /**
     * Returns all the UDFs that are currently available in this manager.
     *
     * @return all the UDFs that are currently available in this manager.
     */
    UdfInventory getAvailableUdfs();
}
