/*
 * Visitor that retargets reference nodes: each reference whose single ref type equals the old type
 * is rebuilt from the original with the new type, and all others are returned unchanged.
 */
package oracle.pgx.filter.nodes.modifiers;

import oracle.pgx.common.Either;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

/**
 * Modifies refNodes with the old RefType to point to the new, specified RefType.
 */
public class RefNodeRefTypeModifier implements FilterNodeModifyingVisitor {

  final RefType oldRefType;
  final RefType newRefType;

  public RefNodeRefTypeModifier(RefType oldRefType, RefType newRefType) {
    this.oldRefType = oldRefType;
    this.newRefType = newRefType;
  }

  @Override
  public Either<RefNode, BothAnyBranches> visit(final RefNode node) {
    // The type pair is validated on every visit, before the node is inspected, so an incompatible
    // pair fails at the first reference visited even if none would be changed.
    if (!RefNode.areRefTypesCompatible(oldRefType, newRefType)) {
      throw new FilterPreparationException(ErrorMessages.getMessage("INCOMPATIBLE_REF_TYPES", oldRefType, newRefType));
    }
    if (node.getSingletonRefType() == oldRefType) {
      return Either.left(new RefNode(node, newRefType));
    }

    return Either.left(node);
  }
}
