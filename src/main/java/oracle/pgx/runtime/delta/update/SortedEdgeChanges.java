/*
 * Sorts a batch of edge change actions into added, removed and modified lists. Each action is
 * wrapped in an EdgeStruct built against the source graph and a temporary vertex key mapping.
 * process fills the lists and then sorts all three at the same time. After that, the getters
 * expose the sorted lists, their sizes and the edge count the updated graph should have.
 */
package oracle.pgx.runtime.delta.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Edge changes changeset actions grouped into additions, removals and modifications, each group sorted.
 */
final class SortedEdgeChanges implements Measurable {
  private final List<EdgeStruct> addedEdges = new ArrayList<>();
  private final List<EdgeStruct> removedEdges = new ArrayList<>();
  private final List<EdgeStruct> updatedEdges = new ArrayList<>();
  private final GmGraph source;
  private final VertexKeyMapping tmpVertexKeyMapping;

  SortedEdgeChanges(final GmGraph source, final VertexKeyMapping tmpVertexKeyMapping) {
    this.source = source;
    this.tmpVertexKeyMapping = tmpVertexKeyMapping;
  }

  void process(final Collection<EdgeChangeSetAction> edgeChanges) {
    for (EdgeChangeSetAction action : edgeChanges) {
      // The list is chosen by change type; a type other than ADD, MODIFY or REMOVE makes
      // getDestinationList throw UnsupportedOperationException.
      List<EdgeStruct> destList = getDestinationList(action);
      destList.add(new EdgeStruct(source, tmpVertexKeyMapping, action));
    }

    // Sorting happens only after every action has been placed, so a second call to process appends
    // to the same lists and sorts each of them again as a whole.
    sort();
  }


  private void sort() {
    // Each task sorts exactly one list, so the three tasks share no list and can run in parallel.
    List<Callable<Void>> tasks = new ArrayList<>();
    tasks.add(() -> {
      Collections.sort(addedEdges);
      return null;
    });
    tasks.add(() -> {
      Collections.sort(removedEdges);
      return null;
    });
    tasks.add(() -> {
      Collections.sort(updatedEdges);
      return null;
    });

    Parallel.executeParallel(tasks);
  }

  private List<EdgeStruct> getDestinationList(final EdgeChangeSetAction action) {
    switch (action.getChangeType()) {
      case ADD:
        return addedEdges;
      case MODIFY:
        return updatedEdges;
      case REMOVE:
        return removedEdges;
    }
    throw new UnsupportedOperationException();
  }

  long getTargetNumEdges() {
    // Modifications leave the count unchanged; for example, 10 source edges with 3 additions and 1
    // removal give 12.
    return source.numEdges() + addedEdges.size() - removedEdges.size();
  }

  List<EdgeStruct> getAddedEdges() {
    return addedEdges;
  }

  List<EdgeStruct> getRemovedEdges() {
    return removedEdges;
  }

  List<EdgeStruct> getUpdatedEdges() {
    return updatedEdges;
  }

  int getNumEdgesAdded() {
    return addedEdges.size();
  }

  int getNumEdgesRemoved() {
    return removedEdges.size();
  }

  int getNumEdgesUpdated() {
    return updatedEdges.size();
  }

  @Override
  public long getSizeInBytes() {
    long size = 0;
    long edgeStructSize = EdgeStruct.getSizeInBytes();
    size += addedEdges.size() * edgeStructSize;
    size += removedEdges.size() * edgeStructSize;
    size += updatedEdges.size() * edgeStructSize;
    size += 2L * UnsafeUtils.SIZE_OF_Reference;
    return size;
  }


}
