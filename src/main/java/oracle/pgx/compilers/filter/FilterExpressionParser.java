/*
 * Turns one filter string into a FilterExpression node tree in two stages: the constructor splits
 * the whole input into a token list that always ends in an END token, and parse walks that list
 * with the cursor next, one method per grammar level, each calling the next tighter level.
 * Lookahead uses peek and peek(ahead) without consuming; accept and expect advance next only on a
 * match. Input that breaks the grammar raises MalformedInputException, which FilterCompiler turns
 * into a malformed Compilation, while well formed but invalid input raises a plain
 * CompileException. parse starts with next at zero and never resets it, so each instance parses
 * its input once.
 */
package oracle.pgx.compilers.filter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.pgql.lang.ir.QueryExpression.ExtractExpression.ExtractField;
import oracle.pgx.api.CompileException;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.nodes.AbsCallNode;
import oracle.pgx.filter.nodes.ArithmeticOperator;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.CastCallNode;
import oracle.pgx.filter.nodes.CeilingCallNode;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.ExtractCallNode;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.FloorCallNode;
import oracle.pgx.filter.nodes.GetXLeafNode;
import oracle.pgx.filter.nodes.GetYLeafNode;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.IdNode;
import oracle.pgx.filter.nodes.InCallNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.IsNullCallNode;
import oracle.pgx.filter.nodes.KeyAccessNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.RegexCallNode;
import oracle.pgx.filter.nodes.RoundCallNode;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UnspecificBinaryArithmeticExpression;
import oracle.pgx.filter.nodes.UnspecificUnaryArithmeticExpression;
import oracle.pgx.filter.nodes.UntypedCallStatementNode;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.filter.nodes.VertexLabelsAccess;
import oracle.pgx.filter.parser.FilterParsingException;
import oracle.pgx.runtime.udf.UdfEvaluationContext;

/**
 * Recursive-descent parser of one filter expression. Grammar, loosest binding first (keywords and
 * names are case-insensitive):
 *
 * <pre>
 * filter     := or END
 * or         := and (('or' | '||') and)*
 * and        := not (('and' | '&amp;&amp;') not)*
 * not        := ('not' | '!') not | comparison
 * comparison := sum [ ('=' | '==' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') sum
 *                   | 'is' ['not'] 'null' | ['not'] 'in' '(' literal (',' literal)* ')' ]
 * sum        := product (('+' | '-') product)*
 * product    := unary (('*' | '/' | '%') unary)*
 * unary      := ('-' | '+') unary | primary
 * primary    := number | string | 'true' | 'false' | 'nan' | 'infinity'
 *             | ('date' | 'time' | 'timestamp') string
 *             | '(' type ')' ref '.' name | '(' or ')'
 *             | ref ['.' name ['(' args ')']]
 *             | 'cast' '(' or 'as' type ')' | 'extract' '(' field 'from' or ')'
 *             | function '(' args ')' | namespace '.' function '(' args ')'
 * ref        := 'vertex' | 'edge' | 'src' | 'dst' | 'both' | 'any'
 * </pre>
 *
 * The functions on a reference can be written as methods ({@code vertex.inDegree()}) or as
 * functions of the reference ({@code inDegree(vertex)}): id, inDegree, outDegree, has, label,
 * labels, hasLabel. Other functions: abs, ceil, ceiling, floor, round, regex (or java_regexp_like),
 * st_x, st_y. A name with a namespace calls a user-defined function.
 */
final class FilterExpressionParser {

  /**
   * Thrown for an input that does not follow the grammar.
   */
  static final class MalformedInputException extends CompileException {

    private static final long serialVersionUID = -6716612452575813254L;

    /**
     * The message arrives already formatted by syntaxError or unknownReference, with a one-based
     * position.
     */
    MalformedInputException(String message) {
      super(message);
    }
  }

  /**
   * NAME covers keywords, references, function names, types and property names alike; the parser
   * tells them apart by text, ignoring case.
   */
  private enum TokenKind {
    NAME, NUMBER, STRING, SYMBOL, END
  }

  /**
   * position is the zero-based offset of the token's first character; every error message reports
   * position + 1.
   */
  private static final class Token {
    private final TokenKind kind;
    private final String text;
    private final int position;

    private Token(TokenKind kind, String text, int position) {
      this.kind = kind;
      this.text = text;
      this.position = position;
    }

    /**
     * Serves as the "found" part of error messages; END has empty text, so it is named in words
     * instead of being quoted.
     */
    @Override
    public String toString() {
      return kind == TokenKind.END ? "end of input" : "'" + text + "'";
    }
  }

  /**
   * These are tried before ONE_CHAR_SYMBOLS, so "<=" becomes one token rather than "<" followed by
   * "=".
   */
  private static final String[] TWO_CHAR_SYMBOLS = {"==", "!=", "<>", "<=", ">=", "&&", "||"};
  /**
   * Single '&' and '|' are absent, so only their doubled forms are operators; either alone is
   * reported as an unexpected character.
   */
  private static final String ONE_CHAR_SYMBOLS = "(),.=<>+-*/%!";

