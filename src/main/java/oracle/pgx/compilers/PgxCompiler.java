package oracle.pgx.compilers;

import oracle.pgx.api.CompileException;

/**
 * Compiles the strings of one {@link Language}.
 *
 * @param <T> the compiled form
 */
public interface PgxCompiler<T> {

  /**
   * Compiles the given input.
   *
   * @param input the string to compile
   * @return the compiled form
   * @throws CompileException if the input is well formed but cannot be compiled
   */
  T compile(String input) throws CompileException;
}
