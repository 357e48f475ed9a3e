package oracle.pgx.runtime.resourcecollection;

/**
 * Interface to retrieve and return resource. Instances of this are returned by {@link ResourceCollection#getResource()}
 *
 * @param <T> Type of stored resource
 */
public interface Resource<T> extends AutoCloseable {

  /**
   * Returns null once the underlying object has been destroyed.
   */
  T get();

  @Override
  void close();

}
