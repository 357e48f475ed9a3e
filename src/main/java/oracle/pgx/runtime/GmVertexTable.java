package oracle.pgx.runtime;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;

import javax.annotation.Nullable;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.util.PgxRandom;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Vertex table.
 *
 */
public class GmVertexTable implements VertexTable {

  protected final DataStructureFactory dataStructureFactory;
  /**
   * When false, close() releases nothing: the key mapping and degree caches belong to the table
   * this one was shallow-copied from.
   */
  private final boolean isResourceOwner;
  // number of nodes
  private int numVertices;
  // can be used for random number generation
  private final SplittableRandom random = new SplittableRandom();
  // mapping between vertex keys and internal vertex IDs
  private VertexKeyMapping vertexKeyMapping;

  private final KeyConverter vertexKeyConverter;

  // edge tables in which this vertex table appears as source or destination
  private final Set<GmEdgeTable> edgeTablesWhereSource = new HashSet<>();
  private final Set<GmEdgeTable> edgeTablesWhereDestination = new HashSet<>();

  /**
   * A null cache means not built. inDegree/outDegree then sum over the edge tables on every call.
   * The caches count toward getKeyMappingSizeInBytes and are closed by close() only when this
   * table owns its resources.
   */
  private LongArray inDegreeCache;
  private LongArray outDegreeCache;


  public GmVertexTable(DataStructureFactory dataStructureFactory) {
    this(dataStructureFactory, true);
  }

  public GmVertexTable(DataStructureFactory dataStructureFactory, boolean isResourceOwner) {
    vertexKeyConverter = new VertexTableKeyConverter(this);
    this.dataStructureFactory = dataStructureFactory;
    this.isResourceOwner = isResourceOwner;
    // Starts unbound with zero vertices. Callers set the real count and mapping later through
    // overrideNumVertices and overrideVertexKeyMapping.
    vertexKeyMapping = IdentityVertexKeyMapping.UNBOUND_MAPPING;
    numVertices = 0;
  }

  /**
   * Deep copy constructor.
   */
  protected GmVertexTable(DataStructureFactory dataStructureFactory,
      GmVertexTable source, boolean copyNodeKey) {
    this(dataStructureFactory, source, copyNodeKey, true);
  }

  /**
   *
   * Copy constructor. Determines whether the data should be
   * cloned (deep copy) or not (shallow copy). Depending on this, this instance will be responsible
   * for memory management (or not).
   *
   * @param dataStructureFactory Arrays and maps will be copied using this factory.
   * @param source Source table to copy from.
   * @param copyNodeKey If key and ID are mapped differently, the mapping will be copied.
   * @param deepCopy Baseline decision, whether it's a shallow or deep copy.
   */
  protected GmVertexTable(DataStructureFactory dataStructureFactory,
      GmVertexTable source, boolean copyNodeKey, boolean deepCopy) {
    vertexKeyConverter = new VertexTableKeyConverter(this);
    this.dataStructureFactory = dataStructureFactory;

    // isFrozen() always returns true in this class, so this check can only reject subclasses that
    // override it.
    if (!source.isFrozen()) {
      throw new IllegalArgumentException("can only copy frozen node tables");
    }

    numVertices = source.numVertices;

    // Neither branch copies the degree caches. A copy starts with null caches and computes degrees
    // from its edge tables until the caches are generated again.
    if (deepCopy) {
      isResourceOwner = true;
      // An identity source mapping, or copyNodeKey == false, gives a fresh identity mapping over
      // the source instead of copying key data.
      if (source.isIdentityVertexKeyMapping() || !copyNodeKey) {
        vertexKeyMapping = new IdentityVertexKeyMapping(source);
      } else {
        assert source.vertexKeyMapping != null;
        vertexKeyMapping = VertexKeyMapping
            .createVertexKeyMapping(dataStructureFactory, source.vertexKeyMapping);
      }
    } else {
      // shallow copy => disable and delegate resource management to source table
      isResourceOwner = false;
      vertexKeyMapping = source.vertexKeyMapping;
    }
  }

  /**
   * Create a deep copy of this vertex table using the same data structure factory.
   *
   * @return deep copy
   */
  public GmVertexTable copy() {
    return copy(getArrayFactory());
  }

  /**
   * Create a deep copy of this vertex table using the given data structure factory.
   *
   * @param dataStructureFactory the factory for the new vertex table
   * @return deep copy
   */
  public GmVertexTable copy(DataStructureFactory dataStructureFactory) {
    return copy(dataStructureFactory, true);
  }

