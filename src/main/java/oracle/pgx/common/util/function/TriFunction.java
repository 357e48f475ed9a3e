package oracle.pgx.common.util.function;

/**
 * A function of three arguments.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

  /**
   * Like BiFunction, with a third argument before the result.
   */
  R apply(A a, B b, C c);
}