  /**
   * The last token is always END, which lets peek(ahead) clamp lookahead to it instead of running
   * past the list.
   */
  private final List<Token> tokens;
  /**
   * Index into tokens of the next token not yet consumed.
   */
  private int next;

  /**
   * Tokenizing is eager, so an unterminated string or a stray character is thrown from here,
   * before parse runs; FilterCompiler builds and parses inside one try, so both kinds of syntax
   * error end up malformed.
   */
  FilterExpressionParser(String input) throws MalformedInputException {
    this.tokens = tokenize(input);
  }

  /**
   * parseOr may return a leaf that is not boolean, such as vertex.age, which toBooleanExpression
   * rejects. The END check makes trailing tokens, as in "a = 1 )", an error instead of being
   * ignored.
   */
  FilterExpression parse() throws CompileException {
    BooleanExpression expression = toBooleanExpression(parseOr());
    expect(TokenKind.END, null, "end of input");
    return new FilterExpression(expression);
  }

  // ---------------------------------------------------------------------------------------------
  // tokens

  private static List<Token> tokenize(String input) throws MalformedInputException {
    List<Token> tokens = new ArrayList<>();
    int i = 0;
    while (i < input.length()) {
      char c = input.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      // Names start with a letter or underscore and go on with letters, digits and underscores, so
      // in_degree is one token.
      if (Character.isLetter(c) || c == '_') {
        while (i < input.length() && (Character.isLetterOrDigit(input.charAt(i)) || input.charAt(i) == '_')) {
          i++;
        }
        tokens.add(new Token(TokenKind.NAME, input.substring(start, i), start));
      } else if (Character.isDigit(c)) {
        i = skipDigits(input, i);
        // The fraction is taken only when a digit follows the dot, so in "1.x" the token stays "1"
        // and the dot becomes a symbol.
        if (i + 1 < input.length() && input.charAt(i) == '.' && Character.isDigit(input.charAt(i + 1))) {
          i = skipDigits(input, i + 1);
        }
        // The exponent is consumed only if at least one digit follows its optional sign; for "2e"
        // i stays on the 'e', the NUMBER is "2" and the 'e' starts a NAME token.
        if (i < input.length() && (input.charAt(i) == 'e' || input.charAt(i) == 'E')) {
          int exponent = i + 1;
          if (exponent < input.length() && (input.charAt(exponent) == '+' || input.charAt(exponent) == '-')) {
            exponent++;
          }
          if (exponent < input.length() && Character.isDigit(input.charAt(exponent))) {
            i = skipDigits(input, exponent);
          }
        }
        // At most one suffix letter is kept in the token text; parseNumber reads it to choose the
        // constant's type.
        if (i < input.length() && "fFdDlL".indexOf(input.charAt(i)) >= 0) {
          i++;
        }
        tokens.add(new Token(TokenKind.NUMBER, input.substring(start, i), start));
      } else if (c == '\'' || c == '"') {
        i++;
        while (i < input.length() && input.charAt(i) != c) {
          // a backslash escapes the next character, so an escaped quote does not end the string
          i += input.charAt(i) == '\\' ? 2 : 1;
        }
        // Reached when the closing quote is missing, including after a trailing backslash that
        // steps i past the end; start + 1 is the one-based position of the opening quote.
        if (i >= input.length()) {
          throw syntaxError(start + 1, "closing " + c, "end of input");
        }
        // Steps past the closing quote so it is part of the token text.
        i++;
        tokens.add(new Token(TokenKind.STRING, input.substring(start, i), start));
      } else {
        String symbol = null;
        // No two entries start with the same two characters, so at most one can match at i.
        for (String twoChars : TWO_CHAR_SYMBOLS) {
          if (input.startsWith(twoChars, i)) {
            symbol = twoChars;
          }
        }
        if (symbol == null && ONE_CHAR_SYMBOLS.indexOf(c) >= 0) {
          symbol = String.valueOf(c);
        }
        if (symbol == null) {
          // Any character in no token class, such as '#', '[' or a lone '&', is reported at its
          // one-based position.
          throw syntaxError(start + 1, "an expression", "'" + c + "'");
        }
        i += symbol.length();
        tokens.add(new Token(TokenKind.SYMBOL, symbol, start));
      }
    }
    // END sits at input.length(), so errors at the end report length + 1; empty or blank input
    // yields only END, which parsePrimary rejects as not an expression.
    tokens.add(new Token(TokenKind.END, "", input.length()));
    return tokens;
  }

  /**
   * Returns the first index at or after i that is not a digit, or i itself when there is none.
   */
  private static int skipDigits(String input, int i) {
    while (i < input.length() && Character.isDigit(input.charAt(i))) {
      i++;
    }
    return i;
  }

  private Token peek() {
    return tokens.get(next);
  }

  /**
   * Clamps to the last index, so looking past the end sees END rather than throwing.
   */
  private Token peek(int ahead) {
    return tokens.get(Math.min(next + ahead, tokens.size() - 1));
  }

