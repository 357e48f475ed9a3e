/*
 * Holds one ConstantNode per table index, and forwards each typed evaluation to the entry at the
 * table id that refNode yields for the current context. The plain evaluate methods call that entry
 * directly. The evaluateUnsure variants return null when the entry is null, so a table with no
 * value reads as null. The value type comes from the constructor argument, and the reference kinds
 * come from refNode rather than from the entries.
 */
package oracle.pgx.filter.nodes;

import java.util.Arrays;
import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * A constant that has one value per table, such as a vertex key resolved to the internal id in
 * each vertex table. The value is chosen at evaluation time by the table of the referenced entity.
 */
public class GlobalConstantNode extends AbstractLeafNode {

  private final RefNode refNode;
  /**
   * Indexed by table id. An entry may be null for a table where the constant has no value; only
   * the evaluateUnsure methods check for that.
   */
  private final ConstantNode[] constants;
  private final ValueType type;

  public GlobalConstantNode(RefNode refNode, ConstantNode[] constants, ValueType type, boolean alwaysNull,
      boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.constants = constants;
    this.type = type;
  }

  /**
   * The table id from refNode must lie within the bounds of constants, or the array access throws.
   * For example, with three entries and a ref in table 1, constants[1] answers every evaluate call
   * made in that context.
   */
  private ConstantNode getConstant(EvaluationContext context) {
    return constants[refNode.evaluateTableId(context)];
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.GLOBAL_CONSTANT;
  }

  @Override
  public ValueType getType() {
    return type;
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public GlobalConstantNode clone() {
    // The ref is cloned, but constants.clone() is a shallow array copy, so both nodes refer to the
    // same ConstantNode entries. The proved null flags are passed on unchanged.
    return new GlobalConstantNode(refNode.clone(), constants.clone(), type, provedAlwaysNull, provedNeverNull);
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "GlobalConstant<" + type + ">" + Arrays.toString(constants);
  }

  @Override
  public String toString() {
    return Arrays.toString(constants);
  }

  /**
   * Answers with the picked constant's own table id, not with the table id of refNode.
   */
  @Override
  public int evaluateTableId(EvaluationContext context) {
    return getConstant(context).evaluateTableId(context);
  }

  @Override
  public int evaluateNode(EvaluationContext context) {
    return getConstant(context).evaluateNode(context);
  }

  @Override
  public Integer evaluateUnsureNode(EvaluationContext context) {
    ConstantNode constant = getConstant(context);
    // A null entry means this table has no value, so the result is null instead of a call on the
    // missing entry.
    return constant == null ? null : constant.evaluateNode(context);
  }

  @Override
  public long evaluateEdge(EvaluationContext context) {
    return getConstant(context).evaluateEdge(context);
  }

  @Override
  public Long evaluateUnsureEdge(EvaluationContext context) {
    ConstantNode constant = getConstant(context);
    return constant == null ? null : constant.evaluateEdge(context);
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
    return getConstant(context).evaluateInt(context);
  }

  @Override
  public Integer evaluateUnsureInt(EvaluationContext context) {
    ConstantNode constant = getConstant(context);
    return constant == null ? null : constant.evaluateInt(context);
  }

  @Override
  public long evaluateLong(EvaluationContext context) {
    return getConstant(context).evaluateLong(context);
  }

  @Override
  public Long evaluateUnsureLong(EvaluationContext context) {
    ConstantNode constant = getConstant(context);
    return constant == null ? null : constant.evaluateLong(context);
  }

  @Override
  public String evaluateString(EvaluationContext context) {
    return getConstant(context).evaluateString(context);
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    ConstantNode constant = getConstant(context);
    return constant == null ? null : constant.evaluateString(context);
  }
}
