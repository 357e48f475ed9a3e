package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

/**
 * Common interface of filter nodes that use two LeafNodes and an operator.
 */
public interface BinaryOperatorFilterNode extends FilterNode {

  /**
   * Returns the left node.
   */
  LeafNode getLeft();

  /**
   * Returns the right node.
   */
  LeafNode getRight();

  /**
   * These are the reference types that split a node into two branches during rewriting.
   */
  Set<RefType> RESTRICTED_REF_TYPES = EnumSet.of(RefType.BOTH, RefType.ANY);

  /**
   * Returns true if {@code refTypes} contains either a BOTH or an ANY variable type.
   *
   * @param refTypes set of ref
   *
   * @return true if {@code refTypes} contains either a BOTH or ANY variable type
   */
  static boolean containsRestrictedRefType(Set<RefType> refTypes) {
    // A null set counts as holding no restricted type.
    return refTypes != null && !Collections.disjoint(RESTRICTED_REF_TYPES, refTypes);
  }

  /**
   * Throws if both operands carry BOTH or ANY, because only one side of a binary node may trigger
   * a split.
   */
  default void checkOnlyOneBothOrAny() {
    Set<RefType> leftRefTypes = getLeft().getRefType();
    Set<RefType> rightRefTypes = getRight().getRefType();
    if (containsRestrictedRefType(leftRefTypes) && containsRestrictedRefType(rightRefTypes)) {
      throw new FilterPreparationException(ErrorMessages.getMessage("FILTER_ONLY_ONE_BOTH_ANY_ALLOWED"));
    }
  }

  @Override
  default Stream<FilterNode> getChildren() {
    return Stream.of(getLeft(), getRight());
  }
}
