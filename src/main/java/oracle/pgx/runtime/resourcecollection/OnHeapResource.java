package oracle.pgx.runtime.resourcecollection;

/**
 * Single resource managed on JVM heap by a resource collection
 *
 * @param <T> Type of resource
 */
class OnHeapResource<T> implements Resource<T> {

  private T object;
  /**
   * Changes when a dependent collection borrows the resource; close always returns it to whoever
   * owns it at that moment.
   */
  private AbstractResourceCollection<T> ownerCollection;

  OnHeapResource(T object, AbstractResourceCollection<T> ownerCollection) {
    this.object = object;
    this.ownerCollection = ownerCollection;
  }

  AbstractResourceCollection<T> getOwnerCollection() {
    return ownerCollection;
  }

  void setOwnerCollection(AbstractResourceCollection<T> pool) {
    this.ownerCollection = pool;
  }

  void destroy() {
    // Drops the reference only; get returns null afterwards.
    this.object = null;
  }

  @Override
  public T get() {
    return object;
  }

  @Override
  public void close() {
    ownerCollection.returnResource(this);
  }
}
