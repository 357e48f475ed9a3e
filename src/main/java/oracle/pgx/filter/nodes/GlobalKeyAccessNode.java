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
 * Reads the key of the referenced vertex or edge through the key mapping of the table it belongs to,
 * chosen at evaluation time.
 */
public class GlobalKeyAccessNode extends AbstractLeafNode implements RefOperatorFilterNode {

  private final RefNode refNode;
  private final VertexKeyMapping[] vertexKeyMapping;
  private final EdgeKeyMapping[] edgeKeyMapping;
  private final IdType idType;

  public GlobalKeyAccessNode(RefNode refNode, VertexKeyMapping[] vertexKeyMapping, EdgeKeyMapping[] edgeKeyMapping, IdType idType,
      boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refNode = refNode;
    this.vertexKeyMapping = vertexKeyMapping;
    this.edgeKeyMapping = edgeKeyMapping;
    this.idType = idType;
    this.refNode.setParent(this);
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
    return KeyAccessNode.toValueType(idType);
  }

  @Override
  public Set<RefType> getRefType() {
    return refNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return tryModify(visitor, refNode, boomRef -> (GlobalKeyAccessNode) copyTagsInto(
        new GlobalKeyAccessNode((RefNode) boomRef, vertexKeyMapping, edgeKeyMapping, idType, false, false))).flatMapLeft(l -> {
          RefNode newRefNode = (RefNode) l;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          return visitor.visit(copyTagsInto(new GlobalKeyAccessNode(newRefNode, vertexKeyMapping, edgeKeyMapping, idType,
              isAlwaysNull() || newRefNode.isAlwaysNull(), isNeverNull() && !newRefNode.isAlwaysNull())));
        });
  }

  @Override
  public GlobalKeyAccessNode clone() {
    return new GlobalKeyAccessNode(refNode.clone(), vertexKeyMapping, edgeKeyMapping, idType, provedAlwaysNull, provedNeverNull);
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
    int tableId = refNode.evaluateTableId(context);
    long id = refNode.evaluateId(context);
    if (vertexKeyMapping != null) {
      return vertexKeyMapping[tableId] == null ? null : vertexKeyMapping[tableId].idToKey(id);
    }
    return edgeKeyMapping[tableId] == null ? null : edgeKeyMapping[tableId].idToKey(id);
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
