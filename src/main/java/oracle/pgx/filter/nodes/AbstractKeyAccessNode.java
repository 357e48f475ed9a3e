/*
 * Evaluates a vertex or edge key as a leaf value of a filter. evaluateKey supplies the raw key
 * object, and each typed evaluate method converts it through Number or toString. The plain
 * variants expect a key to be present, while the Unsure variants pass a null key through as null.
 * The result type comes from idType, and tree dumps and toString wrap the referenced RefNode.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;

/**
 * Reads the key (the user-visible id) of the referenced vertex or edge, for example {@code id(v)}; subclasses
 * choose the key mapping the key is read from.
 */
public abstract class AbstractKeyAccessNode extends AbstractLeafNode implements RefOperatorFilterNode {

  protected final RefNode refNode;
  protected final IdType idType;

  protected AbstractKeyAccessNode(RefNode refNode, IdType idType, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.idType = idType;
    // Registers this node as the parent of its reference operand.
    this.refNode.setParent(this);
  }

  /**
   * Returns the key of the referenced entity, or null if its table has no key mapping.
   */
  protected abstract Object evaluateKey(EvaluationContext context);

  @Override
  public RefNode getRefNode() {
    return refNode;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.KEY_ACCESS;
  }

  /**
   * The value type is reached in two steps: key type to property type, then property type to value
   * type.
   */
  @Override
  public ValueType getType() {
    // an unknown key type gives null
    return idType == null ? null : ValueType.fromPropertyType(IdType.toPropertyType(idType));
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public String dumpTree(String indent) {
    // With an empty indent, the dump reads "KeyAccess<type>[", a newline, the reference dump
    // indented by one tab, another newline and "]".
    return indent + "KeyAccess<" + getType() + ">[\n" + refNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return "id(" + refNode + ")";
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
    // A Long key above Integer.MAX_VALUE is narrowed by intValue, so 4294967297 becomes 1. A null
    // key throws NullPointerException, and a key that is not a Number throws ClassCastException.
    return ((Number) evaluateKey(context)).intValue();
  }

  @Override
  public Integer evaluateUnsureInt(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : ((Number) key).intValue();
  }

  @Override
  public long evaluateLong(EvaluationContext context) {
    return ((Number) evaluateKey(context)).longValue();
  }

  @Override
  public Long evaluateUnsureLong(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : ((Number) key).longValue();
  }

  @Override
  public float evaluateFloat(EvaluationContext context) {
    // A float keeps only 24 bits of mantissa, so a key of 16777217 reads as 16777216.0.
    return ((Number) evaluateKey(context)).floatValue();
  }

  @Override
  public Float evaluateUnsureFloat(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : ((Number) key).floatValue();
  }

  @Override
  public double evaluateDouble(EvaluationContext context) {
    return ((Number) evaluateKey(context)).doubleValue();
  }

  @Override
  public Double evaluateUnsureDouble(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : ((Number) key).doubleValue();
  }

  @Override
  public String evaluateString(EvaluationContext context) {
    // Unlike evaluateUnsureString, a null key throws NullPointerException here.
    return evaluateKey(context).toString();
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : key.toString();
  }
}
