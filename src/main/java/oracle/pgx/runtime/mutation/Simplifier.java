/*
 * Builds a graph from a source graph with self-edges, repeated edges or edgeless vertices dropped.
 * The result is written in place, into a new graph of the same directedness, or, under a clone
 * strategy, into a copy of the source that only gets its properties copied. Outside the clone
 * path, doMutate runs in a fixed order. A parallel pass counts the kept out-edges per vertex and,
 * for undirected graphs, the edge ids each vertex owns. computeNewBegin turns these counts into
 * begin offsets and, when vertices are dropped, into old/new id maps. A second parallel pass then
 * writes destinations and merges the properties of collapsed edges. The shared arrays inherited
 * from MutatorHelper are filled by one step before the next step reads them.
 */
package oracle.pgx.runtime.mutation;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.mutations.CloneStrategy;
import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Class that implements the {@code simplify} mutator which creates a modified copy (or a different
 * view, depending on the mutation strategy) of a given graph where multi-edges or self-edges have
 * been removed.
 */
public class Simplifier<G extends GmGraph> extends MutatorHelper<G, G> {

  protected final boolean noSelfEdges;
  /**
   * When set, a vertex with no kept out-edges is dropped and the remaining vertices are
   * renumbered. In a directed graph it must also have no in-edges from other vertices.
   */
  private final boolean noTrivialVertices;

  /**
   * Summed from per-segment counts of the parallel counting pass, then subtracted from the source
   * vertex count to give newVertexCount.
   */
  private final AtomicInteger numTrivialVertices = new AtomicInteger(0);
  private int newVertexCount;
  /**
   * Indexed by vertex id plus one, so after accumulation entry i is the begin offset of vertex i.
   * A count of -1 marks a dropped vertex.
   */
  private final long[] numEdgesPerNode;
  /**
   * Total adjacency entries of the new graph, taken from the last begin offset. In undirected
   * graphs each edge fills two entries, so this can differ from newEdgeCount.
   */
  private long newNodeIdxCount;

  private Simplifier(
        DataStructureFactory dataStructureFactory,
        G target,
        G source,
        MutationStrategy mutationStrategy,
        PropertyMap vertexProps,
        PropertyMap edgeProps,
        GmSetProperty<String> vertexLabels,
        GmStringProperty edgeLabels) {
    super(dataStructureFactory, target, source, vertexProps, edgeProps, vertexLabels, edgeLabels, mutationStrategy.getEdgeStrategy(), mutationStrategy.isNoMultiEdges());
    this.noTrivialVertices = mutationStrategy.isNoTrivialVertices();
    this.noSelfEdges = mutationStrategy.isNoSelfEdges();
    this.inPlace = mutationStrategy.isInPlace();
    // hasNoInEdges reads the source's reverse begin array, so reverse edges must exist before
    // counting starts.
    if (noTrivialVertices) {
      source.makeReverseEdges();
    }
    numEdgesPerNode = new long[source.numNodes() + 1];
  }


  /**
   * Simplify graph using a mutation strategy built from the given flags.
   */
  public static <G extends GmGraph> MutationResult<G> simplify(
      final DataStructureFactory dataStructureFactory,
      final G source,
      final boolean noMultiEdges,
      final boolean noSelfEdges,
      final boolean noTrivialVertices,
      final boolean inPlace,
      final PropertyMap vertexProps,
      final PropertyMap edgeProps,
      final GmSetProperty<String> vertexLabels,
      final GmStringProperty edgeLabels) {
    // Only the in-place and trivial-vertex flags and the default edge handler built from the
    // multi-edge and self-edge flags are set; the remaining arguments are null.
    MutationStrategy mutationStrategy
        = new MutationStrategy(null, null, inPlace,
        null, noTrivialVertices,
        EdgeStrategy.getDefaultMultiEdgeHandler(noMultiEdges, noSelfEdges));
    return simplify(dataStructureFactory, source, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabels);
  }

