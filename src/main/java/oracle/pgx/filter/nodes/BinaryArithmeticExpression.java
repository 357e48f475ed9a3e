/*
 * Models an arithmetic operation on two leaf operands. The constructor links both operands back to
 * this node as parent, getType derives the result type from the operand types, and getRefType
 * unions the reference types of the operands. The static factory maps each operator to its
 * concrete subclass, while clone throws at this level.
 */
package oracle.pgx.filter.nodes;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

public abstract class BinaryArithmeticExpression extends ArithmeticExpression implements
    BinaryOperatorFilterNode {

  protected final LeafNode left;
  protected final LeafNode right;

  public BinaryArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right) {
    this(left, operator, right, false, false);
  }

  public BinaryArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    super(operator, alwaysNull, neverNull);
    this.left = left;
    this.right = right;
    // Calling setParent here means a null operand fails with NullPointerException at construction.
    this.left.setParent(this);
    this.right.setParent(this);
  }

  /**
   * Ranks numeric types by width, INTEGER 0 through DOUBLE 3, and throws for anything else;
   * getType calls it only after isNumericType holds for both operands.
   */
  private static int valueTypeToNumeral(ValueType t) {
    switch (t) {
      case INTEGER:
        return 0;
      case LONG:
        return 1;
      case FLOAT:
        return 2;
      case DOUBLE:
        return 3;
      default:
        throw new IllegalArgumentException("type");
    }
  }

  public static SpecificArithmeticExpression createSpecificArithmeticExpression(LeafNode left,
      ArithmeticOperator operator,
      LeafNode right) {
    SpecificArithmeticExpression arithmeticExpression = null;
    switch (operator) {
      case PLUS:
        arithmeticExpression = new PlusArithmeticExpression(left, right);
        break;
      case MINUS:
        arithmeticExpression = new MinusArithmeticExpression(left, right);
        break;
      case TIMES:
        arithmeticExpression = new TimesArithmeticExpression(left, right);
        break;
      case DIVIDE:
        arithmeticExpression = new DivideArithmeticExpression(left, right);
        break;
      case MODULO:
        arithmeticExpression = new ModuloArithmeticExpression(left, right);
        break;
      default:
        throw new IllegalEnumConstantException(operator);
    }
    return arithmeticExpression;
  }

  @Override
  public BinaryArithmeticExpression clone() {
    throw new UnsupportedOperationException();
  }

  @Override
  public LeafNode getLeft() {
    return left;
  }

  @Override
  public LeafNode getRight() {
    return right;
  }

  /**
   * Worked cases: INTEGER and DOUBLE rank 0 and 3, giving DOUBLE; LONG and FLOAT rank 1 and 2,
   * giving FLOAT; equal ranks give the right type, which is then the same type. A null with LONG
   * gives LONG, and two nulls give null.
   */
  @Override
  public ValueType getType() {
    ValueType leftType = left.getType();
    ValueType rightType = right.getType();
    if (leftType != null && rightType != null) {
      // a vertex operand makes the whole expression of type vertex
      if (leftType == ValueType.VERTEX || rightType == ValueType.VERTEX) {
        return ValueType.VERTEX;
      } else if (leftType.isNumericType() && rightType.isNumericType()) {
        // the wider of the two numeric types wins
        int ordLeft = valueTypeToNumeral(leftType);
        int ordRight = valueTypeToNumeral(rightType);
        return ordLeft > ordRight ? leftType : rightType;
      } else { // we know at least one of the types to be non-numeric
        // we return the left type
        return leftType;
      }
    } else { // at least one type unknown -> return the other one
      ValueType otherType = leftType == null ? rightType : leftType;
      return otherType;
    }
  }

  @Override
  public String toString() {
    return left + " " + operator + " " + right;
  }

  @Override
  public Set<RefType> getRefType() {
    // A fresh set, so neither operand's set is changed; a ref type present in both operands
    // appears only once.
    Set<RefType> ret = new HashSet<>();
    ret.addAll(left.getRefType());
    ret.addAll(right.getRefType());
    return ret;
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}
