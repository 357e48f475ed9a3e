package oracle.pgx.runtime.delta.gmgraphwithdelta;

import it.unimi.dsi.fastutil.Arrays;
import it.unimi.dsi.fastutil.ints.IntComparator;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.delta.changeset.VertexChangeSetAction;
import oracle.pgx.runtime.gmgraphwithdelta.DeltaGraphDoubleProperty;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDelta;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDeltaBuilder;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDeltaUtils;
import oracle.pgx.runtime.gmgraphwithdelta.OffsetHolder;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Defines how to create a new {@link GmGraphWithDelta} from scratch, especially from a set of vertex and edge changes stored in a {@link ChangeSet} and an existing base graph.
 * This class is meant for internal use in PGX.
 */
public class GmGraphWithDeltaBuilderFromChangeset extends GmGraphWithDeltaBuilder {

  private final ChangeSet changes;

  // Data structures to hold added/removed edges
  private int numAddedEdges;
  private int numRemovedEdges;

  private IntArray addedSrc;
  private IntArray addedDest;
  private Object[] addedProperties;
  private LongArray added2MaterializedIdxMapping;
  private IntArray removedSrc;
  private IntArray removedDest;

  private OffsetHolder[] offsetHolders;


  // data structures for the reverse edges
  private LongArray materializedRev2Idx;
  // soure graph's properties
  protected final List<GmProperty<?>> sourceProps;
  // edge property configurations for directed graphs, in the order of the source properties
  private List<GraphPropertyConfig> edgePropertyConfigList;

  /**
   * Creates a new {@code GmGraphWithDeltaBuilderFromChangeset}.
   *
   * @param source
   *     The base graph
   * @param changes
   *     The changeSet to be applied to the base graph
   * @param undirected
   *     A flag indicating if {@code source} is undirected
   * @param omega
   *     A constant with 0 &lt;= omega &lt; 1 that controls the density of the resulting graph. If
   *     omega == 0 the resulting graph is always sparse, and if it is 1, it is always dense.
   */
  public GmGraphWithDeltaBuilderFromChangeset(GmGraphWithProperties source, ChangeSet changes,
                                              boolean undirected, double omega,
                                              List<GraphPropertyConfig> edgeProperties,
                                              DataStructureFactory dataStructureFactory) throws IllegalArgumentException {
    super(source.getGraph(), undirected, omega, dataStructureFactory);

    this.changes = changes;

    this.numAddedEdges = 0;
    this.numRemovedEdges = 0;

    this.materializedRev2Idx = null;


    // Directed tracking
    if (!undirected) {

      // Property
      sourceProps = source.getEdgeProps();

      // This list controls the order of the source parameters
      edgePropertyConfigList = edgeProperties;
    } else {
      // For undirected graphs, no edge properties are tracked, and the reverse arrays are not
      // built.
      sourceProps = null;
    }
  }