  /**
   * A null text matches any token of the kind; text is compared ignoring case, so OR, Or and or
   * are one keyword.
   */
  private static boolean is(Token token, TokenKind kind, String text) {
    return token.kind == kind && (text == null || token.text.equalsIgnoreCase(text));
  }

  private boolean accept(TokenKind kind, String text) {
    if (is(peek(), kind, text)) {
      next++;
      return true;
    }
    return false;
  }

  private boolean acceptSymbol(String symbol) {
    return accept(TokenKind.SYMBOL, symbol);
  }

  private boolean acceptKeyword(String keyword) {
    return accept(TokenKind.NAME, keyword);
  }

  /**
   * Returns the consumed token so callers can read its text, for instance a type or property name.
   */
  private Token expect(TokenKind kind, String text, String expected) throws MalformedInputException {
    Token token = peek();
    if (!is(token, kind, text)) {
      throw syntaxError(token.position + 1, expected, token.toString());
    }
    next++;
    return token;
  }

  private void expectSymbol(String symbol) throws MalformedInputException {
    expect(TokenKind.SYMBOL, symbol, "'" + symbol + "'");
  }

  private static MalformedInputException syntaxError(int position, String expected, String found) {
    return new MalformedInputException(ErrorMessages.getMessage("FILTER_SYNTAX_ERROR", position, expected, found));
  }

  // ---------------------------------------------------------------------------------------------
  // boolean and comparison expressions

  private LeafNode parseOr() throws CompileException {
    // Left-associative: "a or b or c" builds OR(OR(a, b), c). Each operand must be boolean, so "1
    // or x" fails with a CompileException, not a syntax error.
    LeafNode left = parseAnd();
    while (acceptKeyword("or") || acceptSymbol("||")) {
      LeafNode right = parseAnd();
      left = new BinaryBooleanExpression(toBooleanExpression(left), LogicalOperator.OR, toBooleanExpression(right));
    }
    return left;
  }

  /**
   * Binds tighter than or: "a or b and c" builds OR(a, AND(b, c)).
   */
  private LeafNode parseAnd() throws CompileException {
    LeafNode left = parseNot();
    while (acceptKeyword("and") || acceptSymbol("&&")) {
      LeafNode right = parseNot();
      left = new BinaryBooleanExpression(toBooleanExpression(left), LogicalOperator.AND, toBooleanExpression(right));
    }
    return left;
  }

  /**
   * Recursion lets "not not a" nest two NOTs; not binds looser than a comparison, so "not a = 1"
   * negates the whole comparison.
   */
  private LeafNode parseNot() throws CompileException {
    if (acceptKeyword("not") || acceptSymbol("!")) {
      return new UnaryBooleanExpression(toBooleanTerm(parseNot()), LogicalOperator.NOT);
    }
    return parseComparison();
  }

  /**
   * At most one comparison is taken, so "a < b < c" parses "a < b" and leaves "<", which parse
   * then reports as not end of input.
   */
  private LeafNode parseComparison() throws CompileException {
    LeafNode left = parseSum();
    ComparisonOperator operator = acceptComparisonOperator();
    if (operator != null) {
      LeafNode right = parseSum();
      return new UnaryBooleanExpression(new UntypedCompareExpression(left, operator, right));
    }
    // "x is not null" becomes NOT(IsNull(x)); anything after "is" other than an optional "not" and
    // then "null" is a syntax error.
    if (acceptKeyword("is")) {
      boolean negated = acceptKeyword("not");
      expect(TokenKind.NAME, "null", "'null'");
      return negate(new IsNullCallNode(left), negated);
    }
    // A "not" is taken here only when "in" follows it, checked with peek(1); otherwise no token is
    // consumed and the caller reports what remains.
    if (is(peek(), TokenKind.NAME, "in") || (is(peek(), TokenKind.NAME, "not") && is(peek(1), TokenKind.NAME, "in"))) {
      boolean negated = acceptKeyword("not");
      // Always succeeds, since the lookahead above saw "in" at this point.
      acceptKeyword("in");
      return negate(parseInList(left), negated);
    }
    return left;
  }

  /**
   * Returns null without consuming for a non-symbol or any other symbol, e.g. "," or ")", so the
   * caller can try is/in next.
   */
  private ComparisonOperator acceptComparisonOperator() {
    if (peek().kind != TokenKind.SYMBOL) {
      return null;
    }
    ComparisonOperator operator;
    switch (peek().text) {
      case "=":
      case "==":
        operator = ComparisonOperator.EQUAL;
        break;
      case "!=":
      case "<>":
        operator = ComparisonOperator.NOTEQUAL;
        break;
      case "<":
        operator = ComparisonOperator.LESS;
        break;
      case "<=":
        operator = ComparisonOperator.LESSEQUAL;
        break;
      case ">":
        operator = ComparisonOperator.GREATER;
        break;
      case ">=":
        operator = ComparisonOperator.GREATEREQUAL;
        break;
      default:
        return null;
    }
    next++;
    return operator;
  }

  private static LeafNode negate(BooleanTerm term, boolean negated) {
    return negated ? new UnaryBooleanExpression(term, LogicalOperator.NOT) : term;
  }

