package oracle.pgx.runtime.resourcecollection;

/**
 * Collection of resources that only one thread can use at any time but it's possible to use different resources in
 * different threads
 *
 * @param <T> Type of stored resources
 */
public interface LocalResourceCollection<T> extends ResourceCollection<T>, AutoCloseable {

  /**
   * Narrowed to throw no checked exception so try-with-resources needs no catch.
   */
  @Override
  void close();
}
