package oracle.pgx.runtime.util;

/**
 * Consistency checks of the graph tables' sizes (see the validate methods of the tables).
 */
public final class Validations {

  /**
   * Only static checks, so there are no instances.
   */
  private Validations() {
  }

  /**
   * Fails with an {@link IllegalStateException} unless both sizes are equal.
   */
  public static void assertEquals(long expected, long actual) {
    // A plain check rather than assert, so it runs whether or not JVM assertions are enabled.
    if (expected != actual) {
      throw new IllegalStateException("expected " + expected + " but was " + actual);
    }
  }

  /**
   * Like {@link #assertEquals(long, long)}, naming what was checked (a name or a class) in the
   * message.
   */
  public static void assertEquals(long expected, long actual, Object what) {
    if (expected != actual) {
      throw new IllegalStateException(what + ": expected " + expected + " but was " + actual);
    }
  }
}
