/*
 * Enumerates the five operators arithmetic expression nodes carry.
 */
package oracle.pgx.filter.nodes;

public enum ArithmeticOperator {
  PLUS,
  MINUS,
  TIMES,
  DIVIDE,
  MODULO
}