  /**
   * The values of an IN list are literals of one type; integers become LONG values and, mixed with
   * decimals, DOUBLE values.
   */
  private InCallNode parseInList(LeafNode leaf) throws CompileException {
    // One-based position of the opening parenthesis, used to point at the list in the mixed-types
    // error.
    int position = peek().position + 1;
    expectSymbol("(");
    List<Object> values = new ArrayList<>();
    boolean containsNull = false;
    ValueType valuesType = null;
    // The do-while needs at least one entry, so "()" fails in parseLiteral, since ")" is not a
    // literal.
    do {
      // A null entry only sets the flag and adds no value; continue in a do-while jumps to the
      // condition, so the comma check still runs.
      if (acceptKeyword("null")) {
        containsNull = true;
        continue;
      }
      ConstantNode constant = parseLiteral();
      ValueType type = constant.getType();
      Object value = literalValue(constant);
      // Trace of "x in (1, 2.5, 3)": 1 becomes LONG and values is [1L]; 2.5 is DOUBLE, so the list
      // is converted to [1.0] and turns DOUBLE; 3 is then taken as DOUBLE and stored as 3.0,
      // giving double[]{1.0, 2.5, 3.0}.
      if (type == ValueType.INTEGER || type == ValueType.LONG) {
        type = valuesType == ValueType.DOUBLE ? ValueType.DOUBLE : ValueType.LONG;
      } else if (type == ValueType.FLOAT || type == ValueType.DOUBLE) {
        type = ValueType.DOUBLE;
        if (valuesType == ValueType.LONG) {
          // Converts the longs collected so far, so every element matches the new DOUBLE type
          // before the next one is added.
          values.replaceAll(v -> ((Number) v).doubleValue());
          valuesType = ValueType.DOUBLE;
        }
      }
      // Any other mix, such as 1 with 'a', or a date with a timestamp, throws the mixed-types
      // error.
      if (valuesType != null && valuesType != type) {
        throw new CompileException(ErrorMessages.getMessage("FILTER_IN_LIST_MIXED_TYPES", position));
      }
      valuesType = type;
      // An integer literal arrives as a Long from literalValue and is turned into a Double once
      // the list is DOUBLE.
      values.add(type == ValueType.DOUBLE ? ((Number) value).doubleValue() : value);
    } while (acceptSymbol(","));
    expectSymbol(")");
    // A list holding only null leaves valuesType null, and toArray then gives a null array next to
    // the null flag.
    return new InCallNode(leaf, new Pair<>(valuesType, toArray(valuesType, values)), containsNull);
  }

  /**
   * Constants are evaluated with a null context. INTEGER is widened to long so that all integral
   * IN values share one LONG type, and the temporal values go through TemporalTypeUtils so that
   * toArray can store them in typed arrays.
   */
  private static Object literalValue(ConstantNode constant) throws CompileException {
    switch (constant.getType()) {
      case INTEGER:
        return (long) constant.evaluateInt(null);
      case LONG:
        return constant.evaluateLong(null);
      case FLOAT:
      case DOUBLE:
        return constant.evaluateDouble(null);
      case BOOLEAN:
        return constant.evaluateBoolean(null);
      case STRING:
        return constant.evaluateString(null);
      case LOCAL_DATE:
        return TemporalTypeUtils.parseLocalDate(constant.evaluateLocalDate(null));
      case TIME:
        return TemporalTypeUtils.parseTimeFromMillis(constant.evaluateTime(null));
      case TIMESTAMP:
        return TemporalTypeUtils.parseTimestamp(constant.evaluateTimestamp(null));
      case TIME_WITH_TIMEZONE:
        return constant.evaluateTimeWithTimezone(null);
      case TIMESTAMP_WITH_TIMEZONE:
        return constant.evaluateTimestampWithTimezone(null);
      default:
        // a legacy DATE literal, which IN does not support
        throw new CompileException(ErrorMessages.getMessage("UNSUPPORTED_ARGUMENT_TYPE", constant.getType()));
    }
  }

