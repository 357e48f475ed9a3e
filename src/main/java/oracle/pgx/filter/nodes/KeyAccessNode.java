/*
 * Resolves the key of the vertex or edge that a reference points to. The reference first yields an
 * internal id, and one of two key mappings then turns that id into the key. The modifier path
 * rebuilds the node around a rewritten reference and recomputes the null proofs from that
 * reference. Clone copies the reference but keeps the proofs and reuses the same mapping objects.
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
 * Reads the key (the user-visible id) of the referenced vertex or edge, for example {@code id(v)}.
 */
public class KeyAccessNode extends AbstractKeyAccessNode {

  /**
   * When set, this mapping takes precedence in evaluateKey, so the edge mapping is consulted only
   * when this one is null.
   */
  private final VertexKeyMapping vertexKeyMapping;
  private final EdgeKeyMapping edgeKeyMapping;

  /**
   * Vertex-only form: there is no edge mapping, and the id type is taken from the vertex mapping
   * itself.
   */
  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping) {
    this(refNode, vertexKeyMapping, null, vertexKeyMapping.getType());
  }

  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping, EdgeKeyMapping edgeKeyMapping, IdType idType) {
    this(refNode, vertexKeyMapping, edgeKeyMapping, idType, false, false);
  }

  public KeyAccessNode(RefNode refNode, VertexKeyMapping vertexKeyMapping, EdgeKeyMapping edgeKeyMapping, IdType idType,
      boolean alwaysNull, boolean neverNull) {
    super(refNode, idType, alwaysNull, neverNull);
    this.vertexKeyMapping = vertexKeyMapping;
    this.edgeKeyMapping = edgeKeyMapping;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // In the branch case the node is rebuilt with both null flags false, so that copy claims no
    // null proof.
    return tryModify(visitor, refNode, branchRef -> (KeyAccessNode) copyTagsInto(
        new KeyAccessNode((RefNode) branchRef, vertexKeyMapping, edgeKeyMapping, idType, false, false))).flatMapLeft(l -> {
          RefNode newRefNode = (RefNode) l;
          assertSameNodeType(newRefNode, FilterNodeType.REF);
          // The new node is always null if either this node or the new ref is always null. It is
          // never null only if this node was never null and the new ref is not always null. For
          // example, this never null with the new ref always null gives alwaysNull true and
          // neverNull false.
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
  protected Object evaluateKey(EvaluationContext context) {
    // a key access is bound to either the vertex or the edge key mapping of the ref's table
    long id = refNode.evaluateId(context);
    // edgeKeyMapping is reached only when vertexKeyMapping is null.
    return vertexKeyMapping != null ? vertexKeyMapping.idToKey(id) : edgeKeyMapping.idToKey(id);
  }
}
