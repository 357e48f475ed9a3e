package oracle.pgx.runtime.resourcecollection;

/**
 * Collection of resources of some type. Implementations of this interface have varying characteristics in terms of
 * thread access. Both a variant where only one thread may use a resource at a time and a variant where only a single
 * thread may use a resource from the collection exists.
 *
 * @param <T> Type of stored resource
 */
public interface ResourceCollection<T> {

  /**
   * Callers must close the returned resource to give it back.
   */
  Resource<T> getResource();

}
