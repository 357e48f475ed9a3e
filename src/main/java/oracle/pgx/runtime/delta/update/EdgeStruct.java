/*
 * Holds one edge change with both endpoints turned into int vertex ids through tmpKeyMapping, plus
 * its property changes, label and edge key. For non-ADD actions the key is resolved to the edge's
 * id in the source graph, which EdgeFragmentUpdater compares against old edge positions; for ADD
 * it stays the action's key. Instances sort by source, then target, then key, the target order the
 * merge relies on.
 */
package oracle.pgx.runtime.delta.update;

import java.util.Map;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.delta.changeset.LabelChangeAction;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

final class EdgeStruct implements Comparable<EdgeStruct> {
  private final int from;
  private final int to;
  private final Map<String, Object> propChanges;
  private final long edgeKey;
  private final String label;

  EdgeStruct(GmGraph source, VertexKeyMapping tmpKeyMapping, EdgeChangeSetAction action) {
    this.from = tmpKeyMapping.keyToIntId(action.getSourceKey());
    this.to = tmpKeyMapping.keyToIntId(action.getDestKey());
    this.propChanges = action.getPropertyUpdates();

    // Removed and modified edges must already exist, so their key is looked up between from and to
    // in the source graph.
    if (action.getChangeType() != ChangeType.ADD) {
      this.edgeKey = source.edgeKeyToId(action.getEdgeKey(), from, to);
    } else {
      this.edgeKey = action.getEdgeKey();
    }

    LabelChangeAction labelChangeAction = action.getLabelChangeAction();
    this.label = labelChangeAction == null ? null : labelChangeAction.getLabel();
  }

  /**
   * Two changes on the same endpoints, e.g. keys 7 and 3 from vertex 1 to vertex 2, order by key,
   * so the one with key 3 comes first.
   */
  @Override
  public int compareTo(EdgeStruct o) {
    int c = Integer.compare(from, o.from);
    if (c != 0) {
      return c;
    }

    c = Integer.compare(to, o.to);
    if (c != 0) {
      return c;
    }

    return Long.compare(edgeKey, o.edgeKey);
  }


  public int getFrom() {
    return from;
  }

  public int getTo() {
    return to;
  }

  public Map<String, Object> getPropChanges() {
    return propChanges;
  }

  public long getEdgeKey() {
    return edgeKey;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Sums only the field sizes, two ints, one long and two references; the map and string contents
   * are not counted.
   */
  public static long getSizeInBytes() {
    return UnsafeUtils.SIZE_OF_Int
        + UnsafeUtils.SIZE_OF_Int
        + UnsafeUtils.SIZE_OF_Reference
        + UnsafeUtils.SIZE_OF_Long
        + UnsafeUtils.SIZE_OF_Reference;
  }
}