  /**
   * Create a deep copy of this vertex table using the given data structure factory.
   *
   * @param dataStructureFactory the factory for the new vertex table
   * @param copyKeyMapping should the node key mapping be copied
   * @return deep copy
   */
  public GmVertexTable copy(DataStructureFactory dataStructureFactory, boolean copyKeyMapping) {
    return new GmVertexTable(dataStructureFactory, this, copyKeyMapping, true);
  }

  /**
   * Create a shallow copy of this vertex table using the same data structure factory.
   *
   * @return shallow copy
   */
  public GmVertexTable shallowCopy() {
    return shallowCopy(getArrayFactory());
  }

  /**
   * Create a shallow copy of this vertex table using the given data structure factory.
   *
   * @param dataStructureFactory the factory for the new vertex table
   * @return shallow copy
   */
  public GmVertexTable shallowCopy(DataStructureFactory dataStructureFactory) {
    return shallowCopy(dataStructureFactory, true);
  }

  /**
   * Create a shallow copy of this vertex table using the given data structure factory.
   *
   * @param dataStructureFactory the factory for the new vertex table
   * @param copyKeyMapping should the node key mapping be copied
   * @return shallow copy
   */
  public GmVertexTable shallowCopy(DataStructureFactory dataStructureFactory,
      boolean copyKeyMapping) {
    return new GmVertexTable(dataStructureFactory, this, copyKeyMapping, false);
  }

  /**
   * Registers an edge table in which this vertex table appears as source.
   *
   * @param edgeTable
   *          directed edge-table from a direction indexing (forward/reverse)
   */
  public void addEdgeTableWhereSource(GmEdgeTable edgeTable) {
    edgeTablesWhereSource.add(edgeTable);
  }

  public void addEdgeTableWhereDestination(GmEdgeTable edgeTable) {
    edgeTablesWhereDestination.add(edgeTable);
  }

  @Override
  public Set<GmEdgeTable> getEdgeTablesWhereSourceForDirection(Direction direction) {
    // Only OUTGOING selects the forward source set. Any other direction swaps to the destination
    // set, which serves as the reverse view.
    return getEdgeTablesWhereSourceForDirection(direction == Direction.OUTGOING);
  }

  /**
   * Returns an iterable of all edge tables where this vertex table appears as source vertex table.
   * Depending on the direction parameter, these edge tables either originate from the forward, or
   * reverse adjacency list of the graph.
   */
  public Set<GmEdgeTable> getEdgeTablesWhereSourceForDirection(boolean direction) {
    return direction ? this.getEdgeTablesWhereSource() : this.getEdgeTablesWhereDestination();
  }

  /**
   * Returns an iterable of all forward edge tables where this vertex table appears as source vertex
   * table.
   */
  @Override
  public Set<GmEdgeTable> getEdgeTablesWhereSource() {
    // Returns the live set, so changes made by a caller change this table's registrations.
    return edgeTablesWhereSource;
  }

  @Override
  public Set<GmEdgeTable> getEdgeTablesWhereDestinationForDirection(Direction direction) {
    return getEdgeTablesWhereDestinationForDirection(direction == Direction.OUTGOING);
  }

  /**
   * Returns an iterable of all edge tables where this vertex table appears as destination vertex
   * table. Depending on the direction parameter, these edge tables either originate from the forward
   * or reverse adjacency list of the graph.
   */
  public Set<GmEdgeTable> getEdgeTablesWhereDestinationForDirection(boolean direction) {
    return direction ? this.getEdgeTablesWhereDestination() : this.getEdgeTablesWhereSource();
  }

  /**
   * Returns an iterable of all forward edge tables where this vertex table appears as destination
   * vertex table.
   */
  @Override
  public Set<GmEdgeTable> getEdgeTablesWhereDestination() {
    return edgeTablesWhereDestination;
  }

  public DataStructureFactory getArrayFactory() {
    return dataStructureFactory;
  }

  /**
   * Boolean information on the vertex key mapping. Currently, a binary information of whether the
   * vertex key is identical to the vertex ID mapping.
   *
   * @return is the node mapping the identity mapping
   */
  public boolean isIdentityVertexKeyMapping() {
    return vertexKeyMapping.isIdentityKeyMapping();
  }

  public boolean isFrozen() {
    return true;
  }

  /**
   * Does not resize the key mapping or degree caches. validate() reports a count that no longer
   * matches the mapping.
   */
  public void overrideNumVertices(int newNumNodes) {
    numVertices = newNumNodes;
  }

