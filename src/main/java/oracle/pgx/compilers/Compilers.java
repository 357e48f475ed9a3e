package oracle.pgx.compilers;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.compilers.filter.FilterCompiler;

/**
 * Looks up the compiler of a {@link Language}.
 */
public final class Compilers {

  private Compilers() {
  }

  /**
   * Returns the compiler for the given language. The compilers hold no state, so one instance is
   * shared by all callers.
   *
   * @param language the language to compile
   * @param <C> the compiler type of that language, e.g.
   *        {@code PgxCompiler<Compilation<FilterExpression>>} for {@link Language#FILTER}
   * @return the compiler
   */
  @SuppressWarnings("unchecked")
  public static <C extends PgxCompiler<?>> C findCompiler(Language language) {
    switch (language) {
      case FILTER:
        // Unchecked cast: a caller asking for the wrong compiler type fails with a
        // ClassCastException where the compiler is used.
        return (C) FilterCompiler.INSTANCE;
      default:
        // Reached when a Language constant has no case here.
        throw new IllegalEnumConstantException(language);
    }
  }
}
