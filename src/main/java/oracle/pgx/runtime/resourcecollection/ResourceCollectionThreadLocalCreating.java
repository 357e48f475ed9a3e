package oracle.pgx.runtime.resourcecollection;

/**
 * Thread-local collection of resources that are created and destroyed with a resource factory
 *
 * @param <T> Type of stored resources
 */
public class ResourceCollectionThreadLocalCreating<T> extends AbstractResourceCollectionThreadLocal<T> {

  private final ResourceFactory<T> resourceFactory;

  ResourceCollectionThreadLocalCreating(ResourceFactory<T> resourceFactory) {
    this.resourceFactory = resourceFactory;
  }

  @Override
  protected OnHeapResource<T> getNewResource() {
    // Each created resource is owned by this collection, so its close comes back here.
    T object = resourceFactory.createObject();
    OnHeapResource<T> resource = new OnHeapResource<>(object, this);
    return resource;
  }

  @Override
  protected void removeResource(OnHeapResource<T> resource) {
    // Returning a thread's resource destroys it; the next request on that thread creates a new
    // one.
    resourceFactory.destroyObject(resource.get());
    resource.destroy();
  }

}
