/*
 * Joins the array interface with raw-memory access: getAddressOf maps an index to a native
 * address, and getIncrement gives the byte step from one element to the next.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.arrays.ArrayInterface;

public interface UnsafeArray extends ArrayInterface, UnsafeResource, SynchronizedMemoryResource {

  @Override
  long getAddressOf(long idx);

  @Override
  long getIncrement();
}