  @Override
  protected GmGraphWithDelta buildGraph() {
    this.preprocessChangeset();

    // This equals numTargetVertices: source vertices plus added vertices minus removed vertices.
    int numResultingVertices = source.numNodes() + numAddedVertices - numRemovedVertices;

    createOffsetArray(source.getBegin(), addedSrc, removedSrc);

    // the dense begin array is the basis for the merged graph: this pass merges the out-neighborhood,
    // the reverse pass below merges the in-neighborhood.

    long numMaterializedNbrs = getNumMaterializedNbrs(source.getNodeIdx(), addedDest, removedDest);
    // The array gets two entries per resulting vertex. The shift is done in int arithmetic, so the
    // vertex count must stay below 2^30.
    LongArray denseBegin = dataStructureFactory.allocateLongArray((numResultingVertices << 1));
    IntArray materializedNodeIdx = createDenseBeginForward(denseBegin, numMaterializedNbrs);


    long effectiveEdges = numEffectiveEdges;

    // handle backwardEdge
    LongArray denseBeginRev = null;
    IntArray materializedNodeIdxRev = null;

    if (!undirected) {
      for (int i = 0; i < edgePropertyConfigList.size(); i++) {
        GraphPropertyConfig edgePropertyConfig = edgePropertyConfigList.get(i);
        // sourceProps and edgePropertyConfigList are matched by position. Both must list the edge
        // properties in the same order.
        GmProperty<?> sourceProp = sourceProps.get(i);
        // the view carries one edge property: the last one configured
        property = createProperty(numMaterializedNbrs, sourceProp, this.addedProperties, edgePropertyConfig);
      }

      // notice: we need to create the reverse arrays in a SEPARATE PASS over the addedEdges arrays, since we use the
      // mapping from forward edges to materializeEdgeIndx in createDenseBeginReverse
      // additionally, and similar to the forward begin array, this ensures that the neighborship is sorted within new
      // vertices, since the partial order within the parallel arrays is already in this order

      sortParallelArraysWithIdxMapping(numAddedEdges, addedDest, addedSrc, added2MaterializedIdxMapping);
      // Reverse pass: edges are re-sorted by destination first, then source, so that
      // createOffsetArray below can group them per target vertex. added2MaterializedIdxMapping is
      // swapped along with them, so each entry still points to the materialized slot that the
      // forward pass gave that edge.
      sortParallelArrays(numRemovedEdges, removedDest, removedSrc);

      // The arguments are swapped, so the reverse pass groups edges by destination.
      createOffsetArray(source.getRBegin(), addedDest, removedDest);

      long numMaterializedNbrsRev = getNumMaterializedNbrs(source.getRNodeIdx(), addedSrc, removedSrc);
      denseBeginRev = dataStructureFactory.allocateLongArray((numResultingVertices << 1));
      materializedNodeIdxRev = createDenseBeginReverse(denseBeginRev, numMaterializedNbrsRev);
    }
    return new GmGraphWithDelta(source,
        addedVertexKeyMapping, denseToSparseMapper, numTargetVertices,
        effectiveEdges, undirected, denseBegin, denseBeginRev,
        materializedNodeIdx, materializedNodeIdxRev, materializedRev2Idx);
  }

  private void createOffsetArray(LongArray begin, IntArray addedSrc, IntArray removedSrc) {
    if (offsetHolders == null) {
      offsetHolders = new OffsetHolder[numTargetVertices];
    }
    // TODO: make parallel
    for (int denseId = 0; denseId < numTargetVertices; denseId++) {
      createOffsetHolderForVertex(denseId, begin, addedSrc, removedSrc);
    }
  }

  protected IntArray createDenseBeginForward(LongArray denseBegin, long numEdges) {
    IntArray materializedNeighbors = dataStructureFactory.allocateIntArray(numEdges);
    createDenseBegin(denseBegin, source.getNodeIdx(), addedDest, removedDest,
        (nbr, idx, edgeSource, destIdx) -> {
          assert destIdx < numEdges;
          switch (edgeSource) {
            case SOURCE:
              materializedNeighbors.set(destIdx, nbr);
              break;
            case ADDED:
              // remember where the added edge ends up in the materialized array
              materializedNeighbors.set(destIdx, nbr);
              // Records where added edge idx landed in the forward materialized array.
              // createDenseBeginReverse reads this, so the forward pass must finish before the
              // reverse pass runs.
              added2MaterializedIdxMapping.set(idx, destIdx);
              break;
            case REMOVED:
              // A removed edge keeps its slot, but the highest bit of its neighbor id is set to
              // mark it as deleted.
              materializedNeighbors.set(destIdx, GmGraphWithDeltaUtils.setHighestBit(nbr));
              break;
          }
        });
    return materializedNeighbors;
  }

