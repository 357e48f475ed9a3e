package oracle.pgx.runtime.util;

/**
 * All sizes are bytes held as long, so multiplying by an element count stays in long arithmetic.
 */
public final class TypeSize {
  // Sizes of built-in types, such as integers. Objects are part of the Object type.
  public static final long BYTE_SIZE = Byte.BYTES;
  public static final long INT_SIZE = Integer.BYTES;
  public static final long LONG_SIZE = Long.BYTES;
  public static final long FLOAT_SIZE = Float.BYTES;
  public static final long DOUBLE_SIZE = Double.BYTES;

  public static final long DATE_SIZE = Long.BYTES;
  public static final long LOCAL_DATE_SIZE = Integer.BYTES;

  public static final long TIME_SIZE = Integer.BYTES;

  public static final long TIMEZONE_SIZE = Integer.BYTES;
  /**
   * 4 + 4 = 8 bytes; TIMESTAMP_WITH_TIMEZONE_SIZE is 8 + 4 = 12.
   */
  public static final long TIME_WITH_TIMEZONE_SIZE = TIME_SIZE + TIMEZONE_SIZE;
  public static final long TIMESTAMP_SIZE = Long.BYTES;
  public static final long TIMESTAMP_WITH_TIMEZONE_SIZE = TIMESTAMP_SIZE + TIMEZONE_SIZE;

  // A node is an int, and an edge is a long
  public static final long NODE_SIZE = INT_SIZE;
  public static final long EDGE_SIZE = LONG_SIZE;

  // Objects have a fixed header size of 2 words + a pointer to the content of the object
  public static final long REF_SIZE = Long.BYTES;
  public static final long OBJECT_OVERHEAD_SIZE = 3 * REF_SIZE;
  /**
   * Fixed at 24 bytes, equal to OBJECT_OVERHEAD_SIZE (3 * 8) but not derived from it.
   */
  public static final long LONG_OBJECT_SIZE = 24L;

  private TypeSize(){}
}
