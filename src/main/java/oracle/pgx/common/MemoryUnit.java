/*
 * Converts amounts between bytes and megabytes through each unit's byte factor.
 */
package oracle.pgx.common;

/**
 * Units of memory sizes (binary multiples).
 */
public enum MemoryUnit {
  BYTE(1L),
  MEGABYTE(1L << 20);

  private final long bytes;

  MemoryUnit(long bytes) {
    this.bytes = bytes;
  }

  public long toBytes(long amount) {
    return amount * bytes;
  }

  /**
   * Integer division truncates, for example BYTE.toMegabytes(1500000) is 1.
   */
  public long toMegabytes(long amount) {
    return toBytes(amount) / MEGABYTE.bytes;
  }
}
