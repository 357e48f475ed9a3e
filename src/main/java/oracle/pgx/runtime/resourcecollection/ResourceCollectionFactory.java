package oracle.pgx.runtime.resourcecollection;

/**
 * Factory class for creating various kinds of resource collections
 */
public class ResourceCollectionFactory {

  /**
   * Creates a resource collection pool from a resource factory
   *
   * @param resourceFactory
   * @param <T>             Type of managed resource
   * @return Resource collection that is shared by all threads
   */
  public static <T> ResourceCollectionPool<T> createPool(ResourceFactory<T> resourceFactory) {
    // Pool resources are shared by all threads, kept after return and destroyed only by clean.
    return new ResourceCollectionPool<>(resourceFactory);
  }

  /**
   * Creates a thread-local resource collection that lazily creates a new resource of each thread by itself
   *
   * @param resourceFactory
   * @param <T>             Type of managed resource
   * @return Thread-local resource collection that creates its resources from a resource factory on its own
   */
  public static <T> ResourceCollectionThreadLocalCreating<T> createThreadLocalCreating(ResourceFactory<T> resourceFactory) {
    // Each thread's resource is made by the factory on first use and destroyed when returned or on
    // close.
    return new ResourceCollectionThreadLocalCreating<>(resourceFactory);
  }

  /**
   * Creates a resource collection that manages resources only on the basis of another resource collection
   *
   * @param resourceCollection Resource collection from which resources can be retrieved and returned
   * @param <T>                Type of managed resource
   * @return Another resource collection that doesn't manage resources on its own
   */
  public static <T> ResourceCollectionDependent<T> createDependent(ResourceCollection<T> resourceCollection) {
    // The cast requires a collection from this package; any other ResourceCollection fails with
    // ClassCastException.
    return new ResourceCollectionDependent<>((AbstractResourceCollection<T>) resourceCollection);
  }

  /**
   * Creates a thread-local resource collection that manages resources only on the basis of another shared resource
   * collection
   *
   * @param resourceCollection Shared resource collection from which resources can be retrieved and returned
   * @param <T>                Type of managed resource
   * @return Thread-local resource collection that doesn't manage resources on its own
   */
  public static <T> ResourceCollectionThreadLocalDependent<T> createThreadLocalDependent(ResourceCollection<T> resourceCollection) {
    // Same cast rule as createDependent; one resource per thread is borrowed from the shared
    // collection and given back on return or close.
    return new ResourceCollectionThreadLocalDependent<>((AbstractResourceCollection<T>) resourceCollection);
  }

}