  /**
   * LONG, DOUBLE and BOOLEAN give primitive arrays, the other types typed object arrays; each
   * element cast relies on parseInList having made all values one type.
   */
  private static Object toArray(ValueType valuesType, List<Object> values) {
    if (valuesType == null) {
      return null;
    }
    switch (valuesType) {
      case LONG:
        return values.stream().mapToLong(v -> (Long) v).toArray();
      case DOUBLE:
        return values.stream().mapToDouble(v -> (Double) v).toArray();
      case BOOLEAN: {
        boolean[] array = new boolean[values.size()];
        for (int i = 0; i < array.length; i++) {
          array[i] = (Boolean) values.get(i);
        }
        return array;
      }
      case STRING:
        return values.toArray(new String[0]);
      case LOCAL_DATE:
        return values.toArray(new LocalDate[0]);
      case TIME:
        return values.toArray(new LocalTime[0]);
      case TIMESTAMP:
        return values.toArray(new LocalDateTime[0]);
      case TIME_WITH_TIMEZONE:
        return values.toArray(new OffsetTime[0]);
      case TIMESTAMP_WITH_TIMEZONE:
        return values.toArray(new OffsetDateTime[0]);
      default:
        throw new IllegalArgumentException(valuesType.toString());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // arithmetic expressions

  private LeafNode parseSum() throws CompileException {
    // Left-associative: "a - b - c" builds (a - b) - c.
    LeafNode left = parseProduct();
    while (true) {
      ArithmeticOperator operator;
      if (acceptSymbol("+")) {
        operator = ArithmeticOperator.PLUS;
      } else if (acceptSymbol("-")) {
        operator = ArithmeticOperator.MINUS;
      } else {
        return left;
      }
      left = new UnspecificBinaryArithmeticExpression(left, operator, parseProduct());
    }
  }

  /**
   * Binds tighter than parseSum: "a + b * c" builds a + (b * c).
   */
  private LeafNode parseProduct() throws CompileException {
    LeafNode left = parseUnary();
    while (true) {
      ArithmeticOperator operator;
      if (acceptSymbol("*")) {
        operator = ArithmeticOperator.TIMES;
      } else if (acceptSymbol("/")) {
        operator = ArithmeticOperator.DIVIDE;
      } else if (acceptSymbol("%")) {
        operator = ArithmeticOperator.MODULO;
      } else {
        return left;
      }
      left = new UnspecificBinaryArithmeticExpression(left, operator, parseUnary());
    }
  }

  /**
   * "+5" and "-5" become constants, while "-x" becomes a unary MINUS node over x; "- -3" becomes
   * MINUS over the constant -3.
   */
  private LeafNode parseUnary() throws CompileException {
    boolean minus = is(peek(), TokenKind.SYMBOL, "-");
    if (minus || is(peek(), TokenKind.SYMBOL, "+")) {
      next++;
      // a signed number is one constant, so that e.g. -2147483648 stays an int
      if (peek().kind == TokenKind.NUMBER) {
        return parseNumber(minus);
      }
      return new UnspecificUnaryArithmeticExpression(minus ? ArithmeticOperator.MINUS : ArithmeticOperator.PLUS,
          parseUnary());
    }
    return parsePrimary();
  }

  // ---------------------------------------------------------------------------------------------
  // primaries

  private LeafNode parsePrimary() throws CompileException {
    // Only a NUMBER, a STRING, an opening parenthesis or a NAME can start a primary; anything
    // else, including END, is a syntax error.
    Token token = peek();
    switch (token.kind) {
      case NUMBER:
      case STRING:
        return parseLiteral();
      case SYMBOL:
        if (acceptSymbol("(")) {
          // Tells "(type) ref.name" from a parenthesised expression by lookahead alone: a name
          // that is not a reference, then ")", then a reference. "(integer) vertex.age" is a type
          // specification; "(vertex)" and "(x)" parse as parenthesised expressions.
          if (peek().kind == TokenKind.NAME && is(peek(1), TokenKind.SYMBOL, ")") && toRefType(peek().text) == null
              && peek(2).kind == TokenKind.NAME && toRefType(peek(2).text) != null) {
            return parseTypeSpecification();
          }
          // Parsing from parseOr resets precedence inside the parentheses.
          LeafNode inner = parseOr();
          expectSymbol(")");
          return inner;
        }
        throw syntaxError(token.position + 1, "an expression", token.toString());
      case NAME:
        return parseName();
      default:
        throw syntaxError(token.position + 1, "an expression", token.toString());
    }
  }

  /**
   * Reached from primaries, from name keywords and for each IN entry; a sign is accepted here only
   * before a number, which lets IN lists hold negative numbers.
   */
  private ConstantNode parseLiteral() throws CompileException {
    Token token = peek();
    if (token.kind == TokenKind.NUMBER) {
      return parseNumber(false);
    }
    if (acceptSymbol("-") || acceptSymbol("+")) {
      // The token just consumed is the sign, so its text tells minus from plus.
      boolean minus = tokens.get(next - 1).text.equals("-");
      if (peek().kind != TokenKind.NUMBER) {
        throw syntaxError(peek().position + 1, "a number", peek().toString());
      }
      return parseNumber(minus);
    }
    // The token is consumed before its kind is checked; a failing token is still reported by the
    // saved token.
    next++;
    if (token.kind == TokenKind.STRING) {
      return new ConstantNode(ConstantNode.parseString(token.text));
    }
    if (token.kind == TokenKind.NAME) {
      // Lowercasing with Locale.ROOT keeps keyword matching the same whatever the default locale.
      String name = token.text.toLowerCase(Locale.ROOT);
      switch (name) {
        case "true":
        case "false":
          return new ConstantNode(Boolean.parseBoolean(name));
        case "nan":
          return new ConstantNode(Double.NaN);
        case "infinity":
          return new ConstantNode(Double.POSITIVE_INFINITY);
        case "date":
        case "time":
        case "timestamp":
          return parseTemporalLiteral(name);
        default:
          break;
      }
    }
    throw syntaxError(token.position + 1, "a literal", token.toString());
  }

  /**
   * A suffix picks the type: f float, d double, l long with the suffix cut off for Long.parseLong.
   * Otherwise a dot or exponent gives a double, else an int if the value fits, else a long: "42"
   * is an int and "3000000000" a long. A value too large for a long is reported as a syntax error.
   */
  private ConstantNode parseNumber(boolean negative) throws MalformedInputException {
    Token token = peek();
    next++;
    // The sign is part of the parsed text, so the smallest int and long values do not overflow on
    // the way.
    String text = negative ? "-" + token.text : token.text;
    char suffix = Character.toLowerCase(text.charAt(text.length() - 1));
    try {
      switch (suffix) {
        case 'f':
          return new ConstantNode(Float.parseFloat(text));
        case 'd':
          return new ConstantNode(Double.parseDouble(text));
        case 'l':
          return new ConstantNode(Long.parseLong(text.substring(0, text.length() - 1)));
        default:
          if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return new ConstantNode(Double.parseDouble(text));
          }
          long value = Long.parseLong(text);
          return value == (int) value ? new ConstantNode((int) value) : new ConstantNode(value);
      }
    } catch (NumberFormatException e) {
      throw syntaxError(token.position + 1, "a number", token.toString());
    }
  }

  /**
   * kind is already lowercased and is one of three values, so the default branch means timestamp.
   * FilterParsingException from the factories is rethrown as a CompileException, keeping its
   * message and cause, so a bad temporal value is not reported as malformed input.
   */
  private ConstantNode parseTemporalLiteral(String kind) throws CompileException {
    Token token = expect(TokenKind.STRING, null, "a string after " + kind);
    String value = ConstantNode.parseString(token.text);
    try {
      switch (kind) {
        case "date":
          return ConstantNode.newLocalDate(value);
        case "time":
          return ConstantNode.newTime(value);
        default:
          return ConstantNode.newTimestamp(value);
      }
    } catch (FilterParsingException e) {
      throw new CompileException(e.getMessage(), e.getCause());
    }
  }

  /**
   * {@code (type) ref.name}: the opening parenthesis is already consumed.
   */
  private LeafNode parseTypeSpecification() throws CompileException {
    // Unlike parseCast, "date" is not mapped to LOCAL_DATE here; the name goes straight to
    // PropertyType.parsePropertyType.
    Token typeName = expect(TokenKind.NAME, null, "a type");
    ValueType type;
    try {
      type = ValueType.fromPropertyType(PropertyType.parsePropertyType(typeName.text));
    } catch (IllegalArgumentException e) {
      throw new CompileException(ErrorMessages.getMessage("INVALID_DATATYPE", typeName.text), e);
    }
    expectSymbol(")");
    RefNode ref = parseRef();
    expectSymbol(".");
    // The property name is kept as written in the token; nothing here checks that the property
    // exists.
    return new TypeSpecification(propertyAccess(ref, expect(TokenKind.NAME, null, "a property name")), type);
  }

  /**
   * Consumes the token only when it names a reference; otherwise nothing is consumed and the
   * unknown-reference error is thrown.
   */
  private RefNode parseRef() throws MalformedInputException {
    Token token = peek();
    RefType refType = token.kind == TokenKind.NAME ? toRefType(token.text) : null;
    if (refType == null) {
      throw unknownReference(token);
    }
    next++;
    return new RefNode(refType);
  }

  /**
   * Also used for names that are neither a reference, a literal keyword, a function call nor a
   * namespaced call.
   */
  private static MalformedInputException unknownReference(Token token) {
    return new MalformedInputException(
        ErrorMessages.getMessage("FILTER_UNKNOWN_REFERENCE", token.toString(), token.position + 1));
  }

  /**
   * The references of the filter language; vertex stands for the vertex a vertex filter is applied
   * to.
   */
  private static RefType toRefType(String name) {
    switch (name.toLowerCase(Locale.ROOT)) {
      case "vertex":
        return RefType.NODE;
      case "edge":
        return RefType.EDGE;
      case "src":
        return RefType.SRC;
      case "dst":
        return RefType.DST;
      case "both":
        return RefType.BOTH;
      case "any":
        return RefType.ANY;
      default:
        return null;
    }
  }

  /**
   * The name goes into an untyped property node; its type is left open at this stage.
   */
  private static PropertyAccess propertyAccess(RefNode ref, Token name) {
    return new PropertyAccess(ref, new UntypedPropertyNode(new IdNode(name.text)));
  }

  /**
   * Check order matters: reference names win first, then literal keywords; date, time and
   * timestamp are literals only before a string, and cast and extract are special only before "(",
   * otherwise they fall through to the generic function call.
   */
  private LeafNode parseName() throws CompileException {
    Token token = peek();
    String name = token.text.toLowerCase(Locale.ROOT);
    if (toRefType(name) != null) {
      RefNode ref = parseRef();
      // A bare reference is returned as a RefNode, which is how inDegree(vertex) gets its first
      // argument through parseArguments and parseOr.
      if (!acceptSymbol(".")) {
        return ref;
      }
      Token member = expect(TokenKind.NAME, null, "a property or method name");
      if (acceptSymbol("(")) {
        List<LeafNode> arguments = new ArrayList<>();
        // For method syntax the reference is prepended, so vertex.has(age) and has(vertex, age)
        // produce the same argument list.
        arguments.add(ref);
        return callFunction(member, parseArguments(takesName(member), arguments));
      }
      return propertyAccess(ref, member);
    }
    switch (name) {
      case "true":
      case "false":
      case "nan":
      case "infinity":
        return parseLiteral();
      case "date":
      case "time":
      case "timestamp":
        if (peek(1).kind == TokenKind.STRING) {
          return parseLiteral();
        }
        break;
      case "cast":
        if (is(peek(1), TokenKind.SYMBOL, "(")) {
          return parseCast();
        }
        break;
      case "extract":
        if (is(peek(1), TokenKind.SYMBOL, "(")) {
          return parseExtract();
        }
        break;
      default:
        break;
    }
    // The name is consumed before looking for "(" or ".", so the lookahead below starts at the
    // following token.
    next++;
    if (acceptSymbol("(")) {
      return callFunction(token, parseArguments(takesName(token), new ArrayList<>()));
    }
    // Three tokens of lookahead recognise "ns.fn(": for "my.udf(1)" the namespace is my and the
    // function udf; next += 3 skips ".", the name and "(".
    if (is(peek(), TokenKind.SYMBOL, ".") && peek(1).kind == TokenKind.NAME && is(peek(2), TokenKind.SYMBOL, "(")) {
      Token function = tokens.get(next + 1);
      next += 3;
      List<LeafNode> arguments = parseArguments(false, new ArrayList<>());
      // Each namespaced call gets its own evaluation context created here.
      return new UntypedCallStatementNode(token.text, function.text, arguments, UdfEvaluationContext.create());
    }
    // A name followed by anything else, such as a bare age or foo.bar without "(", ends here.
    throw unknownReference(token);
  }

  /**
   * Parses the arguments after the opening parenthesis up to the closing one. For the functions
   * that take a property name or label, a bare name is that name as a string, as in
   * {@code vertex.has(age)}.
   */
  private List<LeafNode> parseArguments(boolean namesAsStrings, List<LeafNode> arguments) throws CompileException {
    // An empty list "()" returns the arguments as passed, which for method syntax still holds the
    // reference.
    if (acceptSymbol(")")) {
      return arguments;
    }
    do {
      // A bare name counts as a string only when it is not a reference and is directly followed by
      // "," or ")": in has(vertex, age) age becomes 'age', and even true there becomes the string
      // "true".
      if (namesAsStrings && peek().kind == TokenKind.NAME && toRefType(peek().text) == null
          && (is(peek(1), TokenKind.SYMBOL, ",") || is(peek(1), TokenKind.SYMBOL, ")"))) {
        // tokens.get(next++) consumes the name token it turns into a string.
        arguments.add(new ConstantNode(tokens.get(next++).text));
      } else {
        arguments.add(parseOr());
      }
    } while (acceptSymbol(","));
    expectSymbol(")");
    return arguments;
  }

  /**
   * Matched on the normalized name, so has_label and HASLABEL also take bare names.
   */
  private static boolean takesName(Token function) {
    switch (normalizedName(function)) {
      case "has":
      case "hasprop":
      case "haslabel":
        return true;
      default:
        return false;
    }
  }

  /**
   * Function names are matched ignoring case and underscores, so inDegree, in_degree and INDEGREE
   * are one function.
   */
  private static String normalizedName(Token function) {
    // Underscores are removed after lowercasing, so st_x becomes stx and java_regexp_like becomes
    // javaregexplike.
    return function.text.toLowerCase(Locale.ROOT).replace("_", "");
  }

  private LeafNode parseCast() throws CompileException {
    // Skips "cast" and "(", which parseName has already seen via peek and peek(1).
    next += 2;
    LeafNode operand = parseOr();
    expect(TokenKind.NAME, "as", "'as'");
    Token typeName = expect(TokenKind.NAME, null, "a type");
    expectSymbol(")");
    ValueType type;
    // An unknown type name makes parsePropertyType throw IllegalArgumentException, reported below
    // as an invalid data type.
    try {
      // DATE is the date without time of day, as in PGQL
      type = typeName.text.equalsIgnoreCase("date") ? ValueType.LOCAL_DATE
          : ValueType.fromPropertyType(PropertyType.parsePropertyType(typeName.text));
    } catch (IllegalArgumentException e) {
      throw new CompileException(ErrorMessages.getMessage("INVALID_DATATYPE", typeName.text), e);
    }
    return new CastCallNode(operand, type);
  }

  private LeafNode parseExtract() throws CompileException {
    // Skips "extract" and "(", already checked by parseName.
    next += 2;
    Token fieldName = expect(TokenKind.NAME, null, "a field to extract");
    ExtractField field;
    try {
      // The field must name an ExtractField constant, matched in upper case; an unknown field is a
      // syntax error, whereas an unknown cast type is a CompileException.
      field = ExtractField.valueOf(fieldName.text.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw syntaxError(fieldName.position + 1, "a field to extract", fieldName.toString());
    }
    expect(TokenKind.NAME, "from", "'from'");
    LeafNode operand = parseOr();
    expectSymbol(")");
    return new ExtractCallNode(operand, field);
  }

  /**
   * Builds the node of a built-in function.
   */
  private static LeafNode callFunction(Token function, List<LeafNode> arguments) throws CompileException {
    // Functions on a reference count the reference among their arguments: id, inDegree, outDegree,
    // label and labels take exactly one, has and hasLabel exactly two. An unknown name is a
    // CompileException, so compile throws instead of returning a malformed result.
    switch (normalizedName(function)) {
      case "id":
        return new KeyAccessNode(refArgument(function, arguments, 1), null, null, null);
      case "indegree":
        return new InDegreeCallNode(refArgument(function, arguments, 1));
      case "outdegree":
        return new OutDegreeCallNode(refArgument(function, arguments, 1));
      case "label":
        return new EdgeLabelAccess(refArgument(function, arguments, 1));
      case "labels":
        return new VertexLabelsAccess(refArgument(function, arguments, 1));
      case "has":
      case "hasprop":
        return new HasCallNode(refArgument(function, arguments, 2), new UntypedPropertyNode(stringArgument(function,
            arguments)));
      case "haslabel":
        return new EntityHasLabel(refArgument(function, arguments, 2), stringArgument(function, arguments));
      case "regex":
      case "javaregexplike":
        // The first regex argument may be any expression, the second must be a string constant; an
        // IllegalArgumentException from building the node is reported as a compile error with its
        // message.
        checkNumberOfArguments(function, arguments, 2);
        try {
          return new RegexCallNode(arguments.get(0), stringArgument(function, arguments));
        } catch (IllegalArgumentException e) {
          throw new CompileException(e.getMessage(), e);
        }
      case "abs":
        return new AbsCallNode(singleArgument(function, arguments));
      case "ceil":
      case "ceiling":
        return new CeilingCallNode(singleArgument(function, arguments));
      case "floor":
        return new FloorCallNode(singleArgument(function, arguments));
      case "round":
        return new RoundCallNode(singleArgument(function, arguments));
      case "stx":
        return new GetXLeafNode(singleArgument(function, arguments));
      case "sty":
        return new GetYLeafNode(singleArgument(function, arguments));
      default:
        throw new CompileException(ErrorMessages.getMessage("UNKNOWN_FUNCTION", function.text));
    }
  }

  /**
   * The error names the function as written, not its normalized form.
   */
  private static void checkNumberOfArguments(Token function, List<LeafNode> arguments, int expected)
      throws CompileException {
    if (arguments.size() != expected) {
      throw new CompileException(
          ErrorMessages.getMessage("ILLEGAL_NUMBER_OF_ARGUMENTS", function.text, expected, arguments.size()));
    }
  }

  private static LeafNode singleArgument(Token function, List<LeafNode> arguments) throws CompileException {
    checkNumberOfArguments(function, arguments, 1);
    return arguments.get(0);
  }

  /**
   * The count is checked first, so arguments.get(0) always exists, since expected is one or two.
   */
  private static RefNode refArgument(Token function, List<LeafNode> arguments, int expected)
      throws CompileException {
    checkNumberOfArguments(function, arguments, expected);
    if (!(arguments.get(0) instanceof RefNode)) {
      throw new CompileException(
          ErrorMessages.getMessage("ILLEGAL_ARGUMENT_TYPE", "vertex or edge", "first", function.text));
    }
    return (RefNode) arguments.get(0);
  }

  /**
   * The second argument, a string constant or a bare name.
   */
  private static String stringArgument(Token function, List<LeafNode> arguments) throws CompileException {
    // Only called once two arguments have been checked, so index 1 exists. Only a STRING constant
    // passes, so an expression that merely yields a string is rejected; the constant is read with
    // a null context.
    LeafNode argument = arguments.get(1);
    if (!(argument instanceof ConstantNode) || argument.getType() != ValueType.STRING) {
      throw new CompileException(ErrorMessages.getMessage("ILLEGAL_ARGUMENT_TYPE", "string", "second", function.text));
    }
    return argument.evaluateString(null);
  }

  // ---------------------------------------------------------------------------------------------
  // boolean conversions

  private static BooleanTerm toBooleanTerm(LeafNode node) throws CompileException {
    // The error message includes the node that is not a boolean term, e.g. a bare property access
    // used as a whole filter.
    if (node instanceof BooleanTerm) {
      return (BooleanTerm) node;
    }
    throw new CompileException(ErrorMessages.getMessage("FILTER_NOT_A_BOOLEAN_TERM", node));
  }

  /**
   * Every operand of and, or and the whole filter passes through here, so a non-boolean one fails
   * with a CompileException at its first use.
   */
  private static BooleanExpression toBooleanExpression(LeafNode node) throws CompileException {
    return BooleanExpression.promoteToBooleanExpression(toBooleanTerm(node));
  }
}
