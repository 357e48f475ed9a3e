/*
 * Gives each thread at most one resource, created lazily on its first getResource call and kept in
 * a map keyed by the thread. Subclasses decide where a new resource comes from and how it is
 * disposed of. Closing a resource hands it back through returnResource, which drops it from the
 * map and disposes of it. close disposes of every thread's remaining resource.
 */
package oracle.pgx.runtime.resourcecollection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared base class for collections of resources that are or can be confined to single threads
 *
 * @param <T> Type of stored resources
 */
public abstract class AbstractResourceCollectionThreadLocal<T> extends AbstractResourceCollection<T>
    implements LocalResourceCollection<T> {

  protected final ConcurrentHashMap<Thread, OnHeapResource<T>> threadLocalResourceMap;

  protected AbstractResourceCollectionThreadLocal() {
    this.threadLocalResourceMap = new ConcurrentHashMap<>();
  }

  protected abstract OnHeapResource<T> getNewResource();

  protected abstract void removeResource(OnHeapResource<T> resource);

  @Override
  public Resource<T> getResource() {
    Thread currentThread = Thread.currentThread();
    // The get-then-put needs no lock because only the current thread reads or writes its own key,
    // so a repeated call in the same thread returns the same resource.
    OnHeapResource<T> resource = threadLocalResourceMap.get(currentThread);
    if (resource == null) {
      resource = getNewResource();
      threadLocalResourceMap.put(currentThread, resource);
    }
    return resource;
  }

  @Override
  void returnResource(OnHeapResource<T> resource) {
    assert resource.getOwnerCollection() == this;
    // Removal succeeds only when called from the thread that obtained the resource, while that
    // resource is still the one mapped to it.
    boolean removed = threadLocalResourceMap.remove(Thread.currentThread(), resource);
    assert removed;
    removeResource(resource);
  }

  @Override
  public void close() {
    threadLocalResourceMap.forEach((thread, resource) -> removeResource(resource));
    threadLocalResourceMap.clear();
  }

}
