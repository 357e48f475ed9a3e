package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects memory resources to release them together.
 */
public class MemoryResourceCollection implements MemoryResource {

  private final List<AutoCloseable> resources = new ArrayList<>();

  /**
   * Adds a resource to be closed by {@link #close()}.
   *
   * @return the resource
   */
  public synchronized <T extends AutoCloseable> T add(T resource) {
    resources.add(resource);
    return resource;
  }

  /**
   * Closes every collected resource, the latest first, and forgets them.
   */
  @Override
  public synchronized void close() {
    // Latest first, like try-with-resources.
    List<AutoCloseable> reversed = new ArrayList<>(resources);
    java.util.Collections.reverse(reversed);
    // The list is cleared before closing. A close that throws still leaves the collection empty,
    // and a second close() closes nothing twice.
    resources.clear();
    AutoCloseableHelper.closeAll(reversed);
  }
}