  @Override
  public long numElements() {
    return numVertices();
  }

  @Override
  public int numVertices() {
    return numVertices;
  }

  @Override
  public IdType getEntityKeyType() {
    return getVertexKeyType();
  }

  public IdType getVertexKeyType() {
    return vertexKeyMapping.getType();
  }

  @Override
  public long keyToId(Object key) {
    return vertexKeyToId(key);
  }

  @Override
  public int vertexKeyToId(Object key) {
    return vertexKeyMapping.keyToIntId(key);
  }

  public int vertexKeyToId(long key) {
    // Throws ClassCastException unless the current mapping is a LongVertexKeyMapping. The same
    // holds for the int and idTo*Key variants with their mapping types.
    return ((LongVertexKeyMapping) vertexKeyMapping).keyToId(key);
  }

  public int vertexKeyToId(int key) {
    return ((IntVertexKeyMapping) vertexKeyMapping).keyToId(key);
  }

  @Override
  public Object idToKey(long id) {
    // The (int) cast keeps only the low 32 bits, so ids must fit in int range.
    return vertexIdToKey((int) id);
  }

  @Override
  public Object vertexIdToKey(int id) {
    return vertexKeyMapping.idToKey(id);
  }

  public long vertexIdToLongKey(int id) {
    return ((LongVertexKeyMapping) vertexKeyMapping).idToLongKey(id);
  }

  public int vertexIdToIntKey(int id) {
    return ((IntVertexKeyMapping) vertexKeyMapping).idToIntKey(id);
  }

  public void overrideVertexKeyMapping(VertexKeyMapping vertexKeyMapping) {
    assert vertexKeyMapping != null;
    this.vertexKeyMapping = vertexKeyMapping;
  }

  public void overrideVertexKeyMapping(VertexKeyMappingBuilder builder) {
    overrideVertexKeyMapping(VertexKeyMapping.createVertexKeyMapping(builder, dataStructureFactory));
  }

