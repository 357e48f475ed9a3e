/*
 * Collects pending vertex and edge changes, each keyed by entity key, and merges further changes
 * into them. Callers build it through the add, remove, set and label methods; each one checks the
 * entry already held for that key, so conflicting requests fail at once. apply folds a newer
 * change set in through ChangeSetAction.combine, and sanitize drops actions that cannot be applied
 * to a given graph. Three counters are kept in step with the maps on every path, and
 * hasVertexLabelChanges, hasEdgeLabelChanges and isModifyOnly read them instead of scanning the
 * actions.
 */
package oracle.pgx.runtime.delta.changeset;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Represents a set of modifications that are to be applied to a graph. A modification is either the
 *
 * <ul>
 * <li>addition,
 * <li>removal or
 * <li>modification
 * </ul>
 *
 * of a vertex or an edge. A modification can apply to
 *
 * <ul>
 * <li>the labels of an entity,
 * <li>the properties of an entity and
 * <li>the topology of the graph.
 * </ul>
 */
public final class ChangeSet implements Cloneable, Measurable {

  //
  // MEMBERS
  //

  /**
   * Actions to perform on the vertices
   */
  private final Map<Object, VertexChangeSetAction> vertexActions;

  /**
   * Actions to perform on the edges
   */
  private final Long2ObjectMap<EdgeChangeSetAction> edgeActions;

  /**
   * Counts the ADD and REMOVE actions held in both maps; MODIFY actions never count here, which
   * lets isModifyOnly test for structural changes in constant time.
   */
  private long numAddRemoveActions = 0;
  /**
   * Raised by one per label call rather than per action, but lowered by an action's
   * getNumLabelChanges when sanitize or apply drops or replaces that action.
   */
  private long numVertexLabelChanges = 0;
  private long numEdgeLabelChanges = 0;

  //
  // CONSTRUCTION
  //

  /**
   * Constructs an empty {@code ChangeSet}.
   */
  public ChangeSet() {
    // Edge keys are primitive longs, so the edge map is a fastutil map that avoids boxing, while
    // vertex keys may be any object.
    vertexActions = new HashMap<>();
    edgeActions = new Long2ObjectOpenHashMap<>();
  }

  /**
   * Constructs an empty {@code ChangeSet}.
   *
   * @param expVertices expected number of vertices
   * @param expEdges expected number of edges
   */
  public ChangeSet(int expVertices, int expEdges) {
    // Sizes are only capacity hints; both maps still grow past them.
    vertexActions = new HashMap<>(expVertices);
    edgeActions = new Long2ObjectOpenHashMap<>(expEdges);
  }

  /**
   * Remove all change set actions that do not make sense on application to the graph they are
   * intended for.
   *
   * @param sourceGraph the graph that the change set is intended for modifying
   */
  public void sanitize(GmGraph sourceGraph) {
    // Collects first and removes afterwards, because removing from a HashMap while looping over
    // its values view would throw ConcurrentModificationException.
    List<VertexChangeSetAction> improperVertexActions =
        getImproperActions(vertexActions.values(), action -> isVertexActionImproper(sourceGraph, action));
    for (VertexChangeSetAction improperVertexAction : improperVertexActions) {
      vertexActions.remove(improperVertexAction.getKey());
      // Counters are lowered by exactly what the dropped action contributed, so a removed ADD
      // takes off 1 and a removed MODIFY with two label changes takes off 0 here and 2 below.
      numAddRemoveActions -= getActionAddRemoveDelta(improperVertexAction);
      numVertexLabelChanges -= getActionLabelDelta(improperVertexAction);
    }

    // Runs after the vertex pass on purpose: edge checks read vertexActions, so a vertex REMOVE
    // already dropped for naming a missing vertex no longer makes its edges look improper.
    List<EdgeChangeSetAction> improperEdgeActions =
        getImproperActions(edgeActions.values(), action -> isEdgeActionImproper(sourceGraph, action));
    for (EdgeChangeSetAction improperEdgeAction : improperEdgeActions) {
      edgeActions.remove(improperEdgeAction.getKey());
      numAddRemoveActions -= getActionAddRemoveDelta(improperEdgeAction);
      numEdgeLabelChanges -= getActionLabelDelta(improperEdgeAction);
    }
  }

