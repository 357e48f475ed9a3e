/*
 * Base of the resource collections; returnResource is what OnHeapResource.close calls on its owner
 * collection.
 */
package oracle.pgx.runtime.resourcecollection;

abstract class AbstractResourceCollection<T> implements ResourceCollection<T> {

  abstract void returnResource(OnHeapResource<T> resource);

}
