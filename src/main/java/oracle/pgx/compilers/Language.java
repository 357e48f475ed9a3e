package oracle.pgx.compilers;

/**
 * The languages a compiler can be looked up for with {@link Compilers#findCompiler(Language)}.
 */
public enum Language {
  /**
   * Filter expressions, compiled into a {@link oracle.pgx.filter.nodes.FilterExpression}.
   */
  FILTER
}