  protected DeltaGraphDoubleProperty createProperty(long materializedSize, GmProperty sourceProp,
                                              Object[] addedProps, GraphPropertyConfig edgeConfig) {
    String propName = edgeConfig.getName();
    Object defaultValue = edgeConfig.getParsedDefaultValue();
    switch (sourceProp.getType()) {
      case INTEGER:
        throw new NotImplementedException("not implemented.");
      case LONG:
        throw new NotImplementedException("not implemented.");
      case FLOAT:
        throw new NotImplementedException("not implemented.");
      case DOUBLE:
        // The parsed default value is unboxed to double. A null or non-Double default fails here.
        return createProperty(materializedSize, (DoubleProperty) sourceProp, addedProps, propName, (double) defaultValue);
      case BOOLEAN:
        throw new NotImplementedException("not implemented.");
      case VERTEX:
        throw new NotImplementedException("not implemented.");
      case EDGE:
        throw new NotImplementedException("not implemented.");
      case STRING:
        throw new NotImplementedException("not implemented.");
      case DATE:
        throw new NotImplementedException("not implemented.");
      case RO_STRING_SET:
        throw new NotImplementedException("not implemented.");
      case LONG_SET:
        throw new NotImplementedException("not implemented.");
      case SPARSE:
        throw new NotImplementedException("not implemented.");
      default:
        throw new IllegalArgumentException(sourceProp.getType().toString());
    }
  }


  protected DeltaGraphDoubleProperty createProperty(long materializedSize, DoubleProperty sourceProp,
                                              Object[] addedProps, String propName, double defaultValue) {
    // No source property, nothing to materialize
    if (sourceProp == null) {
      return null;
    }

    // The property is laid out in the same slot order as the forward materialized neighbors, one
    // value per slot.
    DoubleArray materializedProp = dataStructureFactory.allocateDoubleArray(materializedSize);
    createDenseBegin(null, source.getNodeIdx(), addedDest, removedDest,
        (nbr, idx, edgeSource, destIdx) -> {
          double propValue;
          switch (edgeSource) {
            case SOURCE:
              propValue = sourceProp.get(idx);
              break;
            case ADDED:
              // idx is the edge's position in the sorted added arrays. This is why the properties
              // were sorted together with the edges.
              Map<String, Object> propChanges = (Map<String, Object>) addedProps[(int) idx];
              // An added edge without a property map, or without an entry for this property, gets
              // the configured default value.
              if (propChanges == null || propChanges.get(propName) == null) {
                propValue = defaultValue;
              } else {
                propValue = (double) propChanges.get(propName);
              }
              break;
            default:
              // the value should never be read since the edge is removed
              propValue = -1d;
              break;
          }
          materializedProp.set(destIdx, propValue);
        });

    return new DeltaGraphDoubleProperty(sourceProp.array, materializedProp, materializedSize);
  }


  protected IntArray createDenseBeginReverse(LongArray denseBegin, long numEdges) {
    IntArray materializedNbrsRev = dataStructureFactory.allocateIntArray(numEdges);
    // One entry per reverse slot, mapping it back to a forward edge index. Slots of removed edges
    // are not written.
    materializedRev2Idx = dataStructureFactory.allocateLongArray(numEdges);

    createDenseBegin(denseBegin, source.getRNodeIdx(), addedSrc, removedSrc,
        (nbr, idx, edgeSource, destIdx) -> {
          switch (edgeSource) {
            case SOURCE:
              materializedNbrsRev.set(destIdx, nbr);

              // Converts the source graph's reverse edge index into its forward edge index, so
              // reverse neighbors can reach forward-indexed edge data.
              long sourceEdgeIdx = source.e_rev2idx(idx);
              materializedRev2Idx.set(destIdx, sourceEdgeIdx);
              break;
            case ADDED:
              materializedNbrsRev.set(destIdx, nbr);

              long materializedEdgeIdx = added2MaterializedIdxMapping.get(idx);
              // The highest bit marks the value as an index into the materialized forward array,
              // not into the source graph's edges.
              materializedRev2Idx.set(destIdx, GmGraphWithDeltaUtils.setHighestBit(materializedEdgeIdx));
              break;
            case REMOVED:
              materializedNbrsRev.set(destIdx, GmGraphWithDeltaUtils.setHighestBit(nbr));
              break;
          }
        });

    return materializedNbrsRev;
  }

  @Override
  protected OffsetHolder getOffsetHolder(int denseId) {
    return offsetHolders[denseId];
  }

