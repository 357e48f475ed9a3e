/*
 * Supplies the element of type T stored at a long index.
 */
package oracle.pgx.runtime.util.arrays;

public interface Getter<T> {
    T get(long idx);
}