  /**
   * ADD is always kept; REMOVE and MODIFY are dropped when the graph has no vertex for the key,
   * which vertexKeyToId reports as -1.
   */
  private boolean isVertexActionImproper(GmGraph sourceGraph, VertexChangeSetAction action) {
    ChangeType changeType = action.getChangeType();
    if (changeType == ChangeType.ADD) {
      return false;
    }
    return sourceGraph.vertexKeyToId(action.getKey()) == -1;
  }

  /**
   * An ADD needs both endpoints to exist after the change set. REMOVE and MODIFY need both
   * endpoints and the edge itself in the graph, and a MODIFY is also dropped when an endpoint is
   * scheduled for removal in this change set.
   */
  private boolean isEdgeActionImproper(GmGraph sourceGraph, EdgeChangeSetAction action) {
    ChangeType changeType = action.getChangeType();
    if (changeType == ChangeType.ADD) {
      Object sourceKey = action.getSourceKey();
      if (isVertexNotInDestinationGraph(sourceGraph, sourceKey)) {
        return true;
      }
      Object destKey = action.getDestKey();
      if (isVertexNotInDestinationGraph(sourceGraph, destKey)) {
        return true;
      }
    } else {
      Object sourceKey = action.getSourceKey();
      // The endpoint ids are resolved first because the edge lookup needs them.
      int sourceId = sourceGraph.vertexKeyToId(sourceKey);
      if (sourceId == -1) {
        return true;
      }
      Object destKey = action.getDestKey();
      int destId = sourceGraph.vertexKeyToId(destKey);
      if (destId == -1) {
        return true;
      }
      long edgeId = sourceGraph.edgeKeyToId(action.getEdgeKey(), sourceId, destId);
      if (edgeId == -1L) {
        return true;
      }
      // A REMOVE passes here, so removing an edge whose endpoint is also being removed is kept.
      if (action.getChangeType() != ChangeType.MODIFY) {
        return false;
      }
      // Both endpoints were found in the graph above, so this can only fire when the change set
      // removes one of them.
      if (isVertexNotInDestinationGraph(sourceGraph, sourceKey)
          || isVertexNotInDestinationGraph(sourceGraph, destKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Takes the state after the change set: a pending ADD means present, a pending REMOVE means
   * absent, and a MODIFY or no action falls back to the graph lookup. It is used for source and
   * destination keys alike.
   */
  private boolean isVertexNotInDestinationGraph(GmGraph sourceGraph, Object destKey) {
    VertexChangeSetAction vertexAction = vertexActions.get(destKey);
    boolean isVertexAdded = vertexAction != null && vertexAction.getChangeType() == ChangeType.ADD;
    boolean isVertexRemoved = vertexAction != null && vertexAction.getChangeType() == ChangeType.REMOVE;

    if (isVertexAdded) {
      // we know this vertex is within the resulting graph
      return false;
    } else if (isVertexRemoved) {
      return true;
    } else {
      return sourceGraph.vertexKeyToId(destKey) == -1;
    }
  }

  /**
   * Returns matching actions in the map's iteration order and leaves the map untouched.
   */
  private <T extends ChangeSetAction> List<T> getImproperActions(Collection<T> actions,
      Predicate<T> improperActionPredicate) {
    List<T> improperVertexActions = new ArrayList<>();
    for (T vertexAction : actions) {
      vertexAction.getChangeType();
      if (improperActionPredicate.test(vertexAction)) {
        improperVertexActions.add(vertexAction);
      }
    }
    return improperVertexActions;
  }

  private static boolean isRemoveOrModifyAction(ChangeType changeType) {
    return changeType == ChangeType.REMOVE || changeType == ChangeType.MODIFY;
  }

  /**
   * Yields 0 for a null action, which lets mergeChanges pass a missing or cancelled action without
   * a check.
   */
  private static <K, T extends ChangeSetAction<K, T>> long countChanges(T action, ToIntFunction<T> countingFunction,
      Predicate<T> actionTypeCheck) {
    if (action != null && actionTypeCheck.test(action)) {
      return countingFunction.applyAsInt(action);
    }
    return 0L;
  }

  private static <K, T extends ChangeSetAction<K, T>> long getActionLabelDelta(T action) {
    // Every change type contributes its label count.
    return countChanges(action, ChangeSetAction::getNumLabelChanges, t -> true);
  }

  /**
   * Gives 1 for ADD or REMOVE and 0 for MODIFY, mirroring how the public add and remove methods
   * raise numAddRemoveActions.
   */
  private static <K, T extends ChangeSetAction<K, T>> long getActionAddRemoveDelta(T action) {
    return countChanges(action, c -> 1,
        t -> (t.getChangeType() == ChangeType.ADD) || (t.getChangeType() == ChangeType.REMOVE));
  }

  /**
   * Updates numAddRemoveActions directly but returns the label delta, so the caller can add it to
   * the vertex or edge counter.
   */
  private <K, T extends ChangeSetAction<K, T>> long mergeChanges(Map<K, T> ownActions, Collection<T> otherActions) {
    long noLabelChanges = 0;
    for (T otherChangeSetAction : otherActions) {
      T newAction;
      K key = otherChangeSetAction.getKey();
      // Example: own ADD of v with other REMOVE of v combines to null, the key is removed, and
      // numAddRemoveActions drops by 1 and gains 0.
      if (ownActions.containsKey(key)) {
        // The held action is cloned before combining because combine merges into the receiver;
        // without the clone, the prevAction returned by put would already carry the merged labels
        // and the wrong count would be subtracted.
        newAction = ownActions.get(key).clone().combine(otherChangeSetAction);
        T prevAction;
        if (newAction != null) {
          prevAction = ownActions.put(key, newAction);
        } else {
          prevAction = ownActions.remove(key);
        }
        numAddRemoveActions -= getActionAddRemoveDelta(prevAction);
        noLabelChanges -= getActionLabelDelta(prevAction);
      } else {
        // The incoming action is cloned so the two change sets never share a mutable action
        // object.
        newAction = otherChangeSetAction.clone();
        ownActions.put(key, newAction);
      }
      numAddRemoveActions += getActionAddRemoveDelta(newAction);
      noLabelChanges += getActionLabelDelta(newAction);
    }
    return noLabelChanges;
  }

  @Override
  public int hashCode() {
    // Counters are left out of the hash; equal objects still hash alike because equality also
    // needs equal maps.
    return Objects.hash(vertexActions, edgeActions);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChangeSet changeSet = (ChangeSet) o;
    return Objects.equals(vertexActions, changeSet.vertexActions) &&
        Objects.equals(edgeActions, changeSet.edgeActions) &&
        this.numAddRemoveActions == changeSet.numAddRemoveActions &&
        this.numVertexLabelChanges == changeSet.numVertexLabelChanges &&
        this.numEdgeLabelChanges == changeSet.numEdgeLabelChanges;
  }

  /**
   * Creates a mutable deep copy of this change set.
   *
   * @return cloned change set
   */
  @Override
  public ChangeSet clone() {
    // The actions are cloned, but the key objects are shared with the copy.
    ChangeSet cloned = new ChangeSet(vertexActions.size(), edgeActions.size());
    for (Map.Entry<Object, VertexChangeSetAction> vertexAction : vertexActions.entrySet()) {
      cloned.vertexActions.put(vertexAction.getKey(), vertexAction.getValue().clone());
    }
    for (Map.Entry<Long, EdgeChangeSetAction> edgeAction : edgeActions.entrySet()) {
      cloned.edgeActions.put(edgeAction.getKey(), edgeAction.getValue().clone());
    }
    cloned.numAddRemoveActions = numAddRemoveActions;
    cloned.numEdgeLabelChanges = numEdgeLabelChanges;
    cloned.numVertexLabelChanges = numVertexLabelChanges;
    return cloned;
  }

  @Override
  public String toString() {
    // One line per action, vertices before edges, in hash map order.
    StringBuilder sb = new StringBuilder();
    sb.append("ChangeSet:\n");
    for (VertexChangeSetAction action : vertexActions.values()) {
      sb.append(action.toString()).append('\n');
    }
    for (EdgeChangeSetAction action : edgeActions.values()) {
      sb.append(action.toString()).append('\n');
    }
    return sb.toString();
  }

  //
  // METHODS
  //

  /**
   * Returns the vertices that this change set changes.
   *
   * @return vertex changes
   */
  public Collection<VertexChangeSetAction> getVertexChanges() {
    // Returns the map's live values view, so removals made through it bypass the counters.
    return vertexActions.values();
  }

  /**
   * Returns the edges that this change set changes.
   *
   * @return edge changes
   */
  public Collection<EdgeChangeSetAction> getEdgeChanges() {
    return edgeActions.values();
  }

  /**
   * Returns the changes for the edges.
   *
   * @return the changes for edges
   */
  public Long2ObjectMap<EdgeChangeSetAction> getEdgeActions() {
    // Returns the backing map itself, not a copy.
    return edgeActions;
  }

  /**
   * Fails if the vertex already has any action, since addVertex rejects handled keys; the property
   * is then stored on the new ADD action.
   */
  public ChangeSet addVertexWithProperty(Object vertexKey, String key, Object value) {
    return addVertex(vertexKey).setVertexPropertyValue(vertexKey, key, value);
  }

  public ChangeSet addEdgeWithProperty(long edgeKey, Object sourceKey, Object destKey, String key, Object value) {
    return addEdge(edgeKey, sourceKey, destKey).setEdgePropertyValue(edgeKey, sourceKey, destKey, key, value);
  }

  /**
   * Only REMOVE is rejected; ADD and MODIFY actions may still gain properties and labels.
   */
  private static void assertVertexIsNotRemoved(VertexChangeSetAction action) {
    if (action.getChangeType() == ChangeType.REMOVE) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("CHANGE_SET_VERTEX_IS_ALREADY_HANDLED", action.getVertexKey(), ChangeType.REMOVE));
    }
  }

  /**
   * Objects.equals makes the comparison null-safe, so a null endpoint matches only a stored null
   * endpoint.
   */
  private static void assertEdgeIsWellFormed(EdgeChangeSetAction edgeChangeSetAction, Object sourceId, Object destId) {
    if (!(Objects.equals(edgeChangeSetAction.getSourceKey(), sourceId))
        || !(Objects.equals(edgeChangeSetAction.getDestKey(), destId))) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CHANGE_SET_EDGE_VERTICES_MISMATCH",
          edgeChangeSetAction.getEdgeKey(), sourceId, destId));
    }
  }

  private static void assertEdgeIsNotRemoved(EdgeChangeSetAction action) {
    if (action.getChangeType() == ChangeType.REMOVE) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("CHANGE_SET_EDGE_IS_ALREADY_HANDLED", action.getEdgeKey(), action.getSourceKey(),
              action.getDestKey(), ChangeType.REMOVE));
    }
  }

  /**
   * Marks a vertex to be added in the delta update.
   *
   * @param vertexKey key of the vertex to be added
   * @return this change set
   */
  public ChangeSet addVertex(Object vertexKey) {
    // Rejects every existing action for the key, including a MODIFY, so an add cannot be requested
    // twice or after other changes.
    assertVertexNotBeingHandled(vertexKey);
    vertexActions.put(vertexKey, VertexChangeSetAction.newAddAction(vertexKey));
    ++numAddRemoveActions;
    return this;
  }

  /**
   * Marks a vertex to be added in the delta update.
   * <p>
   * In contrast to {@link #addVertex(Object)}, this method does not throw an exception if a
   * modification for the given vertex is already being performed, but simply does nothing and
   * returns {@code false}.
   *
   * @param vertexKey key of the vertex to be added
   * @return {@code true} if the vertex was marked to be added, or {@code false} if adding the
   *         vertex has been skipped because the vertex had a modification operation pending
   */
  public boolean tryAddVertex(Object vertexKey) {
    // Unlike addVertex, a pending action for the key is left untouched and no exception is raised.
    if (!vertexActions.containsKey(vertexKey)) {
      vertexActions.put(vertexKey, VertexChangeSetAction.newAddAction(vertexKey));
      ++numAddRemoveActions;
      return true;
    } else {
      return false;
    }
  }

  /**
   * An empty map still creates a MODIFY action; a null value throws midway and keeps the entries
   * already set.
   */
  public ChangeSet setAllVertexPropertyValues(Object vertexKey, Map<String, Object> values) {
    VertexChangeSetAction vertexModifyAction = getOrCreateVertexModifyAction(vertexKey);
    for (Map.Entry<String, Object> propertyUpdates : values.entrySet()) {
      vertexModifyAction.setPropertyValue(propertyUpdates.getKey(), propertyUpdates.getValue());
    }
    return this;
  }

  private void assertVertexNotBeingHandled(Object vertexKey) {
    if (vertexActions.containsKey(vertexKey)) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("CHANGE_SET_VERTEX_IS_ALREADY_HANDLED", vertexKey,
              vertexActions.get(vertexKey).getChangeType()));
    }
  }

  /**
   * An existing ADD or MODIFY is reused, so properties set after addVertex belong to the add
   * itself; a new MODIFY leaves numAddRemoveActions unchanged.
   */
  private VertexChangeSetAction getOrCreateVertexModifyAction(Object vertexKey) {
    VertexChangeSetAction action;
    if (vertexActions.containsKey(vertexKey)) {
      action = vertexActions.get(vertexKey);
      assertVertexIsNotRemoved(action);
    } else {
      action = VertexChangeSetAction.newModifyAction(vertexKey);
      vertexActions.put(vertexKey, action);
    }
    return action;
  }

  public ChangeSet setVertexPropertyValue(Object vertexKey, String key, Object value) {
    VertexChangeSetAction action = getOrCreateVertexModifyAction(vertexKey);
    action.setPropertyValue(key, value);
    return this;
  }

  public ChangeSet addVertexLabel(Object vertexKey, String label) {
    VertexChangeSetAction action = getOrCreateVertexModifyAction(vertexKey);
    action.addLabel(label);
    // Counted per call, so adding two labels to one vertex raises the counter by 2.
    numVertexLabelChanges++;
    return this;
  }

  public ChangeSet removeVertexLabel(Object vertexKey, String label) {
    VertexChangeSetAction action = getOrCreateVertexModifyAction(vertexKey);
    action.removeLabel(label);
    numVertexLabelChanges++;
    return this;
  }

  public ChangeSet removeVertex(Object vertexKey) {
    // A vertex with a pending ADD or MODIFY cannot be switched to a removal within the same change
    // set, and edges that touch it are not checked here.
    assertVertexNotBeingHandled(vertexKey);
    vertexActions.put(vertexKey, VertexChangeSetAction.newRemoveAction(vertexKey));
    ++numAddRemoveActions;
    return this;
  }

  public ChangeSet addEdge(long edgeKey, Object sourceKey, Object destKey) {
    // Runs before the handled check, so an existing edge key with other endpoints raises
    // IllegalArgumentException rather than IllegalStateException.
    sanityCheckEdge(edgeKey, sourceKey, destKey);
    assertEdgeIsNotBeingHandled(edgeKey);
    edgeActions.put(edgeKey, EdgeChangeSetAction.newAddAction(edgeKey, sourceKey, destKey));
    ++numAddRemoveActions;
    return this;
  }

  /**
   * Rejects endpoints that differ from those already stored for this edge key, and endpoints whose
   * vertex is scheduled for removal.
   */
  private void sanityCheckEdge(long edgeKey, Object sourceKey, Object destKey) {
    assertEdgeIsWellFormed(edgeKey, sourceKey, destKey);
    assertVertexIsNotRemoved(sourceKey);
    assertVertexIsNotRemoved(destKey);
  }

  private void assertEdgeIsNotBeingHandled(long edgeKey) {
    if (edgeActions.containsKey(edgeKey)) {
      EdgeChangeSetAction edgeChangeSetAction = edgeActions.get(edgeKey);
      throw new IllegalStateException(
          ErrorMessages.getMessage("CHANGE_SET_EDGE_IS_ALREADY_HANDLED", edgeKey, edgeChangeSetAction.getSourceKey(),
              edgeChangeSetAction.getDestKey(), edgeChangeSetAction.getChangeType()));
    }
  }

  /**
   * Only compares against an existing action; a new edge key always passes.
   */
  private void assertEdgeIsWellFormed(long edgeKey, Object sourceKey, Object destKey) {
    if (edgeActions.containsKey(edgeKey)) {
      EdgeChangeSetAction edgeChangeSetAction = edgeActions.get(edgeKey);
      assertEdgeIsWellFormed(edgeChangeSetAction, sourceKey, destKey);
    }
  }

  /**
   * A vertex without an action in this change set passes, since only its pending removal matters.
   */
  private void assertVertexIsNotRemoved(Object vertexKey) {
    if (vertexActions.containsKey(vertexKey)) {
      assertVertexIsNotRemoved(vertexActions.get(vertexKey));
    }
  }

  /**
   * Existing ADD or MODIFY edge actions are reused, after their endpoints have been checked to
   * match the given ones.
   */
  private EdgeChangeSetAction getOrCreateEdgeModifyAction(long edgeKey, Object sourceKey, Object destKey) {
    sanityCheckEdge(edgeKey, sourceKey, destKey);
    EdgeChangeSetAction action;
    if (edgeActions.containsKey(edgeKey)) {
      action = edgeActions.get(edgeKey);
      assertEdgeIsNotRemoved(action);
    } else {
      action = EdgeChangeSetAction.newModifyAction(edgeKey, sourceKey, destKey);
      edgeActions.put(edgeKey, action);
    }
    return action;
  }

  public ChangeSet setAllEdgePropertyValues(long edgeKey, Object sourceKey, Object destKey,
      Map<String, Object> values) {
    EdgeChangeSetAction edgeModifyAction = getOrCreateEdgeModifyAction(edgeKey, sourceKey, destKey);
    for (Map.Entry<String, Object> propertyUpdate : values.entrySet()) {
      edgeModifyAction.setPropertyValue(propertyUpdate.getKey(), propertyUpdate.getValue());
    }
    return this;
  }

  public ChangeSet setEdgePropertyValue(long edgeKey, Object sourceKey, Object destKey, String key, Object value) {
    EdgeChangeSetAction action = getOrCreateEdgeModifyAction(edgeKey, sourceKey, destKey);
    action.setPropertyValue(key, value);
    return this;
  }

  public ChangeSet setEdgeLabel(long edgeKey, Object sourceKey, Object destKey, String label) {
    // Only checked when Java assertions are enabled.
    assert label != null;
    EdgeChangeSetAction action = getOrCreateEdgeModifyAction(edgeKey, sourceKey, destKey);
    action.setLabel(label);
    numEdgeLabelChanges++;
    return this;
  }

  public ChangeSet clearEdgeLabel(long edgeKey, Object sourceKey, Object destKey) {
    EdgeChangeSetAction action = getOrCreateEdgeModifyAction(edgeKey, sourceKey, destKey);
    action.clearLabel();
    numEdgeLabelChanges++;
    return this;
  }

  public ChangeSet removeEdge(long edgeKey, Object sourceKey, Object destKey) {
    // Unlike addEdge, endpoints are not checked for pending removal, so an edge of a vertex being
    // removed can still be removed.
    assertEdgeIsWellFormed(edgeKey, sourceKey, destKey);
    assertEdgeIsNotBeingHandled(edgeKey);
    edgeActions.put(edgeKey, EdgeChangeSetAction.newRemoveAction(edgeKey, sourceKey, destKey));
    ++numAddRemoveActions;
    return this;
  }

  /**
   * Returns null when the vertex has no pending action.
   */
  public VertexChangeSetAction getChangesForVertex(Object vertexKey) {
    return vertexActions.get(vertexKey);
  }

  public EdgeChangeSetAction getChangesForEdge(long edgeKey) {
    return edgeActions.get(edgeKey);
  }

  /**
   * The other change set is treated as newer and is only read, never changed; vertex actions are
   * merged before edge actions.
   */
  public ChangeSet apply(ChangeSet other) {
    numVertexLabelChanges += mergeChanges(vertexActions, other.vertexActions.values());
    numEdgeLabelChanges += mergeChanges(edgeActions, other.edgeActions.values());
    // These checks only run with assertions enabled; a failed combine throws partway and leaves
    // earlier merges in place.
    assert (numAddRemoveActions >= 0);
    assert (numEdgeLabelChanges >= 0);
    assert (numVertexLabelChanges >= 0);
    return this;
  }

  public int getNumVertexChanges() {
    return vertexActions.size();
  }

  public int getNumEdgeChanges() {
    return edgeActions.size();
  }

  public long getTotalChanges() {
    // The cast stops the sum of two int sizes from overflowing.
    return (long) vertexActions.size() + edgeActions.size();
  }

  @Override
  public long getSizeInBytes() {
    // An estimate: every entry is charged one long for its key plus the action's own estimate,
    // even for vertex keys that are not longs.
    long size = 0;
    for (VertexChangeSetAction action : vertexActions.values()) {
      size += UnsafeUtils.SIZE_OF_Long + action.getSizeInBytes();
    }
    for (EdgeChangeSetAction action : edgeActions.values()) {
      size += UnsafeUtils.SIZE_OF_Long + action.getSizeInBytes();
    }
    return size;
  }

  public boolean hasEdgeLabelChanges() {
    return numEdgeLabelChanges != 0;
  }

  public boolean hasVertexLabelChanges() {
    return numVertexLabelChanges != 0;
  }

  public boolean isModifyOnly() {
    // An empty change set also counts as modify-only.
    return numAddRemoveActions == 0 && numEdgeLabelChanges == 0 && numVertexLabelChanges == 0;
  }
}