  private void createOffsetHolderForVertex(int denseId, LongArray begin, IntArray addedSrc, IntArray removedSrc) {
    // Offsets are computed in merged-id space, because the added and removed arrays hold merged
    // ids.
    int mergedId = denseToSparseMapper.keyToId(denseId);

    long sourceFrom = 0;
    long sourceTo = 0;
    // Merged ids at or above numSourceVertices belong to added vertices. They have no edges in the
    // base graph, so their source range stays empty, [0,0).
    if (mergedId < numSourceVertices) {
      sourceFrom = begin.get(mergedId);
      sourceTo = begin.get(mergedId + 1);
    }

    // The runs of this vertex in the sorted arrays are found by binary search: once holes are
    // filled, merged ids are not visited in ascending order, and removed vertices not at all.
    long addedFrom = BinarySearch.lowerBound(addedSrc, 0, numAddedEdges, mergedId);
    long addedTo = BinarySearch.upperBound(addedSrc, 0, numAddedEdges, mergedId);
    long removedFrom = BinarySearch.lowerBound(removedSrc, 0, numRemovedEdges, mergedId);
    long removedTo = BinarySearch.upperBound(removedSrc, 0, numRemovedEdges, mergedId);

    // Holders are created in the forward pass and overwritten in the reverse pass. omega is only
    // applied when a holder is first created.
    if (offsetHolders[denseId] == null) {
      offsetHolders[denseId] = new OffsetHolder(sourceFrom, sourceTo, addedFrom, addedTo, removedFrom, removedTo, omega);
    } else {
      OffsetHolder offsetHolder = offsetHolders[denseId];
      offsetHolder.sourceFrom = sourceFrom;
      offsetHolder.sourceTo = sourceTo;
      offsetHolder.addedFrom = addedFrom;
      offsetHolder.addedTo = addedTo;
      offsetHolder.removedFrom = removedFrom;
      offsetHolder.removedTo = removedTo;
    }
  }

  /**
   * Process vertex changes as well as edge changes to get all required information
   */
  private void preprocessChangeset() {
    processVertexChanges();
    createAddedNodeKeys();

    // The mapping covers every source id and every added id. Removed vertices are dropped from the
    // dense numbering.
    this.denseToSparseMapper = createMergedMapping(
        addedVertices, removedVertices,
        numSourceVertices + numAddedVertices,
        true
    );

    // Edges are counted first so that writeEdgeArrays can allocate arrays of exactly the right
    // size. Both methods must accept the same change types.
    countEdgeChanges();
    writeEdgeArrays();
    // sort the arrays lexicographically by src and dest
    sortParallelArraysWithProperties(numAddedEdges, addedSrc, addedDest, addedProperties);
    sortParallelArrays(numRemovedEdges, removedSrc, removedDest);
  }

  /**
   * Writes the processed information of all edge changes into arrays
   */
  private void writeEdgeArrays() {
    int addedIdx = 0;
    addedSrc = dataStructureFactory.allocateIntArray(numAddedEdges);
    addedDest = dataStructureFactory.allocateIntArray(numAddedEdges);

    added2MaterializedIdxMapping = dataStructureFactory.allocateLongArray(numAddedEdges);
    addedProperties = new Object[numAddedEdges];

    int removedIdx = 0;
    removedSrc = dataStructureFactory.allocateIntArray(numRemovedEdges);
    removedDest = dataStructureFactory.allocateIntArray(numRemovedEdges);
    for (EdgeChangeSetAction eAction : changes.getEdgeChanges()) {
      switch (eAction.getChangeType()) {
        case ADD:
          // Both endpoints are converted to merged ids. An added vertex used here must already be
          // registered by createAddedNodeKeys.
          addedSrc.set(addedIdx, getMergedIdForKey(eAction.getSourceKey()));
          addedDest.set(addedIdx, getMergedIdForKey(eAction.getDestKey()));
          addedProperties[addedIdx] = eAction.getPropertyUpdates();
          addedIdx++;
          if (getNumEnds(eAction) == 2) {
            addedSrc.set(addedIdx, addedDest.get(addedIdx - 1));
            addedDest.set(addedIdx, addedSrc.get(addedIdx - 1));
            addedProperties[addedIdx] = eAction.getPropertyUpdates();
            addedIdx++;
          }
          break;
        case REMOVE:
          removedSrc.set(removedIdx, getMergedIdForKey(eAction.getSourceKey()));
          removedDest.set(removedIdx, getMergedIdForKey(eAction.getDestKey()));
          removedIdx++;
          if (getNumEnds(eAction) == 2) {
            removedSrc.set(removedIdx, removedDest.get(removedIdx - 1));
            removedDest.set(removedIdx, removedSrc.get(removedIdx - 1));
            removedIdx++;
          }
          break;
        case MODIFY:
          throw new NotImplementedException("edge changes can only mean property updates. Dont support that yet");
      }
    }
  }

