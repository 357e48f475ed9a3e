package oracle.pgx.udf;

import java.util.Collection;

/**
 * The user-defined functions available, by namespace.
 */
public interface UdfInventory {

    /**
     * @return the namespaces holding functions; {@code null} stands for the default namespace
     */
    Collection<String> getNamespaces();

    /**
     * @param namespace the namespace, {@code null} for the default namespace
     * @return the schemas of the functions in the namespace
     * @throws java.util.NoSuchElementException if there is no such namespace
     */
    Collection<UdfSchema> getSchemas(String namespace);
}
