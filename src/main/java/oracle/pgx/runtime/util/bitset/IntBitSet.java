/*
 * Bit set over int indexes whose set reports whether the bit was newly turned on.
 */
package oracle.pgx.runtime.util.bitset;

public interface IntBitSet {
  boolean set(int idx);

  boolean get(int idx);

  void clear(int idx);

  void clearAll();

  int length();
}