  /**
   * An undirected view lists a changed edge under both of its ends, as the source's edges are; a
   * self edge is listed once.
   */
  private int getNumEnds(EdgeChangeSetAction eAction) {
    return undirected && !Objects.equals(eAction.getSourceKey(), eAction.getDestKey()) ? 2 : 1;
  }

  private void countEdgeChanges() {
    for (EdgeChangeSetAction eAction : changes.getEdgeChanges()) {
      switch (eAction.getChangeType()) {
        case ADD:
          numAddedEdges += getNumEnds(eAction);
          break;
        case REMOVE:
          numRemovedEdges += getNumEnds(eAction);
          break;
        case MODIFY:
          throw new NotImplementedException("edge changes can only mean property updates. Dont support that yet");
      }
    }
  }

  private void createAddedNodeKeys() {
    this.addedVertexKeyMapping =
        VertexKeyMapping.createVertexKeyMapping(
            dataStructureFactory,
            numAddedVertices,
           sourceVertexKeyMapping.getType()
        );

    for (VertexChangeSetAction vAction : changes.getVertexChanges()) {
      if (vAction.getChangeType() == ChangeType.ADD) {
        // each added key gets the next free id
        addedVertexKeyMapping.addMapping(vAction.getVertexKey(), addedVertexKeyMapping.getKeyCountInt());
      }
    }
  }

  /**
   * Processes the vertex changes and puts it into arrays.
   */
  private void processVertexChanges() {
    for (VertexChangeSetAction vAction : changes.getVertexChanges()) {
      // TODO: vertex keyMapping map has to be updates here too
      //  the index idx is the index in the corresponding graph.
      //  when adding a node, this node is always placed at the end of the vertexKeyMapping
      //  when removing a node, this node belongs to the source graph.
      switch (vAction.getChangeType()) {
        case ADD:
          numAddedVertices++;
          addedVertices.add(vAction.getVertexKey());
          break;
        case REMOVE:
          numRemovedVertices++;
          removedVertices.add(vAction.getVertexKey());
          break;
        case MODIFY:
          throw new NotImplementedException("vertex changes can only mean property updates. Dont support that yet");
      }
    }

    // Number of vertices in the resulting graph. Every per-vertex array is sized by this number.
    numTargetVertices = numSourceVertices + numAddedVertices - numRemovedVertices;
  }

  /**
   * Arranges two arrays in such a way, that the arrays are sorted in a lexicographical order.
   *
   * @param numEdges The number of edges the arrays hold
   * @param src The source nodes
   * @param dest The destination nodes
   */
  private void sortParallelArrays(long numEdges, IntArray src, IntArray dest) {
    IntComparator comp = new IntComparator() {

      public int compare(int a, int b) {
        int result = Integer.compare(src.get(a), src.get(b));

        if (0 == result) {
          result = Integer.compare(dest.get(a), dest.get(b));
        }

        return result;
      }

      @Override
      public int compare(Integer o1, Integer o2) {
        // this method is not used, but it is required by the Comparator<Integer> interface.
        return 0;
      }
    };

    // The comparator reads the arrays at their current positions. The swapper must therefore keep
    // src and dest in step for the sort to be consistent.
    Arrays.parallelQuickSort(0, (int) numEdges, comp, (a, b) -> {
      //Swapper
      int tmp = src.get(a);
      src.set(a, src.get(b));
      src.set(b, tmp);

      tmp = dest.get(a);
      dest.set(a, dest.get(b));
      dest.set(b, tmp);
    });
  }