  public static <G extends GmGraph> MutationResult<G> simplify(
      final DataStructureFactory dataStructureFactory,
      final G source,
      final MutationStrategy mutationStrategy,
      final PropertyMap vertexProps,
      final PropertyMap edgeProps,
      final GmSetProperty<String> vertexLabels,
      final GmStringProperty edgeLabels) {
    // Under a clone strategy, properties are allocated and copied with the source's full vertex
    // and edge counts, and mutate is not called.
    if (CloneStrategy.isCloneStrategy(mutationStrategy)) {
      G copyGraph = (G) source.copy(dataStructureFactory, false, false);
      try (Simplifier<G> simplifier = new Simplifier<>(dataStructureFactory, copyGraph, source, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabels)) {
        simplifier.allocateProperties(source.numEdges(), source.numNodes());
        simplifier.updateEdgeValues();
        simplifier.updateVertexValues(source.numNodes());
        return new MutationResult<>(simplifier.target, simplifier.newVertexProps, simplifier.newEdgeProps, simplifier.newVertexLabels, simplifier.newEdgeLabels);
      }
    } else {
      G target;

      // The target keeps the source's directedness; in place, the source itself is rewritten.
      if (source.isDirected()) {
        target = mutationStrategy.isInPlace() ? source : (G) new GmGraph(dataStructureFactory);
      } else {
        target = mutationStrategy.isInPlace() ? source : (G) new UndirectedGmGraph(dataStructureFactory);
      }

      try (Simplifier<G> simplifier = new Simplifier<>(dataStructureFactory, target, source, mutationStrategy, vertexProps, edgeProps, vertexLabels, edgeLabels)) {
        return simplifier.mutate();
      }
    }
  }

  @Override
  protected void doMutate() {
    /* Overall algorithm:
     *
     * 0. determine number of edges between each pair of nodes (taking into account multi- and self-edges
     * 0.5 remove all trivial vertices
     * 1. build intermediate array: number of out-edges each node has in new graph
     * 2. build new begin array (prefix sum of intermediate array)
     * 3. copy over edges according to intermediate array
     * 3.5 calculate backward edge ids
     * 4. update vertex and edge values
     * 5. override with new data
     */
    StopWatch stopWatch = StopWatch.startLiveWatch("simplifier");

    determineNumEdgesPerNode();
    stopWatch.split("determine num edges per node");

    // Must follow counting: it turns the counts into offsets and sets newEdgeCount, which the
    // property allocation below uses.
    computeNewBegin();
    stopWatch.split("computed new begin array");

    allocateNewArrays();
    stopWatch.split("allocate new arrays");

    allocateEdgeProperties(newEdgeCount);
    stopWatch.split("allocated new properties");

    createNewEdges();
    stopWatch.split("created new edges");

    // Only undirected graphs need backward ids, since each edge sits in both endpoints' lists but
    // has one id.
    if (isUndirected) {
      calculateBackwardEdgeIds();
      stopWatch.split("calculated backward edge ids");
    }

    // Uses the reduced vertex count, so dropped vertices get no values.
    updateVertexValues(newVertexCount);
    stopWatch.split("updated vertex values");

    overrideGraphData();

    stopWatch.splitAndStop("updated target graph");
    stopWatch.printTimepointsAsTable();
  }

