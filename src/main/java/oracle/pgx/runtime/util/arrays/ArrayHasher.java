/*
 * Hashes the elements in an index range of an array, and offers a shared fallback instance and a
 * generic-array factory.
 */
package oracle.pgx.runtime.util.arrays;

public interface ArrayHasher<T extends ArrayInterface> {

  final static ArrayHasher<ArrayInterface> FALLBACK_HASHER = new FallbackHasher();

  static <E> ArrayHasher<GenericArray<E>> getGenericHasher() {
    return new GenericArrayHasher<>();
  }

  int hash(T array, long fromIdx, long toIdx);
}
