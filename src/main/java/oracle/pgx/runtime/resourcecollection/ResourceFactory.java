package oracle.pgx.runtime.resourcecollection;

/**
 * Interface for managing/creating resources of some type. Resource collections make use of implementations of this
 * interface to prepare resources. Another resource collection implementations can create the resources themselves.
 *
 * @param <T> Type of managed resource
 */
public interface ResourceFactory<T> {

  /**
   * Called whenever a collection needs a fresh resource.
   */
  T createObject();

  /**
   * Called once per resource when a creating collection drops it.
   */
  void destroyObject(T object);

}
