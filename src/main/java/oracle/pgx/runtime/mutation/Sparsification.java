/*
 * Builds a sparser subgraph of a directed graph that keeps, for each vertex, at most keepCount of
 * its edges ranked highest by simRank. The edges are semi-sorted by simRank into per-vertex rank
 * positions, and a reverse index maps each rank back to its edge. A greedy pass then marks the
 * edges to keep, skipping an edge whose reverse counterpart was already taken. The marks are
 * exposed as a boolean property through a filter context, and the subgraph is built by evaluating
 * the filter "EDGE.keep" against it.
 */
package oracle.pgx.runtime.mutation;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.sorting.PropertySemiSort;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public class Sparsification {

  private final DataStructureFactory dataStructureFactory;

  private final GmGraph g;

  /**
   * Per-vertex budget: how many of the vertex's top-ranked edges are examined in
   * createKeepEdgeArray.
   */
  private final IntArray keepCount;
  private final GmDoubleProperty simRank;
  private final boolean useNodeKey;
  private PropertyMap vertexProps;
  private PropertyMap edgeProps;
  private GmSetProperty<String> vertexLabels;
  private GmStringProperty edgeLabels;

  private Sparsification(DataStructureFactory dataStructureFactory, GmGraph g,
      GmIntegerProperty keepCount, GmDoubleProperty simRank, boolean useNodeKey,
      PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels) {
    if (!g.isDirected()) {
      // Only directed graphs are accepted, so every later step assumes directed adjacency.
      throw new UnsupportedOperationException("sparsification of undirected graphs not supported.");
    }
    assert keepCount instanceof IntegerProperty;
    this.dataStructureFactory = dataStructureFactory;
    this.g = g;
    // Reads the backing array directly, which requires the IntegerProperty implementation checked
    // by the assertion above.
    this.keepCount = ((IntegerProperty) keepCount).array;
    this.simRank = simRank;
    this.useNodeKey = useNodeKey;
    this.vertexProps = vertexProps;
    this.edgeProps = edgeProps;
    this.vertexLabels = vertexLabels;
    this.edgeLabels = edgeLabels;
  }

  public static MutationResult createSparsifiedSubgraph(DataStructureFactory dataStructureFactory,
      GmGraph g, GmIntegerProperty keepCount, GmDoubleProperty simRank, boolean useNodeKey,
      PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabels) {
    Sparsification sparsifier = new Sparsification(dataStructureFactory, g, keepCount, simRank,
        useNodeKey, vertexProps, edgeProps, vertexLabels, edgeLabels);
    return sparsifier.sparsify();
  }

  private MutationResult sparsify() {
    // The filter's property name is resolved by SparsificationContext, which answers every lookup
    // with the keep-edge property.
    EdgeFilter edgeFilter = new EdgeFilter("EDGE.keep");
    // The context owns the keep-edge array and is closed once the subgraph has been built.
    try (SparsificationContext prepareContext = createContext()) {
      return Subgraph.createSubgraphFromFilter(dataStructureFactory, g, edgeFilter, prepareContext,
          vertexProps, edgeProps,
          vertexLabels, edgeLabels);
    }
  }

  private SparsificationContext createContext() {
    // Temporary property that receives, for each edge, its rank position within its source
    // vertex's edge range; it is closed after the reverse index is built.
    try (IntegerProperty index = new IntegerProperty(g.numEdges())) {
      semiSortRank(index);
      try (LongArray revIndex = createRevIndex(index.array)) {
        BooleanArray keepEdge = createKeepEdgeArray(revIndex);
        return new SparsificationContext(keepEdge, g.isDirected());
      }
    }
  }

  private void semiSortRank(IntegerProperty index) {
    PropertySemiSort.semiSortPropertyIntoIndex(dataStructureFactory, g, simRank, index, useNodeKey);
  }

  /**
   * Inverts the per-vertex ranks: revIndex at begin(n) + r holds the edge of vertex n with rank r.
   * For example, if vertex n starts at 10 and edge 12 has rank 0, then revIndex[10] = 12.
   */
  private LongArray createRevIndex(IntArray index) {
    LongArray revIndex = dataStructureFactory.allocateLongArray(g.numEdges());
    for (int n = 0; n < g.numNodes(); n++) {
      long offset = g.begin(n);
      for (long edge = g.begin(n); edge < g.begin(n + 1); edge++) {
        revIndex.set(index.get(edge) + offset, edge);
      }
    }
    return revIndex;
  }

  /**
   * For each vertex, walks its ranked edges from the end of its range backwards, keeping an edge
   * unless it is already blocked. Keeping edge n to dst blocks every edge from dst back to n, so
   * only one direction of such a pair is kept.
   */
  private BooleanArray createKeepEdgeArray(LongArray index) {
    BooleanArray keepEdge = dataStructureFactory.allocateBooleanArray(g.numEdges());
    try (BooleanArray doNotUse = dataStructureFactory.allocateBooleanArray(g.numEdges())) {
      // Counter per vertex of the ranked edges examined.
      int[] count = new int[g.numNodes()];

      for (int n = 0; n < g.numNodes(); n++) {
        int k = keepCount.get(n);
        assert (g.begin(n + 1) - g.begin(n) < Integer.MAX_VALUE);
        final int degree = (int) (g.begin(n + 1) - g.begin(n));
        // k is decremented for every examined edge, kept or blocked, so a blocked edge still uses
        // up the budget. With keepCount 2 and degree 3, the slots begin + 2 and begin + 1 are
        // examined; with keepCount 0 or less, none are.
        for (int i = 0; k > 0 && i < degree; i++) {
          long edge = index.get(g.begin(n + 1) - 1 - i);
          int dst = g.nodeIdx(edge);
          k--;
          count[n]++;
          // Blocked edges are those marked by an earlier keep, either the edge itself or the
          // reverse of a kept edge.
          if (!doNotUse.get(edge)) {
            keepEdge.set(edge, true);
            doNotUse.set(edge, true);
            // Scans all of dst's out-edges, because more than one edge from dst back to n may
            // exist.
            for (long dEdge = g.begin(dst); dEdge < g.begin(dst + 1); dEdge++) {
              if (g.nodeIdx(dEdge) == n) {
                doNotUse.set(dEdge, true);
              }
            }
          }
        }
      }
    }
    return keepEdge;
  }

  /**
   * Minimal filter context that reports every property as a dense boolean backed by the keep-edge
   * marks, whatever name or entity type is requested.
   */
  private static final class SparsificationContext extends PrepareContext
      implements AutoCloseable {

    private final BooleanProperty keepEdge;
    private final boolean directed;

    private SparsificationContext(BooleanArray keepEdge, boolean directed) {
      super(UdfManager.NO_UDF_SUPPORT_MANAGER);
      this.keepEdge = new BooleanProperty(keepEdge);
      this.directed = directed;
    }

    @Override
    public PropertyType getTypeInfo(String propertyName, EntityType type) {
      return PropertyType.BOOLEAN;
    }

    @Override
    public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
      return keepEdge;
    }

    @Override
    public boolean isDenseProperty(String propertyName, EntityType entityType) {
      return true;
    }

    @Override
    public void close() {
      keepEdge.close();
    }

    @Override
    public VertexKeyMapping getVertexKeyMapping() {
      // Vertex keys are not available in this context, so any request for the key mapping throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGraphDirected() {
      return directed;
    }
  }
}
