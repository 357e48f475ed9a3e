/*
 * Orders int indices first by the subclass's data comparison and breaks ties either by the keys of
 * the graph vertices they lead to or by the indices themselves. The offset is added to each index
 * before it is looked up in the graph, so it has to be set through setOffset before a sort that
 * relies on node keys. The comparator keeps this offset as mutable state.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntComparator;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;

abstract class IndexSemiSortComparator implements IntComparator {
  protected long offset;
  private final GmGraph g;
  private final boolean useNodeKeys;

  protected IndexSemiSortComparator(GmGraph g, boolean useNodeKeys) {
    this.g = g;
    this.useNodeKeys = useNodeKeys;
  }

  void setOffset(long offset) {
    this.offset = offset;
  }

  @Override
  public final int compare(Integer o1, Integer o2) {
    return this.compare(o1.intValue(), o2.intValue());
  }

  @Override
  public final int compare(int o1, int o2) {
    int comp = this.dataCompare(o1, o2);
    if (comp != 0) {
      return comp;
    }

    if (useNodeKeys) {
      // get the node ID of the nodes addressed by o1, o2
      int dst1 = this.g.nodeIdx(o1 + this.offset);
      int dst2 = this.g.nodeIdx(o2 + this.offset);
      IdType vertexKeyType = this.g.getVertexKeyType();
      // Key types other than INTEGER, LONG and STRING end in an IllegalArgumentException.
      switch (vertexKeyType) {
        case INTEGER:
          return Integer.compare(g.vertexIdToIntKey(dst1), g.vertexIdToIntKey(dst2));
        case LONG:
          return Long.compare(g.vertexIdToLongKey(dst1), g.vertexIdToLongKey(dst2));
        case STRING:
          return ((String) g.vertexIdToKey(dst1)).compareTo((String) g.vertexIdToKey(dst2));
        default:
          throw new IllegalArgumentException(
              ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexKeyType));
      }
    } else {
      return Integer.compare(o1, o2);
    }
  }

  protected abstract int dataCompare(int o1, int o2);
}