  private void sortParallelArraysWithProperties(long numEdges, IntArray src, IntArray dest, Object[] properties) {
    IntComparator comp = new IntComparator() {

      public int compare(int a, int b) {
        int result = Integer.compare(src.get(a), src.get(b));

        if (0 == result) {
          result = Integer.compare(dest.get(a), dest.get(b));
        }

        return result;
      }

      @Override
      public int compare(Integer o1, Integer o2) {
        // this method is not used, but it is required by the Comparator<Integer> interface.
        return 0;
      }
    };

    Arrays.parallelQuickSort(0, (int) numEdges, comp, (a, b) -> {
      //Swapper
      int tmp = src.get(a);
      src.set(a, src.get(b));
      src.set(b, tmp);

      tmp = dest.get(a);
      dest.set(a, dest.get(b));
      dest.set(b, tmp);

      Object tmp2 = properties[a];
      properties[a] = properties[b];
      properties[b] = tmp2;
    });
  }

  private void sortParallelArraysWithIdxMapping(long numEdges, IntArray src, IntArray dest, LongArray idxMapping) {
    IntComparator comp = new IntComparator() {

      public int compare(int a, int b) {
        int result = Integer.compare(src.get(a), src.get(b));

        if (0 == result) {
          result = Integer.compare(dest.get(a), dest.get(b));
        }

        return result;
      }

      @Override
      public int compare(Integer o1, Integer o2) {
        // this method is not used, but it is required by the Comparator<Integer> interface.
        return 0;
      }
    };

    Arrays.parallelQuickSort(0, (int) numEdges, comp, (a, b) -> {
      //Swapper
      int tmp = src.get(a);
      src.set(a, src.get(b));
      src.set(b, tmp);

      tmp = dest.get(a);
      dest.set(a, dest.get(b));
      dest.set(b, tmp);

      long tmp2 = idxMapping.get(a);
      idxMapping.set(a, idxMapping.get(b));
      idxMapping.set(b, tmp2);
    });
  }

  /**
   * Returns the internal Id of a vertex key.  Searches first in the
   * {@link #sourceVertexKeyMapping} if the key is present.  Then searches
   * in {@link #addedVertexKeyMapping}
   *
   * @param key The vertex key of the vertex
   * @return The Id inside the merged graph
   */
  private int getMergedIdForKey(Object key) {
    // Keys missing from the source mapping are looked up among the added vertices and shifted past
    // all source ids. For example, with 100 source vertices, added key id 2 becomes merged id 102.
    int id = sourceVertexKeyMapping.keyToIntId(key);
    if (id == -1) {
      id = addedVertexKeyMapping.keyToIntId(key) + numSourceVertices;
    }
    assert id != -1;
    return id;
  }

  @Override
  public long getSizeInBytes() {
    long size = 0L;
    // vertex count mapping
    size += this.addedVertexKeyMapping.getSizeInBytes();
    // offset holders
    size += offsetHolders.length * OffsetHolder.getSizeInBytes();
    // added src and destination arrays - we expect them to be dense
    size += (numAddedEdges + 1) * UnsafeUtils.SIZE_OF_Long;
    // removed src and destination arrays - we expect them to be dense
    size += (numRemovedEdges + 1) * UnsafeUtils.SIZE_OF_Long;
    // number of active edges
    size += UnsafeUtils.SIZE_OF_Long;
    // number of resulting vertices
    size += UnsafeUtils.SIZE_OF_Int;
    // sets of added and removed vertices
    size += (addedVertices.size() * UnsafeUtils.SIZE_OF_Long);
    size += (removedVertices.size() * UnsafeUtils.SIZE_OF_Long);
    // Mapping for edge indices
    size += (added2MaterializedIdxMapping.length() * UnsafeUtils.SIZE_OF_Long);
    // forward + backward materialized neighborhood array
    size += (numMaterializedNbrs.length * Byte.SIZE );
    // property of added edges
    size += (addedProperties.length * Byte.SIZE);
    return size;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(addedSrc, addedDest, removedSrc, removedDest, added2MaterializedIdxMapping);
  }
}
