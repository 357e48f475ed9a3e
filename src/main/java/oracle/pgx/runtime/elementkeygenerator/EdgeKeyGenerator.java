/*
 * Supplies new edge keys one per call; close frees any memory the generator holds.
 */
package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.common.util.MemoryResource;

public interface EdgeKeyGenerator extends MemoryResource {
  long getNextKey();

  @Override
  void close();
}
