package oracle.pgx.runtime.resourcecollection;

/**
 * Thread-local collection of resources that are or can be confined to single threads
 *
 * @param <T> Type of stored resources
 */
public class ResourceCollectionThreadLocalDependent<T> extends AbstractResourceCollectionThreadLocal<T> {

  private final AbstractResourceCollection<T> dependeeCollection;

  ResourceCollectionThreadLocalDependent(AbstractResourceCollection<T> dependeeCollection) {
    this.dependeeCollection = dependeeCollection;
  }

  @Override
  protected OnHeapResource<T> getNewResource() {
    // Cast holds because the dependee hands out OnHeapResource instances.
    OnHeapResource<T> resource = (OnHeapResource<T>) dependeeCollection.getResource();
    resource.setOwnerCollection(this);
    return resource;
  }

  @Override
  protected void removeResource(OnHeapResource<T> resource) {
    // Ownership goes back to the dependee first, since its returnResource asserts it is the owner.
    resource.setOwnerCollection(dependeeCollection);
    dependeeCollection.returnResource(resource);
  }
}
