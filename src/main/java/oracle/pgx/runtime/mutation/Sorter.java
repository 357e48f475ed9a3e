/*
 * Relabels vertices by degree, ascending or descending, by either out-degree or in-degree, and
 * rebuilds the compressed adjacency structure. It also permutes the vertex and edge properties to
 * match the new ids. doMutate runs the steps in a fixed order: read the degrees, sort vertex ids
 * by degree, copy each neighbor list into its new slot range with remapped destinations, and sort
 * every list. Then it allocates and fills the properties and installs the new arrays in the
 * target. Lists longer than INIT_CAPACITY are sorted after the parallel pass, one at a time, with
 * a parallel merge sort that shares auxiliary buffers. The target is either a new graph or, when
 * inPlace, the source itself.
 */
package oracle.pgx.runtime.mutation;

import it.unimi.dsi.fastutil.BigSwapper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.sorting.GenericComparator;
import oracle.pgx.runtime.util.sorting.GenericSorter;
import oracle.pgx.runtime.util.sorting.GenericSorterContext;
import oracle.pgx.runtime.util.sorting.IntArrayComparator;
import oracle.pgx.runtime.util.sorting.IntArraySetter;
import oracle.pgx.runtime.util.sorting.IntArraySwapper;
import oracle.pgx.runtime.util.sorting.SorterHelper;
import oracle.pgx.runtime.util.sorting.TwoArraySorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sorter<G extends GmGraph> extends Mutator<G, G> {

  private static final Logger LOG = LoggerFactory.getLogger(Sorter.class);

  /**
   * Length threshold for a neighbor list: longer lists are queued as super nodes and merge-sorted
   * afterwards instead of sorted sequentially inside the parallel loop.
   */
  private static final int INIT_CAPACITY = 32 * 1024;

  private final boolean ascending;
  private final boolean useOutDegree;
  /**
   * Begin offsets of the rebuilt graph, numNodes + 1 entries; slots newBegin[n] up to newBegin[n +
   * 1] hold the edges of new vertex n.
   */
  private final long[] newBegin;
  /**
   * Destination of every edge slot, already translated to new vertex ids; it is as long as the
   * source edge array and is filled by rearrangeEdges.
   */
  private final IntArray newNodeIdx;
  /**
   * Degree per vertex; sortNodesByDegree sorts it in step with nodeNewIdToOldId, so afterwards
   * entry n is the degree of new vertex n.
   */
  private final long[] nodeDegrees;


  /**
   * Checks that destinations in the slot range are non-decreasing; empty or one-element ranges
   * count as sorted. Used only by assertions after each list is sorted.
   */
  public boolean isSorted(long begin, long end) {
    for (long l = begin; l < end - 1; l++) {
      int nodeId1 = newNodeIdx.get(l);
      int nodeId2 = newNodeIdx.get(l + 1);
      if (nodeId1 > nodeId2) {
        return false;
      }
    }

    return true;
  }

  private Sorter(DataStructureFactory dataStructureFactory, G source, G target,
      boolean ascending, boolean useOutDegree, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels, boolean inPlace) {
    super(dataStructureFactory, target, source, vertexProps, edgeProps, vertexLabels, edgeLabels,
        null);
    this.inPlace = inPlace;
    this.ascending = ascending;
    this.useOutDegree = useOutDegree;

    // In-degrees are read from getRBegin in initTmpArrayWithDegrees, so reverse edges must exist
    // before that step.
    if (!useOutDegree) {
      source.makeReverseEdges();
    }

    newBegin = new long[source.numNodes() + 1];
    // Allocated without initialization because the slot ranges in newBegin cover every index once
    // (the assertion in sortNodesByDegree checks the total) and rearrangeEdges writes each of
    // them.
    newNodeIdx = dataStructureFactory.allocateIntArray(source.getNodeIdx().length(), Initialize.NO_INIT);
    nodeDegrees = new long[source.numNodes()];

    nodeNewIdToOldId = new int[source.numNodes()];
    nodeOldIdToNewId = new int[source.numNodes()];

    if (createEdgeMapping && source.isDirected()) {
      // Holds, per new edge slot, the source edge position it came from; updateValues relies on
      // this to move edge properties.
      edgeNewIdToOldId = getDataStructureFactory().allocateLongArray(source.numEdges(), Initialize.NO_INIT);
    }

    // Undirected graphs always carry an index-to-edge-id mapping. A clone is permuted, because the
    // source mapping is still read while the new mapping is filled.
    if (!source.isDirected()) {
      UndirectedGmGraph sourceG = (UndirectedGmGraph) source;
      // Undirected graphs always carry an index-to-edge-id mapping. A clone is permuted, because
      // the source mapping is still read while the new mapping is filled.
      edgeNewIdToOldId = sourceG.getIdxToEdgeId().clone();
    }
  }

  public static <G extends GmGraph> MutationResult<G> sortByDegree(
      DataStructureFactory dataStructureFactory, G g,
      boolean ascending, boolean useOutDegree, boolean inPlace) {
    return sortByDegree(dataStructureFactory, g, ascending, useOutDegree, inPlace, null, null, null,
        null);
  }

  public static <G extends GmGraph> MutationResult<G> sortByDegree(
      DataStructureFactory dataStructureFactory, G g,
      boolean ascending, boolean useOutDegree, boolean inPlace, PropertyMap vertexProps,
      PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels) {

    GmGraph target;
    if (g.isDirected()) {
      // In place, the source graph is also the target, so its arrays are overridden only in the
      // last step.
      target = inPlace ? g : new GmGraph(dataStructureFactory);
    } else {
      target = inPlace ? g : new UndirectedGmGraph(dataStructureFactory);
    }

    // try-with-resources calls close after mutate returns, releasing the edge mapping and property
    // buffers even if mutate throws.
    try (Sorter sorter = new Sorter<>(dataStructureFactory, g, target, ascending, useOutDegree,
        vertexProps, edgeProps,
        vertexLabels, edgeLabels, inPlace)) {
      return sorter.mutate();
    }
  }

  @Override
  protected void doMutate() {
    StopWatch stopWatch = StopWatch.startSummaryWatch("sorter");

    // The order matters: each step reads arrays filled by the one before. updateGraph comes last,
    // because in place it replaces the data of the very graph that the earlier steps read as
    // source.
    initTmpArrayWithDegrees();
    stopWatch.split("init tmp arrays");
    sortNodesByDegree();
    stopWatch.split("sort nodes by degree");
    updateEdgeArray();
    stopWatch.split("update edge array");
    allocateProperties(source.numEdges(), source.numNodes());
    stopWatch.split("allocate properties");
    updateValues();
    stopWatch.split("update values");
    updateGraph();
    stopWatch.splitAndStop("update graph");

    stopWatch.printTimepointsAsTable();
  }

  @Override
  public void close() {
    // Only the directed mapping is released here; for undirected graphs updateGraph hands
    // edgeNewIdToOldId to the target as its index-to-edge-id mapping.
    if (target.isDirected()) {
      AutoCloseableHelper.closeAll(edgeNewIdToOldId);
    }
    closeProperties();
  }

  /**
   * Initialize arrays with degrees of the nodes.
   */
  private void initTmpArrayWithDegrees() {
    // The degree of vertex n is the difference of consecutive begin offsets, for example begin[n]
    // = 4 and begin[n + 1] = 7 give degree 3.
    LongArray degreeArray = useOutDegree ? source.getBegin() : source.getRBegin();

    Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
      @Override
      @LoopName("GetDegrees")
      public void doSegment(int startIncl, int endExcl) throws InterruptedException {
        for (int n = startIncl; n < endExcl; ++n) {
          // Starts as the identity so that sorting the degrees carries each old id to its new
          // position.
          nodeNewIdToOldId[n] = n;
          nodeDegrees[n] = degreeArray.get(n + 1) - degreeArray.get(n);
        }
      }
    });
  }

  private void sortNodesByDegree() {
    // Example, ascending: degrees [2, 0, 3] become [0, 2, 3] and nodeNewIdToOldId becomes [1, 0,
    // 2], so old vertex 1 becomes vertex 0.
    TwoArraySorter.parallelSortTwoArrays(nodeDegrees, nodeNewIdToOldId, ascending);

    long currentIdx = 0;
    // When sorting by in-degree on a directed graph, nodeDegrees holds in-degrees, but the rebuilt
    // arrays store out-edges, so each slot range is sized by the old vertex's out-degree.
    if (!useOutDegree && source.isDirected()) {
      for (int n = 0; n < source.numNodes(); ++n) {
        newBegin[n] = currentIdx;
        int x = nodeNewIdToOldId[n];
        currentIdx += source.begin(x + 1) - source.begin(x);
      }
    } else {
      for (int n = 0; n < source.numNodes(); ++n) {
        newBegin[n] = currentIdx;
        // Prefix sum of the sorted degrees; for [0, 2, 3] newBegin becomes [0, 0, 2, 5].
        currentIdx += nodeDegrees[n];
      }
    }
    // Sentinel end offset, which must equal the source's total number of edge slots.
    newBegin[source.numNodes()] = currentIdx;
    assert currentIdx == source.getNodeIdx().length();

    // Inverts the permutation; with nodeNewIdToOldId [1, 0, 2] this gives nodeOldIdToNewId [1, 0,
    // 2], old vertex 0 mapping to new vertex 1.
    Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
      @Override
      public void doSegment(int startIncl, int endExcl) {
        for (int n = startIncl; n < endExcl; ++n) {
          nodeOldIdToNewId[nodeNewIdToOldId[n]] = n;
        }
      }
    });
  }

  /**
   * Current ID of a node after sorting to original ID
   *
   * @param newId
   *          new node ID
   * @return original node ID
   */
  private int newToOld(int newId) {
    return nodeNewIdToOldId[newId];
  }

  /**
   * Current ID of a node before sorting to new node ID
   *
   * @param oldId
   *          old node ID
   * @return new node ID
   */
  private int oldToNew(int oldId) {
    return nodeOldIdToNewId[oldId];
  }

  private final void updateEdgeArray() {
    // Concurrent queue because every parallel segment may add super nodes at the same time.
    Queue<Integer> superNodes = new ConcurrentLinkedQueue<>();
    // With an edge mapping, the swapper exchanges destinations and mapping entries together, so
    // each slot keeps its link to the source edge while a list is sorted.
    final BigSwapper swapper =
        createEdgeMapping ? IntArraySwapper.getSwapper(newNodeIdx, edgeNewIdToOldId)
            : IntArraySwapper.getSwapper(newNodeIdx);
    final GenericComparator comparator = IntArrayComparator.getComparator(newNodeIdx);

    Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
      @Override
      @LoopName("RearrangeEdges")
      public void doSegment(int startIncl, int endExcl) {
        for (int n = startIncl; n < endExcl; ++n) {
          long startN = newBegin[n];
          long endN = newBegin[n + 1];

          // Each vertex writes only its own slot range, so segments running in parallel never
          // overlap.
          rearrangeEdges(n);

          // For example, a list of 40 000 edges exceeds 32 768 and is deferred; shorter lists are
          // sorted here in place.
          if (endN - startN > INIT_CAPACITY) {
            superNodes.offer(n);
          } else {
            SorterHelper.sequentialSort(startN, endN, swapper, comparator);

            assert isSorted(startN, endN);
          }
        }
      }
    });

    // Runs after the parallel loop has finished, so every neighbor list is already filled when the
    // super nodes are sorted.
    sortSuperNodes(superNodes, swapper, comparator);
  }

  private void rearrangeEdges(int n) {
    long newPos = newBegin[n];
    // The old vertex's edges start at its source begin offset and are copied in their original
    // order; both cursors advance together.
    long oldPos = source.begin(newToOld(n));
    while (newPos < newBegin[n + 1]) {
      // Destinations are translated to new ids, so sorting afterwards orders each list by new
      // vertex id.
      newNodeIdx.set(newPos, oldToNew(source.nodeIdx(oldPos)));
      if (createEdgeMapping && source.isDirected()) {
        // Records the source edge position of this slot.
        edgeNewIdToOldId.set(newPos, oldPos);
      }
      if (!target.isDirected()) {
        // Records the original edge id, read from the source mapping, which is why the clone taken
        // in the constructor is needed.
        edgeNewIdToOldId.set(newPos, ((UndirectedGmGraph) source).idxToEdgeId(oldPos));
      }
      newPos++;
      oldPos++;
    }
  }

  private void sortSuperNodes(Queue<Integer> superNodes, BigSwapper swapper,
      GenericComparator comp) {
    // Special case of super nodes
    long capacity = calculateCapacity(superNodes);
    LongArray auxMapping = createEdgeMapping ? this.getDataStructureFactory().allocateLongArray(capacity, Initialize.NO_INIT) : null;
    IntArray auxNodeIdx = this.getDataStructureFactory().allocateIntArray(capacity, Initialize.NO_INIT);
    GenericComparator auxComp = IntArrayComparator.getComparator(auxNodeIdx);

    GenericSorterContext.Setter fromOrigToAux;
    GenericSorterContext.Setter fromAuxToOrig;
    if (createEdgeMapping) {
      fromOrigToAux = IntArraySetter.getSetter(newNodeIdx, edgeNewIdToOldId, auxNodeIdx, auxMapping);
      fromAuxToOrig = IntArraySetter.getSetter(auxNodeIdx, auxMapping, newNodeIdx, edgeNewIdToOldId);
    } else {
      fromOrigToAux = IntArraySetter.getSetter(newNodeIdx, auxNodeIdx);
      fromAuxToOrig = IntArraySetter.getSetter(auxNodeIdx, newNodeIdx);
    }

    GenericSorterContext context =
        new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, comp, auxComp);

    // Super nodes are sorted one after another because they share the auxiliary buffers; the
    // parallelism is inside each merge sort.
    for (int n : superNodes) {
      long from = newBegin[n];
      long end = newBegin[n + 1];
      GenericSorter.parallelMergeSort(context, from, end);
      assert isSorted(from, end);
    }

    AutoCloseableHelper.closeAll(auxMapping, auxNodeIdx);
  }

  private long calculateCapacity(Iterable<Integer> nodes) {
    long capacity = 0;
    for (int n : nodes) {
      // Keeps the largest slot range among the queued vertices.
      capacity = Math.max(capacity, newBegin[n + 1] - newBegin[n]);
    }
    return capacity;
  }


  private void updateValues() {
    // Directed edge values are gathered through the new-to-old edge mapping; for undirected graphs
    // they are copied via copyEdgeValues.
    if (target.isDirected()) {
      updateEdgeValues();
    } else {
      copyEdgeValues();
    }

    // vertices
    updateVertexValues(source.numNodes());
  }


  /**
   * Installs newBegin and newNodeIdx as the target's adjacency; the undirected target also takes
   * the permuted edge-id mapping and the source edge count.
   */
  private void updateGraph() {
    if (target.isDirected()) {
      target.overrideGraphData(newBegin, newNodeIdx);
      AutoCloseableHelper.closeAll(edgeNewIdToOldId);
    } else {
      ((UndirectedGmGraph) target)
          .overrideGraphData(newBegin, newNodeIdx, edgeNewIdToOldId, source.numEdges(), null, 0);
    }
    // Every neighbor list is now in ascending destination order, so the graph is marked
    // semi-sorted.
    target.overrideSemiSorted(true);
    // The previous reverse edges describe the old numbering, so they are marked absent and rebuilt
    // from the new arrays.
    target.overrideReverseEdge(false);
    // compute reverse edge
    target.makeReverseEdges();
  }
}
