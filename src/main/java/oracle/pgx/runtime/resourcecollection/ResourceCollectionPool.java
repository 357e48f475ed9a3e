package oracle.pgx.runtime.resourcecollection;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shared collection of resources provided by a resource factory
 *
 * @param <T> Type of stored resources
 */
public class ResourceCollectionPool<T> extends AbstractResourceCollection<T> {

  private final ResourceFactory<T> resourceFactory;
  private final ConcurrentLinkedQueue<OnHeapResource<T>> pool;

  ResourceCollectionPool(ResourceFactory<T> resourceFactory) {
    this.resourceFactory = resourceFactory;
    this.pool = new ConcurrentLinkedQueue<>();
  }

  private OnHeapResource<T> getNewResource() {
    // Used only when the pool is empty, so the pool grows to the peak number of resources in use
    // at once.
    T object = resourceFactory.createObject();
    OnHeapResource<T> resource = new OnHeapResource<>(object, this);
    return resource;
  }

  private void removeResource(OnHeapResource<T> resource) {
    // The object is destroyed through the factory before the reference is cleared, so the factory
    // still sees it.
    resourceFactory.destroyObject(resource.get());
    resource.destroy();
  }

  @Override
  public Resource<T> getResource() {
    // Non-blocking: an empty pool creates a new resource rather than waiting.
    OnHeapResource<T> resource = pool.poll();
    if (resource == null) {
      resource = getNewResource();
    }
    return resource;
  }

  @Override
  void returnResource(OnHeapResource<T> resource) {
    assert resource.getOwnerCollection() == this;
    // Returned resources are kept alive for reuse, not destroyed; memory is only freed by clean.
    pool.add(resource);
  }

  /**
   * Destroy remaining resources currently in the pool, thus reducing the amount of memory that is being used
   */
  public void clean() {
    OnHeapResource<T> resource;
    // Only idle resources are destroyed; those handed out stay valid and are pooled again when
    // returned.
    while ((resource = pool.poll()) != null) {
      removeResource(resource);
    }
  }

}