  public void dropVertexKeyMapping() {
    // An identity mapping holds no key data, so there is nothing to release.
    if (isIdentityVertexKeyMapping()) {
      return; // no-op
    }
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(vertexKeyMapping);
    }
    // After this, keys equal ids for every vertex of this table.
    overrideVertexKeyMapping(new IdentityVertexKeyMapping(this));
  }

  protected long randLong(long max) {
    // SplittableRandom.nextLong throws IllegalArgumentException when max is not positive.
    return random.nextLong(max);
  }

  protected int randInt(int max, @Nullable PgxRandom rand) {
    // Without a PgxRandom this uses the table's own generator. The result lies in [0, max).
    return rand == null ? random.nextInt(max) : rand.rand(max);
  }

  public int randomVertex() {
    return randomVertex(null);
  }

  public int randomVertex(@Nullable PgxRandom rand) {
    // Checked first because nextInt(0) would throw with a less helpful message.
    if (numVertices() == 0) {
      throw new IllegalStateException("can't pick randomVertex() of empty graph");
    }
    return randInt(numVertices(), rand);
  }

  @Override
  public long getSizeInBytes() {
    return getTopologySizeInBytes() + getKeyMappingSizeInBytes();
  }

  public long getTopologySizeInBytes() {
    return 0;
  }

  public long getKeyMappingSizeInBytes() {
    // Degree caches are counted here, not under topology size, which this base class reports as 0.
    long bytes = vertexKeyMapping.getSizeInBytes();
    if (inDegreeCache != null) {
      bytes += inDegreeCache.getSizeInBytes();
    }
    if (outDegreeCache != null) {
      bytes += outDegreeCache.getSizeInBytes();
    }
    return bytes;
  }

  @Override
  public VertexKeyMapping getVertexKeyMapping() {
    return vertexKeyMapping;
  }

  // Implements a transformation pass.
  public void optimize() {
    // Type reduction may return a different array, so the fields must be reassigned.
    this.inDegreeCache =
        ArrayUtils.tryTypeStrengthReduction(dataStructureFactory, inDegreeCache);
    this.outDegreeCache =
        ArrayUtils.tryTypeStrengthReduction(dataStructureFactory, outDegreeCache);
  }


  /**
   * This method releases all memory resources of this table, namely the vertex key mapping and the
   * degree caches, if this table does not merely hold references to the memory resources.
   */
  @Override
  public void close() {
    // Shallow copies skip this, so the source table alone releases the shared mapping.
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(vertexKeyMapping, inDegreeCache, outDegreeCache);
    }
  }

  public String vertexToString(int vertex) {
    // -1 is the "no vertex" value and prints as NIL rather than being looked up in the mapping.
    if (vertex == -1) {
      return "NIL";
    }
    return Objects.toString(vertexIdToKey(vertex));
  }

  public void invalidateInDegreeCache() {
    // Closing and nulling makes the degree queries fall back to summing, and lets
    // generateInDegreeCache rebuild.
    if (this.inDegreeCache != null) {
      AutoCloseableHelper.closeAll(inDegreeCache);
      this.inDegreeCache = null;
    }
  }

  public void generateInDegreeCache() {
    // Already present means no work is done. Call invalidateInDegreeCache first to pick up edge
    // changes.
    if (this.inDegreeCache != null) {
      return;
    }

    // Zero init is required because each pass adds onto the existing value. For example, local
    // in-degrees of 3 and 4 in two edge tables give 7.
    LongArray degreeCache = dataStructureFactory.allocateLongArray(numVertices(), Initialize.ZERO_INIT);

    // Accumulate across all edge tables.
    for (GmEdgeTable et : getEdgeTablesWhereDestination()) {

      Parallel.foreach(new ThreadPool.ForEachInt(numVertices()) {
        @Override
        public void doSegment(int from, int to) {
          for (int n = from; n < to; ++n) {
            degreeCache.set(n, degreeCache.get(n) + et.localInDegree(n));
          }
        }
      });
    }

    // Assigned only after every edge table has been summed. If a pass throws, the field stays
    // null.
    this.inDegreeCache = degreeCache;
  }

  public LongArray getInDegreeCache() {
    return inDegreeCache;
  }

  public void setInDegreeCache(LongArray inDegreeCache) {
    this.inDegreeCache = inDegreeCache;
  }

  public void invalidateOutDegreeCache() {
    if (this.outDegreeCache != null) {
      AutoCloseableHelper.closeAll(outDegreeCache);
      this.outDegreeCache = null;
    }
  }

  public void generateOutDegreeCache() {
    if (this.outDegreeCache != null) {
      return;
    }

    // Zero init is required for the same reason as the in-degree cache: values are accumulated.
    LongArray degreeCache = dataStructureFactory.allocateLongArray(numVertices(), Initialize.ZERO_INIT);

    // Accumulate across all edge tables.
    for (GmEdgeTable et : getEdgeTablesWhereSource()) {

      Parallel.foreach(new ThreadPool.ForEachInt(numVertices()) {
        @Override
        public void doSegment(int from, int to) {
          for (int n = from; n < to; ++n) {
            degreeCache.set(n, degreeCache.get(n) + et.localOutDegree(n));
          }
        }
      });
    }

    this.outDegreeCache = degreeCache;
  }

  public LongArray getOutDegreeCache() {
    return outDegreeCache;
  }

  public void setOutDegreeCache(LongArray outDegreeCache) {
    this.outDegreeCache = outDegreeCache;
  }

  @Override
  public long outDegree(int node) {
    long degree = 0;
    // Checked only with assertions enabled, and only the upper bound.
    assert node < numVertices() : "Can't find index " + node + ": over numVertices " + numVertices();
    if (outDegreeCache != null) {
      // The cache wins over the edge tables and goes stale if edges change without
      // invalidateOutDegreeCache.
      return outDegreeCache.get(node);
    }

    for (GmEdgeTable et : edgeTablesWhereSource) {
      degree += et.localOutDegree(node);
    }

    return degree;
  }

  @Override
  public long inDegree(int node) {
    long degree = 0;
    assert node < numVertices() : "Can't find index " + node + ": over numVertices " + numVertices();
    if (inDegreeCache != null) {
      // Like outDegree, a present cache is returned without consulting the edge tables.
      return inDegreeCache.get(node);
    }

    for (GmEdgeTable et : edgeTablesWhereDestination) {
      degree += et.localInDegree(node);
    }

    return degree;
  }

  public KeyConverter getVertexKeyConverter() {
    return vertexKeyConverter;
  }

  public void validate() {
    // The vertex count must equal the number of keys in the mapping.
    Validations.assertEquals(numVertices(), getVertexKeyMapping().getKeyCountInt(), "vertexKeyMapping");
  }

  public void invalidateCaches() {
    invalidateInDegreeCache();
    invalidateOutDegreeCache();
  }
}