  /* 0. determine number of edges between each pair of nodes (taking into account multi- and self-edges; EITHER ONE) */
  private void determineNumEdgesPerNode() {

    Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        // Counted locally and added once per segment to limit contention on the shared counter.
        int localNumTrivialVertices = 0;
        for (int curNode = from; curNode < to; curNode++) {
          boolean hasNoOutEdges = true;
          // last holds the destination of the last kept edge. createNewEdges applies the same
          // rule, so both passes keep the same edges.
          int last = -1;
          for (long edgeIdx = source.begin(curNode); edgeIdx < source.begin(curNode + 1); edgeIdx++) {
            int destNode = source.nodeIdx(edgeIdx);
            if ((noMultiEdges && isMultiEdge(destNode, last))
                || (noSelfEdges && isSelfEdge(curNode, destNode))) {
              continue;
            }
            last = destNode;

            hasNoOutEdges = false;
            numEdgesPerNode[curNode + 1]++;

            // An undirected edge takes its id from its smaller endpoint only, so each edge is
            // counted once.
            if (isUndirected && curNode <= destNode) {
              beginEdgeIds[curNode + 1]++;
            }
          }

          // mark vertices without remaining edges as trivial
          if (noTrivialVertices && hasNoOutEdges) {
            // In an undirected graph, a vertex with no kept edges has no neighbours left. In a
            // directed graph, it must also lack in-edges from other vertices.
            if (isUndirected || hasNoInEdges(curNode, source.getRBegin())) {
              // -1 replaces a count that is zero here, and computeNewBegin reads it as a drop
              // marker.
              numEdgesPerNode[curNode + 1] = -1;
              localNumTrivialVertices++;
            }
          }
        }
        numTrivialVertices.addAndGet(localNumTrivialVertices);
      }
    });
  }

  /**
   * Scans the vertex's reverse adjacency range and ignores in-edges from the vertex itself, so a
   * vertex whose only in-edges are self-loops counts as having none.
   */
  private boolean hasNoInEdges(int curNode, LongArray rBegin) {
    long rEnd = rBegin.get(curNode + 1);
    for (long rIdx = rBegin.get(curNode); rIdx < rEnd; rIdx++) {
      if (!isSelfEdge(source.rNodeIdx(rIdx), curNode)) {
        // we found an in-neighbor so the vertex is not trivial
        return false;
      }
    }

    return true;
  }

  /* 2 build new begin array (prefix sum of intermediate array); consists of two step:
   * first accumulate number of edges to arrive at edge begin indexes per node.
   * second accumulate edge ids (order and multi-edge matter here!)
   */
  private void computeNewBegin() {
    newVertexCount = source.numNodes() - numTrivialVertices.get();
    // Example: three vertices with counts [0, 2, -1, 3] give newBegin [0, 2, 5], nodeNewIdToOldId
    // [0, 2] and nodeOldIdToNewId [0, -1, 1].
    if (noTrivialVertices && numTrivialVertices.get() > 0) {
      newBegin = new long[newVertexCount + 1];
      int newId = 0;
      nodeNewIdToOldId = new int[newVertexCount];
      nodeOldIdToNewId = new int[source.numNodes()];
      long curStartOfEdgeIds = 0;
      for(int i = 1; i < numEdgesPerNode.length; i++) {
        if (numEdgesPerNode[i] == -1) {
          nodeOldIdToNewId[i - 1] = -1;
        } else {
          curStartOfEdgeIds += numEdgesPerNode[i];
          newBegin[newId + 1] = curStartOfEdgeIds;
          nodeNewIdToOldId[newId] = i - 1;
          nodeOldIdToNewId[i - 1] = newId;
          newId++;
        }
      }
    } else {
      // With no dropped vertices, the count array is accumulated in place and reused as the begin
      // array. The id maps stay null, which createNewEdges and ignoreVertex test for.
      newBegin = numEdgesPerNode;
      accumulateBeginArray(newBegin);
    }
    // beginEdgeIds stays indexed by old vertex id, because createNewEdges reads it with old ids.
    accumulateBeginArray(beginEdgeIds);

    newNodeIdxCount = newBegin[newBegin.length - 1];
    // Directed graphs give each adjacency entry its own edge id. Undirected graphs count only the
    // entries owned by the smaller endpoint.
    newEdgeCount = isUndirected ? beginEdgeIds[beginEdgeIds.length - 1] : newNodeIdxCount;
  }

  private void allocateNewArrays() {
    // NO_INIT is enough because both passes skip the same edges, so createNewEdges writes exactly
    // the slots counted for each vertex.
    newNodeIdx = getDataStructureFactory().allocateIntArray(newNodeIdxCount, Initialize.NO_INIT);
    if (isUndirected) {
      // Maps each adjacency slot to its edge id, since both slots of an undirected edge share one
      // id.
      newIdxToEdgeId = getDataStructureFactory().allocateLongArray(newNodeIdxCount, Initialize.NO_INIT);
    }
  }

  /**
   * Writes the destination of a new edge at the given index of the new node index array.
   */
  private interface NodeIdxSetter {
    void createEdge(long newIdx, int newDestNode);
  }

  /* 3. copy over edges according to intermediate array */
  private void createNewEdges() {

    final NodeIdxSetter edgeSetter;

    // The translation is chosen once rather than per edge. When vertices were dropped,
    // destinations are renumbered through nodeOldIdToNewId.
    if (nodeOldIdToNewId == null) {
      edgeSetter = (newIdx, newDestNode) -> newNodeIdx.set(newIdx, newDestNode);
    } else {
      edgeSetter = (newIdx, newDestNode) -> newNodeIdx.set(newIdx, nodeOldIdToNewId[newDestNode]);
    }

    GmGraph.EdgeIdGetter edgeIdGetter = source.getEdgeIdGetter();

    // Segments range over new vertex ids. Each segment starts writing at the new begin offset of
    // its first vertex, so segments write disjoint slots.
    Parallel.foreach(new ThreadPool.ForEachInt(newBegin.length - 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {

        long curIdx = newBegin[from];

        long prevEdgeId = -1;
        int fromNode = nodeNewIdToOldId == null ? from : nodeNewIdToOldId[from];
        // Maps the segment back to a range of old ids, skipping dropped ones via ignoreVertex. For
        // example, new ids [0, 2) with nodeNewIdToOldId [0, 2] cover old ids [0, 3) and skip old
        // vertex 1.
        int toNode = nodeNewIdToOldId == null ? to : nodeNewIdToOldId[to - 1] + 1;
        for (int curNode = fromNode; curNode < toNode; curNode++) {

          if (ignoreVertex(curNode)) {
            continue;
          }

          // A directed edge id equals its new adjacency index. Undirected ids start at the
          // vertex's accumulated count of owned edges.
          long curEdgeId = isUndirected ? beginEdgeIds[curNode] : curIdx;

          int lastDest = -1;
          long pickedEdgeId = -1;
          for (long oldIdx = source.begin(curNode); oldIdx < source.begin(curNode + 1); oldIdx++) {
            int curDest = source.nodeIdx(oldIdx);

            if (noSelfEdges && isSelfEdge(curNode, curDest)) {
              continue;
            }

            long oldEdgeId = edgeIdGetter.getEdgeId(oldIdx);

            // A repeated destination collapses into the previous kept edge. Its old edge id is
            // merged into the picked values through the updater, but only when this endpoint owns
            // the edge.
            if (noMultiEdges && isMultiEdge(curDest, lastDest)) {
              if (haveToUpdateEdge(curNode, curDest)) {
                pickedEdgeId = edgePropertyUpdater.update(prevEdgeId, pickedEdgeId, oldEdgeId);
              }
              continue;
            }

            // Finishes the property merge of the previous kept edge before a new one starts.
            completePrevEdge(prevEdgeId, curNode, pickedEdgeId, curDest);

            lastDest = curDest;
            prevEdgeId = curEdgeId;

            edgeSetter.createEdge(curIdx, curDest);
            // Edge ids advance only for owned edges, matching the beginEdgeIds counts, while the
            // slot index advances for every kept edge.
            if (haveToUpdateEdge(curNode, curDest)) {
              pickedEdgeId = edgePropertyUpdater.init(curEdgeId, oldEdgeId);
              if (isUndirected) {
                newIdxToEdgeId.set(curIdx, curEdgeId);
              }
              curEdgeId++;
            }
            curIdx++;
          }

          // Finishes the merge for the vertex's last kept edge.
          completePrevEdge(prevEdgeId, curNode, pickedEdgeId, lastDest);
        }
      }
    });
  }

  private boolean ignoreVertex(int curNode) {
    // True only when vertices were dropped and this old id was marked -1.
    return nodeOldIdToNewId != null && nodeOldIdToNewId[curNode] == -1;
  }

  private void completePrevEdge(long prevEdgeId, int curNode, long pickedEdgeId, int curDest) {
    if (haveToUpdateEdge(curNode, curDest)) {
      edgePropertyUpdater.completePrevious(prevEdgeId, pickedEdgeId);
    }
  }

  /**
   * Directed graphs handle every edge from its source. The same ownership rule decides which edges
   * get ids when counting, so the ids handed out here stay within each vertex's range.
   */
  private boolean haveToUpdateEdge(int src, int dest) {
    // in undirected graphs each edge is handled only from its smaller endpoint
    return !isUndirected || src <= dest;
  }
}
