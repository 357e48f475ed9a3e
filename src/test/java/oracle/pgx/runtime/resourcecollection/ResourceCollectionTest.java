/*
 * Tests three kinds of resource collection, using a factory that counts creations and records
 * every destroyed object. The pool test checks that a closed resource goes back to the pool for
 * reuse, that a dependent collection draws on its pool, and that clean destroys the pooled
 * objects. The thread-local tests check that one object is kept per thread, that closing the
 * collection destroys them, and that a thread-local dependent hands its object back to its pool.
 */
package oracle.pgx.runtime.resourcecollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResourceCollectionTest {

  /** Counts created and destroyed string builders. */
  private static final class Factory implements ResourceFactory<StringBuilder> {
    /**
     * Keeps destroyed objects in order, so tests can check both the count and which objects were
     * destroyed.
     */
    final List<StringBuilder> destroyed = new ArrayList<>();
    /**
     * Incremented by each createObject call and never reset; the asserts compare it with running
     * totals.
     */
    int created;

    @Override
    public StringBuilder createObject() {
      created++;
      return new StringBuilder();
    }

    @Override
    public void destroyObject(StringBuilder object) {
      destroyed.add(object);
    }
  }

  @Test
  void poolReusesReturnedResourcesAndDependentsReturnTheirs() {
    Factory factory = new Factory();
    ResourceCollectionPool<StringBuilder> pool = ResourceCollectionFactory.createPool(factory);
    Resource<StringBuilder> first = pool.getResource();
    Resource<StringBuilder> second = pool.getResource();
    // Both resources are held at once, so the pool has to create two objects.
    assertNotSame(first.get(), second.get());
    StringBuilder object = first.get();
    first.close();
    try (Resource<StringBuilder> again = pool.getResource()) {
      // After first is closed, its object is idle in the pool and is handed out again instead of
      // being created anew.
      assertSame(object, again.get());
    }
    try (ResourceCollectionDependent<StringBuilder> dependent = ResourceCollectionFactory.createDependent(pool)) {
      dependent.getResource();
      dependent.getResource();
    }
    assertEquals(3, factory.created); // the dependent took the idle one and a new one
    second.close();
    // Only after second is closed are all three objects idle, and clean destroys all three.
    pool.clean();
    assertEquals(3, factory.destroyed.size());
    // The test expects a closed resource to no longer give its object.
    assertNull(second.get());
  }

  @Test
  void threadLocalCollectionsKeepOneResourcePerThread() throws Exception {
    Factory factory = new Factory();
    ResourceCollectionThreadLocalCreating<StringBuilder> local =
        ResourceCollectionFactory.createThreadLocalCreating(factory);
    StringBuilder mine = local.getResource().get();
    // Repeated calls on the same thread yield the same object.
    assertSame(mine, local.getResource().get());
    StringBuilder[] other = new StringBuilder[1];
    // The one-element array lets the lambda hand the other thread's object back to the test.
    Thread thread = new Thread(() -> other[0] = local.getResource().get());
    thread.start();
    thread.join();
    assertNotSame(mine, other[0]);
    // Closing the collection destroys the objects of both threads, including the one created on
    // the finished thread.
    local.close();
    assertEquals(2, factory.destroyed.size());
    assertTrue(factory.destroyed.contains(mine) && factory.destroyed.contains(other[0]));

    // The same factory is reused, so created starts at 2 here and the dependent's first request
    // brings it to 3.
    ResourceCollectionPool<StringBuilder> pool = ResourceCollectionFactory.createPool(factory);
    try (ResourceCollectionThreadLocalDependent<StringBuilder> dependent =
        ResourceCollectionFactory.createThreadLocalDependent(pool)) {
      assertSame(dependent.getResource().get(), dependent.getResource().get());
    }
    assertEquals(3, factory.created);
    try (Resource<StringBuilder> pooled = pool.getResource()) {
      // The count stays 3 because the dependent gave its object back to the pool when closed, and
      // the pool hands that one out.
      assertEquals(3, factory.created);
    }
  }
}
