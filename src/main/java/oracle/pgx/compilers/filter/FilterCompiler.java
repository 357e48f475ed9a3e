package oracle.pgx.compilers.filter;

import oracle.pgx.api.CompileException;
import oracle.pgx.compilers.Compilation;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.filter.nodes.FilterExpression;

/**
 * Compiler of the filter language: turns a filter string into the unprepared node tree of a
 * {@link FilterExpression}. A syntax error gives a malformed {@link Compilation}; a well formed
 * input naming an unknown function, type or field, or holding an invalid literal, throws a
 * {@link CompileException}.
 */
public final class FilterCompiler implements PgxCompiler<Compilation<FilterExpression>> {

  /**
   * Shared by all callers; each compile call builds its own parser, so calls share no parsing
   * state.
   */
  public static final FilterCompiler INSTANCE = new FilterCompiler();

  private FilterCompiler() {
  }

  @Override
  public Compilation<FilterExpression> compile(String input) throws CompileException {
    try {
      // Tokenizing happens in the parser constructor, so tokenizer errors are caught here too.
      // Other CompileExceptions, such as an unknown function, propagate.
      return Compilation.success(new FilterExpressionParser(input).parse());
    } catch (FilterExpressionParser.MalformedInputException e) {
      return Compilation.malformed(e.getMessage());
    }
  }
}
