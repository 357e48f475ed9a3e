/*
 * Turns the referenced entity's internal id into its key. It indexes a per-table key mapping with
 * the table id from refNode, using the vertex mappings when present and the edge mappings
 * otherwise. Construction, cloning and visitor rebuilds pass the same mapping arrays along, and
 * only the ref is replaced or cloned.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.IdType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Reads the key of the referenced vertex or edge through the key mapping of the table it belongs to,
 * chosen at evaluation time.
 */
public class GlobalKeyAccessNode extends AbstractKeyAccessNode {

  private final VertexKeyMapping[] vertexKeyMapping;
  private final EdgeKeyMapping[] edgeKeyMapping;

  public GlobalKeyAccessNode(RefNode refNode, VertexKeyMapping[] vertexKeyMapping, EdgeKeyMapping[] edgeKeyMapping, IdType idType,
      boolean alwaysNull, boolean neverNull) {
    super(refNode, idType, alwaysNull, neverNull);
    this.vertexKeyMapping = vertexKeyMapping;
    this.edgeKeyMapping = edgeKeyMapping;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // Nodes rebuilt per branch drop the proved null flags. A single replacement ref must be a REF
    // and carries this node's flags forward. When the new ref is always null, the result becomes
    // always null and never-null is cleared.
    return tryModify(visitor, refNode, branchRef -> (GlobalKeyAccessNode) copyTagsInto(
        new GlobalKeyAccessNode((RefNode) branchRef, vertexKeyMapping, edgeKeyMapping, idType, false, false))).flatMapLeft(l -> {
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
  protected Object evaluateKey(EvaluationContext context) {
    // Reads the table id before the id. A table with a null mapping entry gives a null key, and
    // the edge array is used only when the vertex array is null.
    int tableId = refNode.evaluateTableId(context);
    long id = refNode.evaluateId(context);
    if (vertexKeyMapping != null) {
      return vertexKeyMapping[tableId] == null ? null : vertexKeyMapping[tableId].idToKey(id);
    }
    return edgeKeyMapping[tableId] == null ? null : edgeKeyMapping[tableId].idToKey(id);
  }
}
