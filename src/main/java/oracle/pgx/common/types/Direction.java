package oracle.pgx.common.types;

/**
 * Direction of edges. OUTGOING and INCOMING have the values 0 and 1, which index arrays of two.
 */
public enum Direction {
  OUTGOING(0),
  INCOMING(1),
  /**
   * The value 2 of BOTH lies outside the two-element arrays that OUTGOING and INCOMING index. Test
   * isOutgoing and isIncoming rather than indexing with BOTH.
   */
  BOTH(2);

  private final int value;

  Direction(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public boolean isOutgoing() {
    return this == OUTGOING || this == BOTH;
  }

  public boolean isIncoming() {
    return this == INCOMING || this == BOTH;
  }

  /**
   * @return the opposite direction; BOTH stays BOTH
   */
  public Direction inverse() {
    switch (this) {
      case OUTGOING:
        return INCOMING;
      case INCOMING:
        return OUTGOING;
      // BOTH is its own inverse, so inverse() never fails.
      default:
        return BOTH;
    }
  }
}
