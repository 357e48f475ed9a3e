package oracle.pgx.runtime.resourcecollection;

import java.util.HashSet;
import java.util.Set;

/**
 * A dependent collection of resource of some type. These collections do not have their own resources, but
 * they depend on another collection. Resources are provided by the dependee collection. Several resources
 * of the dependee collection may be in use concurrently within a single thread. When closed, all remaining resources
 * are returned to the dependee collection.
 *
 * @param <T> Type of stored resources
 */
public class ResourceCollectionDependent<T> extends AbstractResourceCollection<T> implements LocalResourceCollection<T> {

  private final AbstractResourceCollection<T> dependeeCollection;
  private final Set<OnHeapResource<T>> resourceSet;

  ResourceCollectionDependent(AbstractResourceCollection<T> dependeeCollection) {
    this.dependeeCollection = dependeeCollection;
    this.resourceSet = new HashSet<>();
  }

  @Override
  public Resource<T> getResource() {
    // Cast holds because every collection here hands out OnHeapResource instances.
    OnHeapResource<T> resource = (OnHeapResource<T>) dependeeCollection.getResource();
    // Takes ownership so that closing the resource routes through this collection and is tracked
    // in the set.
    resource.setOwnerCollection(this);
    // A set, not a map per thread: one thread can hold several resources at once.
    resourceSet.add(resource);
    return resource;
  }

  @Override
  void returnResource(OnHeapResource<T> resource) {
    assert resource.getOwnerCollection() == this;
    boolean removed = resourceSet.remove(resource);
    assert removed;
    removeResource(resource);
  }

  private void removeResource(OnHeapResource<T> resource) {
    // Ownership is restored before returning, since the dependee asserts it owns the resource.
    resource.setOwnerCollection(dependeeCollection);
    dependeeCollection.returnResource(resource);
  }

  @Override
  public void close() {
    // Returns resources still open at close; removeResource does not touch the set, so iterating
    // while it runs is allowed.
    resourceSet.forEach(this::removeResource);
    resourceSet.clear();
  }

}
