package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Reads the key (the user-visible id) of the referenced vertex or edge, for example {@code id(v)}.
 */
public class KeyAccessNode extends AbstractLeafNode implements RefOperatorFilterNode {

  private final RefNode refNode;
  private final VertexKeyMapping vertexKeyMapping;
  private final EdgeKeyMapping edgeKeyMapping;
  private final IdType idType;

  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping) {
    this(refNode, vertexKeyMapping, null, vertexKeyMapping.getType());
  }

  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping, EdgeKeyMapping edgeKeyMapping, IdType idType) {
    this(refNode, vertexKeyMapping, edgeKeyMapping, idType, false, false);
  }

  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping, EdgeKeyMapping edgeKeyMapping, IdType idType,
      boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.vertexKeyMapping = vertexKeyMapping;
    this.edgeKeyMapping = edgeKeyMapping;
    this.idType = idType;
    this.refNode.setParent(this);
  }

  /**
   * Maps a key type to the value type of the keys; an unknown key type gives null.
   */
  static ValueType toValueType(IdType idType) {
    return idType == null ? null : ValueType.fromPropertyType(IdType.toPropertyType(idType));
  }

  @Override
  public RefNode getRefNode() {
    return refNode;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.KEY_ACCESS;
  }

  @Override
  public ValueType getType() {
    return toValueType(idType);
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return tryModify(visitor, refNode, boomRef -> (KeyAccessNode) copyTagsInto(
        new KeyAccessNode((RefNode) boomRef, vertexKeyMapping, edgeKeyMapping, idType, false, false))).flatMapLeft(l -> {
          RefNode newRefNode = (RefNode) l;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          return visitor.visit(copyTagsInto(new KeyAccessNode(newRefNode, vertexKeyMapping, edgeKeyMapping, idType,
              isAlwaysNull() || newRefNode.isAlwaysNull(), isNeverNull() && !newRefNode.isAlwaysNull())));
        });
  }

  @Override
  public KeyAccessNode clone() {
    return new KeyAccessNode(refNode.clone(), vertexKeyMapping, edgeKeyMapping, idType, provedAlwaysNull, provedNeverNull);
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "KeyAccess<" + getType() + ">[\n" + refNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return "id(" + refNode + ")";
  }

  private Object evaluateKey(EvaluationContext context) {
    // a key access is bound to either the vertex or the edge key mapping of the ref's table
    long id = refNode.evaluateId(context);
    return vertexKeyMapping != null ? vertexKeyMapping.idToKey(id) : edgeKeyMapping.idToKey(id);
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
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
    return evaluateKey(context).toString();
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    Object key = evaluateKey(context);
    return key == null ? null : key.toString();
  }
}
