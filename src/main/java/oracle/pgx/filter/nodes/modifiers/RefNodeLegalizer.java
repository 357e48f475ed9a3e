package oracle.pgx.filter.nodes.modifiers;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;

/**
 * Replaces any instances of RefNodes with singleton RefType referring to BOTH or ANY with the equivalent
 * BothAnyBranches node with the respective RefType for the branches.
 */
public class RefNodeLegalizer implements FilterNodeModifyingVisitor {

  @Override
  public Either<RefNode, BothAnyBranches> visit(final RefNode node) {
    RefType refType = node.getSingletonRefType();

    // BOTH and ANY become two branches, one per edge endpoint, each tagged to save which endpoint
    // was taken.
    if (refType == RefType.BOTH || refType == RefType.ANY) {
      RefNode child1 = new RefNode(RefType.SRC);
      child1.putTag(TagKey.SAVE_SRC_OR_DST, true);
      // Tags are copied after SAVE_SRC_OR_DST is set, so a same-key tag from the original would
      // replace it.
      node.copyTagsInto(child1);

      RefNode child2 = new RefNode(RefType.DST);
      child2.putTag(TagKey.SAVE_SRC_OR_DST, true);
      node.copyTagsInto(child2);

      return Either.right(new BothAnyBranches(refType, child1, child2));
    }

    return Either.left(node);
  }
}
