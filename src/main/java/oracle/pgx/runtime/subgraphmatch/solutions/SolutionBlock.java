package oracle.pgx.runtime.subgraphmatch.solutions;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigBooleanSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigDoubleSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigFloatSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigObjectList;
import oracle.pgx.runtime.util.collections.lists.BigPathSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigObjectSegmentList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigPoint2DList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimeWithTimezoneList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimestampWithTimezoneList;

/**
 * A solution block containing solution data of potentially different data types.
 *
 * Note: If the storage is not record aware (i.e. inside sub-queries), the elements of a solution are consecutive
 * in memory. In that case the value at position {@code posInSolution} of the solution at position
 * {@code solutionPos} occupies the memory at position {@code solutionPos * solutionSize + posInSolution},
 * so the results mapping positions to solutions is a flat mapping. Paths, strings and string sets are always
 * stored with this flat mapping.
 *
 * The solution data of a specific data type should be accessed with the associated getter method:
 * - getNodeSolution
 * - getEdgeSolution
 * - getPathVertex / getPathEdge
 * - getLongSolution
 * - getDoubleSolution
 * - getIntSolution
 * - getStringSolution
 * - getBooleanSolution
 * - getFloatSolution
 * - getStringSetSolution
 * - getLocalDateSolution
 * - getTimeSolution
 * - getTimestampSolution
 * - getTimeWithTimezoneTimePartSolution / getTimeWithTimezoneOffsetPartSolution
 * - getTimestampWithTimezoneSolutionTimestampPart / getTimestampWithTimezoneSolutionOffsetPart
 * - ...
 *
 */
public final class SolutionBlock implements MemoryResource, Cloneable {

  /**
   * Whether or not the signature of this solution block is globalized
   */
  public final boolean isGlobalized;

  /**
   * For solution as path, mark if it's stored in reverse order.
   */
  private boolean pathStoredInReverseOrder;

  /**
   * Vertex tables of the signature of the solution block; position i holds the table of the i-th vertex
   * of a solution.
   */
  private List<GmVertexTable> vertexTables;

  /**
   * Table indices of the vertex tables of the signature, only set for non-globalized blocks.
   */
  private int[] vertexTableIds;

  /**
   * Edge tables of the signature of the solution block; position i holds the table of the i-th edge
   * of a solution.
   */
  private List<GmEdgeTable> edgeTables;

  /**
   * Table indices of the edge tables of the signature, only set for non-globalized blocks.
   */
  private int[] edgeTableIds;

  /**
   * Reference to a context providing object associated with the current execution method.
   */
  private final SubgraphMatchContext subgraphMatchContext;

  /**
   * List storing int values for every node of a candidate
   * specifying the corresponding VertexTable concrete ID for that node
   */
  private BigIntSegmentRecordList vertexTableSolutions = null;

  /**
   * List contains the node IDs of a solution. Positions between x (including) and y (excluding) contain the
   * node IDs of a solution where x = solutionIndex * numNodeSize and
   * y = x + numNodeSize with solutionIndex the solution position and
   * numNodeSize the number of nodes in the candidate pattern.
   */
  private BigIntSegmentRecordList nodeSolutions = null;

  /**
   * List contains the edge tables' ID of a solution. The structure is similar to the vertex table list.
   */
  private BigIntSegmentRecordList edgeTableSolutions = null;

  /**
   * List contains the edge IDs of a solution.
   * The structure is similar to the node list.
   */
  private BigLongSegmentRecordList edgeSolutions = null;

  /**
   * List contains the paths IDs of a solution.
   * The structure is similar to the node list.
   * The position pos in a solution is at position solutionIndex * numPathSize + pos.
   */
  private BigPathSegmentList pathSolutions = null;

  /**
   * List contains the long properties of a solution.
   */
  private BigLongSegmentRecordList longSolutions = null;

  /**
   * List contains the double properties of a solution.
   */
  private BigDoubleSegmentRecordList doubleSolutions = null;

  /**
   * List contains the int properties of a solution.
   */
  private BigIntSegmentRecordList intSolutions = null;

  /**
   * List contains the string properties of a solution.
   */
  private BigStringSegmentList stringSolutions = null;

  /**
   * List contains the boolean properties of a solution.
   */
  private BigBooleanSegmentRecordList booleanSolutions = null;

  /**
   * List contains the float properties of a solution.
   */
  private BigFloatSegmentRecordList floatSolutions = null;

  /**
   * List contains the Set&lt;String&gt; properties of a solution.
   */
  private BigObjectList<Set<String>> stringSetSolutions = null;

  /**
   * List contains the {@link java.time.LocalDate} properties of a solution.
   */
  private BigIntSegmentRecordList localDateSolutions = null;

  /**
   * List contains the {@link java.time.LocalTime} properties of a solution.
   */
  private BigIntSegmentRecordList timeSolutions;

  /**
   * List contains the {@link java.time.LocalDateTime} properties of a solution.
   */
  private BigLongSegmentRecordList timestampSolutions;

  /**
   * List contains the {@link java.time.OffsetTime} properties of a solution.
   */
  private TwoListBigTimeWithTimezoneList timeWithTimezoneSolutions;

  /**
   * List contains the {@link java.time.OffsetDateTime} properties of a solution.
   */
  private TwoListBigTimestampWithTimezoneList timestampWithTimezoneSolutions;

  /**
   * List contains the {@link oracle.pgql.lang.spatial.Point2D} properties of a solution.
   */
  private TwoListBigPoint2DList point2DSolutions;

  /**
   * This is public and is changed directly by resize, clean, clear and increaseSolutionCount.
   * Every getter asserts solutionPos < solutionCount.
   */
  public long solutionCount = 0L;

  /*
   * Solution size:
   */

  private int nodeSolutionSize = 0;
  private int edgeSolutionSize = 0;
  private int pathSolutionSize = 0;
  private int longSolutionSize = 0;
  private int doubleSolutionSize = 0;
  private int intSolutionSize = 0;
  private int stringSolutionSize = 0;
  private int booleanSolutionSize = 0;
  private int floatSolutionSize = 0;
  private int stringSetSolutionSize = 0;
  private int localDateSolutionSize = 0;
  private int timeSolutionSize = 0;
  private int timestampSolutionSize = 0;
  private int timeWithTimezoneSolutionSize = 0;
  private int timestampWithTimezoneSolutionSize = 0;
  private int point2DSolutionSize = 0;


  /**
   * Main constructor for {@link SolutionBlock}, which initializes the signature, and allocates arrays for
   * solutions of all data types.
   *
   * @param subgraphMatchContext
   *  Context associated with the current execution method.
   * @param globalized
   *  Whether or not the signature of this solution block is globalized.
   * @param vertexTables
   *  List of vertex tables of the signature.
   * @param edgeTables
   *  List of edge tables of the signature.
   * @param recordsPerSegment
   *  Number of records inside a segment
   * @param nodeSolutionSize
   *  Number of nodes in solution.
   * @param edgeSolutionSize
   *  Number of edges in solution.
   * @param pathSolutionSize
   *  Number of path variables in solution.
   * @param longSolutionSize
   *  Number of long properties or aggregates in solution
   * @param doubleSolutionSize
   *  Number of double properties or aggregates in solution
   * @param intSolutionSize
   *  Number of int properties in solution
   * @param stringSolutionSize
   *  Number of string properties in solution
   * @param booleanSolutionSize
   *  Number of boolean properties in solution
   * @param floatSolutionSize
   *  Number of float properties or aggregates in solution
   * @param stringSetSolutionSize
   *  Number of string set aggregates in solution
   * @param localDateSolutionSize
   *  Number of date properties in solution
   * @param timeSolutionSize
   *  Number of time properties in solution
   * @param timestampSolutionSize
   *  Number of timestamp properties in solution
   * @param timeWithTimezoneSolutionSize
   *  Number of time-with-timezone properties in solution
   * @param timestampWithTimezoneSolutionSize
   *  Number of timestamp-with-time-zone properties in solution
   * @param point2DSolutionSize
   *  Number of point2D properties in solution
   */
  public SolutionBlock(SubgraphMatchContext subgraphMatchContext, boolean globalized,
      List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables,
      long recordsPerSegment,
      int nodeSolutionSize,
      int edgeSolutionSize,
      int pathSolutionSize,
      int longSolutionSize,
      int doubleSolutionSize,
      int intSolutionSize,
      int stringSolutionSize,
      int booleanSolutionSize,
      int floatSolutionSize,
      int stringSetSolutionSize,
      int localDateSolutionSize,
      int timeSolutionSize,
      int timestampSolutionSize,
      int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize,
      int point2DSolutionSize) {
    // The signature must list exactly one vertex table per node slot and one edge table per edge
    // slot. Slot i of a solution is looked up in vertexTables.get(i) and edgeTables.get(i).
    // A count of 0, as passed by the signature-only constructor, leaves that count unchecked.
    assert nodeSolutionSize == 0 || vertexTables.size() == nodeSolutionSize;
    assert edgeSolutionSize == 0 || edgeTables.size() == edgeSolutionSize;

    this.subgraphMatchContext = subgraphMatchContext;
    this.isGlobalized = globalized;
    this.vertexTables = vertexTables;
    this.edgeTables = edgeTables;
    initialize(recordsPerSegment, nodeSolutionSize, edgeSolutionSize, pathSolutionSize, longSolutionSize,
        doubleSolutionSize, intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize,
        stringSetSolutionSize, localDateSolutionSize, timeSolutionSize, timestampSolutionSize,
        timeWithTimezoneSolutionSize, timestampWithTimezoneSolutionSize, point2DSolutionSize);
  }

  /**
   * Constructs object with the given signature and no solution values per solution.
   *
   * @param subgraphMatchContext
   *  Context associated with the current execution method.
   * @param globalized
   *  Whether or not the signature of this solution block is globalized.
   * @param vertexTables
   *  List of vertex tables of the signature.
   * @param edgeTables
   *  List of edge tables of the signature.
   * @param recordsPerSegment
   *  Number of records inside a segment
   */
  public SolutionBlock(SubgraphMatchContext subgraphMatchContext,
      boolean globalized,
      List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables,
      long recordsPerSegment) {
    // Every per-solution count is 0. Only the empty node and edge lists get created, and the
    // non-globalized table ids are still resolved from the signature.
    this(subgraphMatchContext, globalized, vertexTables, edgeTables,
        recordsPerSegment, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * Constructs object with the given signature and number of values per solution, using the default
   * number of records per segment.
   */
  public SolutionBlock(SubgraphMatchContext subgraphMatchContext,
      boolean globalized,
      List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables,
      int nodeSolutionSize,
      int edgeSolutionSize,
      int pathSolutionSize,
      int longSolutionSize,
      int doubleSolutionSize,
      int intSolutionSize,
      int stringSolutionSize,
      int booleanSolutionSize,
      int floatSolutionSize,
      int stringSetSolutionSize,
      int localDateSolutionSize,
      int timeSolutionSize,
      int timestampSolutionSize,
      int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize,
      int point2DSolutionSize) {
    // The default segment holds 128 * 1024 = 131072 records.
    this(subgraphMatchContext, globalized, vertexTables, edgeTables, 128 * 1024, nodeSolutionSize, edgeSolutionSize,
        pathSolutionSize, longSolutionSize, doubleSolutionSize, intSolutionSize, stringSolutionSize,
        booleanSolutionSize, floatSolutionSize, stringSetSolutionSize, localDateSolutionSize, timeSolutionSize,
        timestampSolutionSize, timeWithTimezoneSolutionSize, timestampWithTimezoneSolutionSize, point2DSolutionSize);
  }

  /**
   * Constructs object with the given signature from existing vertex and edge solution lists.
   * No property or path solutions are set.
   *
   * @param subgraphMatchContext
   *  Context associated with the current execution method.
   * @param globalized
   *  Whether or not the signature of this solution block is globalized
   * @param vertexTables
   *  List of vertex tables of the signature.
   * @param edgeTables
   *  List of edge tables of the signature.
   * @param solutionCount
   *  Number of solutions this block contains.
   * @param vertexTableIds
   *  Ids of vertex tables in signature
   * @param edgeTableIds
   *  Ids of edge tables in signature
   * @param vertexTableSolutions
   *  List of vertex table Ids
   * @param nodeSolutions
   *  List of node ids
   * @param nodeSolutionSize
   *  Size of node solutions
   * @param edgeTableSolutions
   *  List of edge table Ids
   * @param edgeSolutions
   *  List of edge ids
   * @param edgeSolutionSize
   *  Size of edge solutions
   */
  public SolutionBlock(SubgraphMatchContext subgraphMatchContext, boolean globalized,
      List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables,
      long solutionCount,
      int[] vertexTableIds,
      int[] edgeTableIds,
      BigIntSegmentRecordList vertexTableSolutions,
      BigIntSegmentRecordList nodeSolutions, int nodeSolutionSize,
      BigIntSegmentRecordList edgeTableSolutions,
      BigLongSegmentRecordList edgeSolutions, int edgeSolutionSize) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.isGlobalized = globalized;
    this.vertexTables = vertexTables;
    this.edgeTables = edgeTables;
    this.solutionCount = solutionCount;
    this.vertexTableIds = vertexTableIds;
    this.edgeTableIds = edgeTableIds;
    // This constructor only takes over the given lists and does not allocate. Property and path
    // lists stay null and their sizes are 0, so no property getter can be used on the result. The
    // table-id arrays are taken as given even when globalized is false.
    initializeSolutionSizes(nodeSolutionSize, edgeSolutionSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    initializeSolutions(vertexTableSolutions, nodeSolutions, edgeTableSolutions, edgeSolutions, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * Constructs object with the given signature, taking over the given solution lists and solution sizes.
   *
   */
  private SolutionBlock(SubgraphMatchContext subgraphMatchContext,
      boolean isGlobalized,
      long solutionCount,
      List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables,
      int[] vertexTableIds,
      int[] edgeTableIds,
      BigIntSegmentRecordList vertexTableSolutions,
      BigIntSegmentRecordList nodeSolutions,
      BigIntSegmentRecordList edgeTableSolutions,
      BigLongSegmentRecordList edgeSolutions,
      BigPathSegmentList pathSolutions,
      BigLongSegmentRecordList longSolutions,
      BigDoubleSegmentRecordList doubleSolutions,
      BigIntSegmentRecordList intSolutions,
      BigStringSegmentList stringSolutions,
      BigBooleanSegmentRecordList booleanSolutions,
      BigFloatSegmentRecordList floatSolutions,
      BigObjectList<Set<String>> stringSetSolutions,
      BigIntSegmentRecordList localDateSolutions,
      BigIntSegmentRecordList timeSolutions,
      BigLongSegmentRecordList timestampSolutions,
      TwoListBigTimeWithTimezoneList timeWithTimezoneSolutions,
      TwoListBigTimestampWithTimezoneList timestampWithTimezoneSolutions,
      TwoListBigPoint2DList point2DSolutions,
      int nodeSolutionSize,
      int edgeSolutionSize,
      int pathSolutionSize,
      int longSolutionSize,
      int doubleSolutionSize,
      int intSolutionSize,
      int stringSolutionSize,
      int booleanSolutionSize,
      int floatSolutionSize,
      int stringSetSolutionSize, int localDateSolutionSize,
      int timeSolutionSize,
      int timestampSolutionSize,
      int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize,
      int point2DSolutionSize) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.isGlobalized = isGlobalized;
    this.vertexTables = vertexTables;
    this.edgeTables = edgeTables;
    this.solutionCount = solutionCount;
    this.vertexTableIds = vertexTableIds;
    this.edgeTableIds = edgeTableIds;
    // Both calls only assign fields, so their order here has no effect. Unlike the public
    // constructors, this constructor allocates and clears nothing, and it keeps solutionCount as
    // given.
    initializeSolutions(vertexTableSolutions, nodeSolutions, edgeTableSolutions, edgeSolutions, pathSolutions,
        longSolutions, doubleSolutions, intSolutions, stringSolutions, booleanSolutions, floatSolutions,
        stringSetSolutions, localDateSolutions, timeSolutions, timestampSolutions, timeWithTimezoneSolutions,
        timestampWithTimezoneSolutions, point2DSolutions);
    initializeSolutionSizes(nodeSolutionSize, edgeSolutionSize, pathSolutionSize, longSolutionSize, doubleSolutionSize,
        intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize, stringSetSolutionSize,
        localDateSolutionSize, timeSolutionSize, timestampSolutionSize, timeWithTimezoneSolutionSize,
        timestampWithTimezoneSolutionSize, point2DSolutionSize);
  }

  /**
   * Sets the size of the solutions (number of solutions per signature solution) for nodes and edges,
   * and initializes the solutions arrays.
   *
   * @param nodeSolutionSize
   *  Number of nodes in solution.
   * @param edgeSolutionSize
   *  Number of edges in solution.
   */
  public void initialize(int nodeSolutionSize,
      int edgeSolutionSize) {
    // Reinitializes with the default 131072 records per segment. Only node and edge sizes are set;
    // every other size becomes 0.
    this.initialize(
        128 * 1024, nodeSolutionSize, edgeSolutionSize, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * This is the same as the full initialize, using the default 131072 records per segment.
   */
  public void initialize(int nodeSolutionSize,
      int edgeSolutionSize,
      int pathSolutionSize,
      int longSolutionSize,
      int doubleSolutionSize,
      int intSolutionSize,
      int stringSolutionSize,
      int booleanSolutionSize,
      int floatSolutionSize,
      int stringSetSolutionSize,
      int localDateSolutionSize,
      int timeSolutionSize,
      int timestampSolutionSize,
      int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize,
      int point2DSolutionSize) {
    this.initialize(
        128 * 1024, nodeSolutionSize, edgeSolutionSize, pathSolutionSize, longSolutionSize, doubleSolutionSize,
        intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize, stringSetSolutionSize,
        localDateSolutionSize, timeSolutionSize, timestampSolutionSize, timeWithTimezoneSolutionSize,
        timestampWithTimezoneSolutionSize, point2DSolutionSize);
  }

  /**
   * Sets the size of the solutions (number of solutions per signature solution) for nodes and edges,
   * and initializes the solutions arrays.
   *
   * @param recordPerSegment
   *  number of records in each segment
   * @param nodeSolutionSize
   *  Number of nodes in solution.
   * @param edgeSolutionSize
   *  Number of edges in solution.
   * @param pathSolutionSize
   *  Number of path variables in solution.
   * @param longSolutionSize
   *  Number of long properties or aggregates in solution
   * @param doubleSolutionSize
   *  Number of double properties or aggregates in solution
   * @param intSolutionSize
   *  Number of int properties in solution
   * @param stringSolutionSize
   *  Number of string properties in solution
   * @param booleanSolutionSize
   *  Number of boolean properties in solution
   * @param floatSolutionSize
   *  Number of float properties or aggregates in solution
   * @param stringSetSolutionSize
   *  Number of string set aggregates in solution
   * @param localDateSolutionSize
   *  Number of date properties in solution
   * @param timeSolutionSize
   *  Number of time properties in solution
   * @param timestampSolutionSize
   *  Number of timestamp properties in solution
   * @param timeWithTimezoneSolutionSize
   *  Number of time-with-timezone properties in solution
   * @param timestampWithTimezoneSolutionSize
   *  Number of timestamp-with-time-zone properties in solution
   * @param point2DSolutionSize
   *  Number of point2D properties in solution
   */
  public void initialize(long recordPerSegment, int nodeSolutionSize, int edgeSolutionSize, int pathSolutionSize,
      int longSolutionSize, int doubleSolutionSize, int intSolutionSize, int stringSolutionSize,
      int booleanSolutionSize, int floatSolutionSize, int stringSetSolutionSize, int localDateSolutionSize,
      int timeSolutionSize, int timestampSolutionSize, int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize, int point2DSolutionSize) {
    // Record lists lay out their values by the size they were built with, so on other sizes the
    // lists are released here and built anew below.
    if (nodeSolutionSize != this.nodeSolutionSize || edgeSolutionSize != this.edgeSolutionSize
        || pathSolutionSize != this.pathSolutionSize || longSolutionSize != this.longSolutionSize
        || doubleSolutionSize != this.doubleSolutionSize || intSolutionSize != this.intSolutionSize
        || stringSolutionSize != this.stringSolutionSize || booleanSolutionSize != this.booleanSolutionSize
        || floatSolutionSize != this.floatSolutionSize || stringSetSolutionSize != this.stringSetSolutionSize
        || localDateSolutionSize != this.localDateSolutionSize || timeSolutionSize != this.timeSolutionSize
        || timestampSolutionSize != this.timestampSolutionSize
        || timeWithTimezoneSolutionSize != this.timeWithTimezoneSolutionSize
        || timestampWithTimezoneSolutionSize != this.timestampWithTimezoneSolutionSize
        || point2DSolutionSize != this.point2DSolutionSize) {
      close();
      initializeSolutions(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
          null, null, null);
    }
    // We initialize and allocate memory for solutions only if solution exists for this type
    initializeSolutionSizes(nodeSolutionSize, edgeSolutionSize, pathSolutionSize, longSolutionSize, doubleSolutionSize,
        intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize, stringSetSolutionSize,
        localDateSolutionSize, timeSolutionSize, timestampSolutionSize, timeWithTimezoneSolutionSize,
        timestampWithTimezoneSolutionSize, point2DSolutionSize);
    // Sizes are stored before the lists are created. Accessors read the size fields, so both must
    // describe the same layout.
    initializeSolutions(recordPerSegment, nodeSolutionSize, edgeSolutionSize, pathSolutionSize, longSolutionSize,
        doubleSolutionSize, intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize,
        stringSetSolutionSize, localDateSolutionSize, timeSolutionSize, timestampSolutionSize,
        timeWithTimezoneSolutionSize, timestampWithTimezoneSolutionSize, point2DSolutionSize);

    // clean() runs after allocation, so every initialize leaves solutionCount at 0 and every list
    // empty, including lists kept from an earlier initialize.
    clean();
  }

  private void initializeSolutionSizes(int nodeSolutionSize, int edgeSolutionSize, int pathSolutionSize,
      int longSolutionSize,
      int doubleSolutionSize,
      int intSolutionSize,
      int stringSolutionSize,
      int booleanSolutionSize,
      int floatSolutionSize,
      int stringSetSolutionSize,
      int localDateSolutionSize,
      int timeSolutionSize,
      int timestampSolutionSize,
      int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize,
      int point2DSolutionSize) {
    this.nodeSolutionSize = nodeSolutionSize;
    this.edgeSolutionSize = edgeSolutionSize;
    this.pathSolutionSize = pathSolutionSize;
    this.longSolutionSize = longSolutionSize;
    this.doubleSolutionSize = doubleSolutionSize;
    this.intSolutionSize = intSolutionSize;
    this.floatSolutionSize = floatSolutionSize;
    this.booleanSolutionSize = booleanSolutionSize;
    this.stringSolutionSize = stringSolutionSize;
    this.stringSetSolutionSize = stringSetSolutionSize;
    this.localDateSolutionSize = localDateSolutionSize;
    this.timeSolutionSize = timeSolutionSize;
    this.timestampSolutionSize = timestampSolutionSize;
    this.timeWithTimezoneSolutionSize = timeWithTimezoneSolutionSize;
    this.timestampWithTimezoneSolutionSize = timestampWithTimezoneSolutionSize;
    this.point2DSolutionSize = point2DSolutionSize;
  }


  private void initializeSolutions(long recordsPerSegment, int nodeSolutionSize, int edgeSolutionSize,
      int pathSolutionSize, int longSolutionSize, int doubleSolutionSize, int intSolutionSize, int stringSolutionSize,
      int booleanSolutionSize, int floatSolutionSize, int stringSetSolutionSize, int localDateSolutionSize,
      int timeSolutionSize, int timestampSolutionSize, int timeWithTimezoneSolutionSize,
      int timestampWithTimezoneSolutionSize, int point2DSolutionSize) {
    DataStructureFactory structureFactory = subgraphMatchContext.getArrayFactory();
    // Array of table Ids is only needed when signature of this solution block is not globalized
    // when signature is globalized, the table Ids are kept per solution in the solution block
    if (!this.isGlobalized) {
      initializeTableIdsListForGlobalizedBlock();
    } else {
      this.vertexTableIds = null;
      this.edgeTableIds = null;
    }

    // We initialize node and edge solutions, and solution arrays for every other type only if their size is given
    // (otherwise we will not create them)
    if (this.isGlobalized && vertexTableSolutions == null) {
      vertexTableSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, nodeSolutionSize);
    }
    // A list is created only when the field is still null. A list that already exists was built
    // for the same sizes, because initialize releases the lists when the sizes change.
    if (nodeSolutions == null) {
      nodeSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, nodeSolutionSize);
    }
    if (this.isGlobalized && edgeTableSolutions == null) {
      edgeTableSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, edgeSolutionSize);
    }
    if (edgeSolutions == null) {
      edgeSolutions = new BigLongSegmentRecordList(structureFactory, recordsPerSegment, edgeSolutionSize);
    }
    // Lists for paths, properties and aggregates are allocated only when their count is positive.
    // Every other method null-checks these fields, so a type with size 0 costs no memory.
    if (pathSolutionSize > 0 && pathSolutions == null) {
      // The path list is not given recordsPerSegment or a size. Paths therefore always use the
      // flat index solutionPos * pathSolutionSize + posInSolution.
      pathSolutions = new BigPathSegmentList(structureFactory);
    }
    if (longSolutionSize > 0 && longSolutions == null) {
      longSolutions = new BigLongSegmentRecordList(structureFactory, recordsPerSegment, longSolutionSize);
    }
    if (doubleSolutionSize > 0 && doubleSolutions == null) {
      doubleSolutions = new BigDoubleSegmentRecordList(structureFactory, recordsPerSegment, doubleSolutionSize);
    }
    if (intSolutionSize > 0 && intSolutions == null) {
      intSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, intSolutionSize);
    }
    if (stringSolutionSize > 0 && stringSolutions == null) {
      stringSolutions = new BigStringSegmentList(structureFactory);
    }
    if (booleanSolutionSize > 0 && booleanSolutions == null) {
      booleanSolutions = new BigBooleanSegmentRecordList(structureFactory, recordsPerSegment, booleanSolutionSize);
    }
    if (floatSolutionSize > 0 && floatSolutions == null) {
      floatSolutions = new BigFloatSegmentRecordList(structureFactory, recordsPerSegment, floatSolutionSize);
    }
    if (stringSetSolutionSize > 0 && stringSetSolutions == null) {
      // Sets of strings are kept as on-heap objects and are not created through the array factory.
      stringSetSolutions = new OnHeapBigObjectSegmentList<>(Set[]::new);
    }
    if (localDateSolutionSize > 0 && localDateSolutions == null) {
      localDateSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, localDateSolutionSize);
    }
    if (timeSolutionSize > 0 && timeSolutions == null) {
      timeSolutions = new BigIntSegmentRecordList(structureFactory, recordsPerSegment, timeSolutionSize);
    }
    if (timestampSolutionSize > 0 && timestampSolutions == null) {
      timestampSolutions = new BigLongSegmentRecordList(structureFactory, recordsPerSegment, timestampSolutionSize);
    }
    if (timeWithTimezoneSolutionSize > 0 && timeWithTimezoneSolutions == null) {
      timeWithTimezoneSolutions = new TwoListBigTimeWithTimezoneList(structureFactory, recordsPerSegment, timeWithTimezoneSolutionSize);
    }
    if (timestampWithTimezoneSolutionSize > 0 && timestampWithTimezoneSolutions == null) {
      timestampWithTimezoneSolutions = new TwoListBigTimestampWithTimezoneList(structureFactory, recordsPerSegment, timestampWithTimezoneSolutionSize);
    }
    if (point2DSolutionSize > 0 && point2DSolutions == null) {
      point2DSolutions = new TwoListBigPoint2DList(structureFactory, recordsPerSegment, point2DSolutionSize);
    }
  }

  /**
   * Each slot's table is translated to its index in the context. An array that is already set, for
   * example one passed to the list-taking constructor, is left unchanged. The loop runs over
   * vertexTables.size(), which the main constructor asserts equals nodeSolutionSize when that is not 0.
   */
  private void initializeTableIdsListForGlobalizedBlock() {
    if (this.vertexTableIds == null) {
      this.vertexTableIds = new int[this.vertexTables.size()];
      for (int vertexSlot = 0; vertexSlot < vertexTableIds.length; vertexSlot++) {
        // The id comes from the context's index of that table object, so it is only meaningful
        // within the same context.
        this.vertexTableIds[vertexSlot] = subgraphMatchContext.getVertexTableIndex(this.vertexTables.get(vertexSlot));
      }
    }
    if (this.edgeTableIds == null) {
      this.edgeTableIds = new int[this.edgeTables.size()];
      for (int edgeSlot = 0; edgeSlot < edgeTableIds.length; edgeSlot++) {
        this.edgeTableIds[edgeSlot] = subgraphMatchContext.getEdgeTableIndex(this.edgeTables.get(edgeSlot));
      }
    }
  }


  /**
   * Initializes solution arrays and sets solution block accordingly
   *
   * @param vertexTableSolutions
   *  List of vertex table Ids
   * @param nodeSolutions
   *  List of node ids
   * @param edgeTableSolutions
   *  List of edge table Ids
   * @param edgeSolutions
   *  List of edge ids
   * @param pathSolutions
   *  List of path ids
   * @param longSolutions
   *  List of long values
   * @param doubleSolutions
   *  List of double values
   * @param intSolutions
   *  List of integer values
   * @param stringSolutions
   *  List of string values
   * @param booleanSolutions
   *  List of boolean values
   * @param floatSolutions
   *  List of float values
   * @param stringSetSolutions
   *  List of string set values
   * @param localDateSolutions
   *  List of date values
   * @param timeSolutions
   *  List of time values
   * @param timestampSolutions
   *  List of timestamp values
   * @param timeWithTimezoneSolutions
   *  List of time with timezone values
   * @param timestampWithTimezoneSolutions
   *  List of timestamp with timezone values
   * @param point2DSolutions
   *  TwoListBigPoint2DList of point2D values
   */
  private void initializeSolutions(
      BigIntSegmentRecordList vertexTableSolutions,
      BigIntSegmentRecordList nodeSolutions,
      BigIntSegmentRecordList edgeTableSolutions,
      BigLongSegmentRecordList edgeSolutions,
      BigPathSegmentList pathSolutions,
      BigLongSegmentRecordList longSolutions,
      BigDoubleSegmentRecordList doubleSolutions,
      BigIntSegmentRecordList intSolutions,
      BigStringSegmentList stringSolutions,
      BigBooleanSegmentRecordList booleanSolutions,
      BigFloatSegmentRecordList floatSolutions,
      BigObjectList<Set<String>> stringSetSolutions,
      BigIntSegmentRecordList localDateSolutions,
      BigIntSegmentRecordList timeSolutions,
      BigLongSegmentRecordList timestampSolutions,
      TwoListBigTimeWithTimezoneList timeWithTimezoneSolutions,
      TwoListBigTimestampWithTimezoneList timestampWithTimezoneSolutions,
      TwoListBigPoint2DList point2DSolutions) {
    this.vertexTableSolutions = vertexTableSolutions;
    this.nodeSolutions = nodeSolutions;
    this.edgeTableSolutions = edgeTableSolutions;
    this.edgeSolutions = edgeSolutions;
    this.pathSolutions = pathSolutions;
    this.longSolutions = longSolutions;
    this.doubleSolutions = doubleSolutions;
    this.intSolutions = intSolutions;
    this.stringSolutions = stringSolutions;
    this.booleanSolutions = booleanSolutions;
    this.floatSolutions = floatSolutions;
    this.stringSetSolutions = stringSetSolutions;
    this.localDateSolutions = localDateSolutions;
    this.timeSolutions = timeSolutions;
    this.timestampSolutions = timestampSolutions;
    this.timeWithTimezoneSolutions = timeWithTimezoneSolutions;
    this.timestampWithTimezoneSolutions = timestampWithTimezoneSolutions;
    this.point2DSolutions = point2DSolutions;
  }

  /**
   * Deletes all data in the solution block, including graph entity solutions and property solutions
   */
  public void clean() {
    // The count is reset along with the data, so getters assert on any earlier position until
    // solutions are added again.
    this.solutionCount = 0L;
    this.cleanAll(vertexTableSolutions, nodeSolutions, edgeTableSolutions,
        edgeSolutions, longSolutions, doubleSolutions, intSolutions,
        stringSolutions, stringSetSolutions, booleanSolutions, floatSolutions, 
        localDateSolutions, timeSolutions, timestampSolutions);
    if (pathSolutions != null) {
      pathSolutions.clear();
    }
    if (timeWithTimezoneSolutions != null) {
      timeWithTimezoneSolutions.clear();
    }
    if (timestampWithTimezoneSolutions != null) {
      timestampWithTimezoneSolutions.clear();
    }
    if (point2DSolutions != null) {
      point2DSolutions.clear();
    }
  }

  /**
   * A null entry stands for a type this block does not store and is skipped.
   */
  private void cleanAll(BigList ... lists) {
    for (BigList list : lists) {
      if (list != null) {
        list.clear();
      }
    }
  }

  public boolean isPathStoredInReverseOrder() {
    return pathStoredInReverseOrder;
  }

  public void setPathStoredInReverseOrder(boolean pathStoredInReverseOrder) {
    this.pathStoredInReverseOrder = pathStoredInReverseOrder;
  }

  /**
   * Returns the execution context associated with the current execution method.
   *
   * @return
   *  the execution context
   */
  public SubgraphMatchContext getSubgraphMatchContext() {
    return subgraphMatchContext;
  }

  /**
   * Returns whether or not the signature of this solution block is globalized
   *
   * @return
   *  true, if solution block signature is globalized, false otherwise
   */
  public boolean isGlobalized() {
    return isGlobalized;
  }

  /**
   * Returns the signature of this solution block
   *
   * @return
   *  signature of this solution block
   */
  public SolutionBlockSignature getSignature() {
    // A new signature object is built on each call from the same table lists.
    return new SolutionBlockSignature(vertexTables, edgeTables);
  }

  /**
   * Gets the associated vertex tables.
   *
   * @return
   *  associated vertex tables
   */
  public List<GmVertexTable> getVertexTables() {
    return this.vertexTables;
  }

  /**
   * Gets the associated edge tables.
   *
   * @return
   *  associated edge tables
   */
  public List<GmEdgeTable> getEdgeTables() {
    return this.edgeTables;
  }

  /**
   * Returns vertex table IDs of the signature for non-globalized blocks
   *
   * @return
   *  the array of vertex table IDs
   */
  public int[] getVertexTableIds() {
    // For globalized blocks this returns null, because the table ids then live in each solution.
    return vertexTableIds;
  }

  /**
   * Returns edge table IDs of the signature for non-globalized blocks
   *
   * @return
   *  the edge table IDs
   */
  public int[] getEdgeTableIds() {
    return this.edgeTableIds;
  }

  /**
   * Increases the number of solutions stored in this solution block.
   */
  public void increaseSolutionCount() {
    this.solutionCount++;
  }

  /**
   * Returns the vertex table solutions, i.e. the vertex table of every node of every solution.
   *
   * @return
   *  vertex table solutions
   */
  public BigIntSegmentRecordList getVertexTableSolutions() {
    return this.vertexTableSolutions;
  }

  /**
   * Returns the solutions of this solution block as a big list of node IDs ordered as a flat mapping
   * (i.e. the nodes for a solution are stored in consecutive positions starting from the position of the first
   * node index: solutionPos * nodeSolutionSize).
   * Otherwise the getter methods mentioned in the class description should be used.
   *
   * @return
   *  Solutions of this solution block as node indices.
   */
  public BigIntSegmentRecordList getNodeSolutions() {
    return this.nodeSolutions;
  }

  /**
   * Returns edge tables solutions ordered as a flat mapping.
   *
   * @return
   *  Solutions for the edge tables.
   */
  public BigIntSegmentRecordList getEdgeTableSolutions() {
    return this.edgeTableSolutions;
  }

  /**
   * Returns the solutions of this solution block as a big list of edge IDs ordered as a flat mapping
   * (i.e. the edges for a solution are stored in consecutive positions starting from the position of the first
   * edge index: solutionPos * edgeSolutionSize).
   * Otherwise the getter methods mentioned in the class description should be used.
   *
   * @return
   *  Solutions of this solution block as edge indices.
   */
  public BigLongSegmentRecordList getEdgeSolutions() {
    return this.edgeSolutions;
  }

  /**
   * Returns path solutions.
   *
   * @return
   *  Path solutions.
   */
  public BigPathSegmentList getPathSolutions() {
    return this.pathSolutions;
  }

  /**
   * Returns the associated long solutions (i.e. properties and numeric aggregates).
   *
   * @return
   *  Associated long solutions.
   */
  public BigLongSegmentRecordList getLongSolutions() {
    return this.longSolutions;
  }

  /**
   * Returns the associated double solutions (i.e. properties and numeric aggregates).
   *
   * @return
   *  Associated double solutions.
   */
  public BigDoubleSegmentRecordList getDoubleSolutions() {
    return this.doubleSolutions;
  }

  /**
   * Returns the associated integer solutions (i.e. properties).
   *
   * @return
   *  Associated integer solutions.
   */
  public BigIntSegmentRecordList getIntSolutions() {
    return this.intSolutions;
  }

  /**
   * Returns the associated string solutions (i.e. properties).
   *
   * @return
   *  Associated string solutions.
   */
  public BigStringSegmentList getStringSolutions() {
    return this.stringSolutions;
  }

  /**
   * Returns the associated boolean solutions (i.e. properties).
   *
   * @return
   *  Associated boolean solutions.
   */
  public BigBooleanSegmentRecordList getBooleanSolutions() {
    return this.booleanSolutions;
  }

  /**
   * Returns the associated float solutions (i.e. properties and numeric aggregates).
   *
   * @return
   *  Associated float solutions.
   */
  public BigFloatSegmentRecordList getFloatSolutions() {
    return this.floatSolutions;
  }

  /**
   * Returns the associated string set solutions (i.e. aggregates).
   *
   * @return
   *  Associated string set solutions.
   */
  public BigObjectList<Set<String>> getStringSetSolutions() {
    return this.stringSetSolutions;
  }

  /**
   * Returns the associated date solutions (i.e. properties).
   *
   * @return
   *  Associated date solutions.
   */
  public BigIntSegmentRecordList getLocalDateSolutions() {
    return this.localDateSolutions;
  }

  /**
   * Returns the associated time solutions (i.e. properties).
   *
   * @return
   *  Associated time solutions.
   */
  public BigIntSegmentRecordList getTimeSolutions() {
    return this.timeSolutions;
  }

  /**
   * Returns the associated timestamp solutions (i.e. properties).
   *
   * @return
   *  Associated timestamp solutions.
   */
  public BigLongSegmentRecordList getTimestampSolutions() {
    return this.timestampSolutions;
  }

  /**
   * Returns the associated time-with-timezone solutions (i.e. properties).
   *
   * @return
   *  Associated time-with-timezone solutions.
   */
  public TwoListBigTimeWithTimezoneList getTimeWithTimezoneSolutions() {
    return this.timeWithTimezoneSolutions;
  }

  /**
   * Returns the associated timestamp-with-timezone solutions (i.e. properties).
   *
   * @return
   *  Associated timestamp-with-timezone solutions.
   */
  public TwoListBigTimestampWithTimezoneList getTimestampWithTimezoneSolutions() {
    return this.timestampWithTimezoneSolutions;
  }

  /**
   * Resizes all solution lists to hold the given number of solutions.
   *
   * @param numSolutions
   *  new number of solutions
   */
  public void resize(long numSolutions) {
    // Without path totals, the path list is resized with 0 vertex and 0 edge capacity.
    this.resize(numSolutions, 0L, 0L);
  }

  /**
   * solutionCount is set to numSolutions before any list is resized, so the block reports that
   * many solutions even though the values in the new slots are whatever the lists hold after
   * resize.
   */
  public void resize(long numSolutions, long totalPathsVertexSize, long totalPathsEdgeSize) {
    this.solutionCount = numSolutions;
    this.resize(numSolutions, vertexTableSolutions, nodeSolutionSize);
    this.resize(numSolutions, nodeSolutions, nodeSolutionSize);
    this.resize(numSolutions, edgeTableSolutions, edgeSolutionSize);
    this.resize(numSolutions, edgeSolutions, edgeSolutionSize);
    this.resize(numSolutions, pathSolutions, pathSolutionSize, totalPathsVertexSize, totalPathsEdgeSize);
    this.resize(numSolutions, longSolutions, longSolutionSize);
    this.resize(numSolutions, doubleSolutions, doubleSolutionSize);
    this.resize(numSolutions, intSolutions, intSolutionSize);
    this.resize(numSolutions, stringSolutions, stringSolutionSize);
    this.resize(numSolutions, booleanSolutions, booleanSolutionSize);
    this.resize(numSolutions, floatSolutions, floatSolutionSize);
    this.resize(numSolutions, stringSetSolutions, stringSetSolutionSize);
    this.resize(numSolutions, localDateSolutions, localDateSolutionSize);
    this.resize(numSolutions, timeSolutions, timeSolutionSize);
    this.resize(numSolutions, timestampSolutions, timestampSolutionSize);
    if (timeWithTimezoneSolutions != null) {
      // These two-list types take the solution count and per-solution size directly, not the
      // product.
      timeWithTimezoneSolutions.resize(numSolutions, timeWithTimezoneSolutionSize);
    }
    if (timestampWithTimezoneSolutions != null) {
      timestampWithTimezoneSolutions.resize(numSolutions, timestampWithTimezoneSolutionSize);
    }
    if (point2DSolutions != null) {
      point2DSolutions.resize(numSolutions, point2DSolutionSize);
    }
  }

  private void resize(long numSolutions, BigList list, int solutionSize) {
    if (list != null) {
      // The list is sized in values, not solutions. For example, 10 solutions with 3 nodes each
      // gives 30 entries. A null list, meaning that type is absent, is skipped. The false argument
      // is passed through unchanged.
      list.resize(numSolutions * solutionSize, false);
    }
  }

  private void resize(long numSolutions, BigPathSegmentList list, int solutionSize, long totalPathsVertexSize, long totalPathsEdgeSize) {
    if (list != null) {
      // Paths need the total vertex and edge counts across all paths besides the number of path
      // slots. Pass the values from getTotalPathsVertexSize and getTotalPathsEdgeSize of the
      // source to keep room for copied paths.
      list.resize(numSolutions * solutionSize, totalPathsVertexSize, totalPathsEdgeSize);
    }
  }

  /**
   * Returns the associated TwoListBigPoint2DList
   *
   * @return
   *  TwoListBigPoint2DList
   */
  public TwoListBigPoint2DList getPoint2DSolutions() {
    return this.point2DSolutions;
  }

  /**
   * A block uses record-aware storage unless its context is a sub-query. Every accessor in this
   * class switches on this value. Record-aware lists are read with (solutionPos, posInSolution).
   * Otherwise a value sits at the flat index solutionPos * size + posInSolution, so solution 3
   * with 4 nodes starts at index 12. A block must be written and read in the same mode, and the
   * mode is fixed by the context.
   */
  private boolean isRecordAwareStorage() {
    return !subgraphMatchContext.isSubQuery();
  }

  /**
   * Gets vertex table id for a vertex solution.
   * When the signature of this solution block is globalized, it returns the table id stored in the solution,
   * otherwise, it returns the table id of the signature position
   *
   * @param solutionPos
   *   Position of the solution in this block.
   * @param posInSolution
   *   Position of the node in the solution.
   * @return
   *   Vertex table identifier.
   */
  public int getVertexTableIdSolution(long solutionPos, int posInSolution) {
    assert solutionPos < solutionCount;
    assert posInSolution < nodeSolutionSize;
    if (!isGlobalized) {
      // On a non-globalized block every solution shares the signature's table for a slot, so
      // solutionPos is not used past the assert.
      return vertexTableIds[posInSolution];
    } else {
      assert vertexTableSolutions != null;
      // On a globalized block each solution carries its own table id for each slot.
      return isRecordAwareStorage() ? vertexTableSolutions.get(solutionPos, posInSolution) :
          vertexTableSolutions.get(solutionPos * nodeSolutionSize + posInSolution);
    }
  }

  /**
   * Gets node identifier for a node solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the node in the solution.
   * @return
   *  Node identifier.
   */
  public int getNodeSolution(long solutionPos, int posInSolution) {
    assert nodeSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < nodeSolutionSize : posInSolution;
    return isRecordAwareStorage() ? nodeSolutions.get(solutionPos, posInSolution) :
        nodeSolutions.get(solutionPos * nodeSolutionSize + posInSolution);
  }

  /**
   * Gets edge table Id for a edge solution.
   * When the signature of this solution block is globalized, it returns the table id stored in the solution,
   * otherwise, it returns the table id of the signature position
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the edge table in the solution.
   * @return
   *  edge table Id.
   */
  public int getEdgeTableIdSolution(long solutionPos, int posInSolution) {
    assert solutionPos < solutionCount;
    assert posInSolution < edgeSolutionSize;
    if (!isGlobalized) {
      // As for vertices, a non-globalized block answers from the signature and ignores
      // solutionPos.
      return edgeTableIds[posInSolution];
    } else {
      assert edgeTableSolutions != null;
      return isRecordAwareStorage() ? edgeTableSolutions.get(solutionPos, posInSolution) :
          edgeTableSolutions.get(solutionPos * edgeSolutionSize + posInSolution);
    }
  }

  /**
   * Gets the edge of a edge solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the edge in the solution.
   * @return
   *  Edge identifier.
   */
  public long getEdgeSolution(long solutionPos, int posInSolution) {
    assert edgeSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < edgeSolutionSize;
    return isRecordAwareStorage() ? edgeSolutions.get(solutionPos, posInSolution) :
        edgeSolutions.get(solutionPos * edgeSolutionSize + posInSolution);
  }

  /**
   * Gets edge in a path solution.
   *
   * @param solutionPos Position of the solution in this block.
   * @param posInSolution Position of the path in the solution.
   * @param edgeIndex Position of the edge in the path.
   * @return
   *  Edge identifier.
   */
  public long getPathEdge(long solutionPos, int posInSolution, long edgeIndex) {
    assert pathSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < pathSolutionSize;
    // Paths always use the flat index. With 2 paths per solution, solution 4, path 1 is path
    // number 9 in the path list.
    long pathIndex = solutionPos * pathSolutionSize + posInSolution;
    // edgeIndex must be below the path length, which counts vertices. An edge index up to length -
    // 1 passes this assert, and whether that slot holds an edge is left to the path list.
    assert edgeIndex < pathSolutions.getPathLength(pathIndex);
    return pathSolutions.getEdge(pathIndex, edgeIndex);
  }

  /**
   * Gets the edge table Id associated with a given edge in path solution.
   *
   * @param solutionPos
   *   Position of the solution in this block.
   * @param posInSolution
   *   Position of the path in the solution.
   * @param edgeIndex
   *   Position of the edge in the path.
   * @return
   *   Edge table Id.
   */
  public int getPathEdgeTable(long solutionPos, int posInSolution, long edgeIndex) {
    assert pathSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < pathSolutionSize;
    long pathIndex = solutionPos * pathSolutionSize + posInSolution;
    assert edgeIndex < pathSolutions.getPathLength(pathIndex);
    return pathSolutions.getEdgeTable(pathIndex, edgeIndex);
  }

  /**
   * Gets vertex of a path solution.
   *
   * @param solutionPos Position of the solution in this block.
   * @param posInSolution Position of the path in the solution.
   * @param vertexIndex Position of the vertex in the path solution.
   * @return
   *  Vertex identifier.
   */
  public int getPathVertex(long solutionPos, int posInSolution, long vertexIndex) {
    assert pathSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < pathSolutionSize;
    long pathIndex = solutionPos * pathSolutionSize + posInSolution;
    // A vertex index must be below the path length as reported by the path list.
    assert vertexIndex < pathSolutions.getPathLength(pathIndex);
    return pathSolutions.getVertex(pathIndex, vertexIndex);
  }
  /**
   * Returns the vertex table associated with a given vertex in path solution.
   * 
   * @param solutionPos
   *   Position of the solution in this block.
   * @param posInSolution
   *   Position of the path in the solution.
   * @param vertexIndex
   *   Position of the vertex in the path.
   * @return
   *   Vertex table Id.
   */
  public int getPathVertexTable(long solutionPos, int posInSolution, long vertexIndex) {
    assert pathSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < pathSolutionSize;
    long pathIndex = solutionPos * pathSolutionSize + posInSolution;
    assert vertexIndex < pathSolutions.getPathLength(pathIndex);
    return pathSolutions.getVertexTable(pathIndex, vertexIndex);
  }

  /**
   * Gets length of a path solution.
   *
   * @param solutionPos Position of the solution in this block.
   * @param posInSolution Position of the path in the solution.
   * @return
   *  Length of the path.
   */
  public long getPathLength(long solutionPos, int posInSolution) {
    assert pathSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < pathSolutionSize;
    long pathIndex = solutionPos * pathSolutionSize + posInSolution;
    // This is the length of one path slot as the path list reports it.
    return pathSolutions.getPathLength(pathIndex);
  }

  /**
   * Gets long value of a long solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the long in the solution
   * @return
   *  Long value.
   */
  public long getLongSolution(long solutionPos, int posInSolution) {
    assert longSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < longSolutionSize;
    return isRecordAwareStorage() ? longSolutions.get(solutionPos, posInSolution) :
        longSolutions.get(solutionPos * longSolutionSize + posInSolution);
  }

  /**
   * Gets double value of a double valued solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the double in the solution.
   * @return
   *  Double value.
   */
  public double getDoubleSolution(long solutionPos, int posInSolution) {
    assert doubleSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < doubleSolutionSize;
    return isRecordAwareStorage() ? doubleSolutions.get(solutionPos, posInSolution) :
        doubleSolutions.get(solutionPos * doubleSolutionSize + posInSolution);
  }

  /**
   * Gets int value of a int property.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the int in the solution.
   * @return
   *  Int value.
   */
  public int getIntSolution(long solutionPos, int posInSolution) {
    assert intSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < intSolutionSize;
    return isRecordAwareStorage() ? intSolutions.get(solutionPos, posInSolution) :
        intSolutions.get(solutionPos * intSolutionSize + posInSolution);
  }

  /**
   * Gets string value of a string property.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the string in the solution.
   * @return
   *  string value.
   */
  public String getStringSolution(long solutionPos, int posInSolution) {
    assert stringSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < stringSolutionSize;
    // String values always use the flat index, whatever the storage mode, because stringSolutions
    // is a BigStringSegmentList and is not built with a record size. With 2 strings per solution,
    // solution 5, position 1 is at index 11.
    return stringSolutions.get(solutionPos * stringSolutionSize + posInSolution);
  }

  /**
   * Gets boolean value of a boolean property.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the boolean in the solution.
   * @return
   *  Boolean value.
   */
  public boolean getBooleanSolution(long solutionPos, int posInSolution) {
    assert booleanSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < booleanSolutionSize;
    return isRecordAwareStorage() ? booleanSolutions.get(solutionPos, posInSolution) :
        booleanSolutions.get(solutionPos * booleanSolutionSize + posInSolution);
  }

  /**
   * Gets float value of a float valued solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the float in the solution.
   * @return
   *  Float value.
   */
  public float getFloatSolution(long solutionPos, int posInSolution) {
    assert floatSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < floatSolutionSize;
    return isRecordAwareStorage() ? floatSolutions.get(solutionPos, posInSolution) :
        floatSolutions.get(solutionPos * floatSolutionSize + posInSolution);
  }

  /**
   * Gets string set.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the String set in the solution.
   * @return
   *  String set.
   */
  public Set<String> getStringSetSolution(long solutionPos, int posInSolution) {
    assert stringSetSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < stringSetSolutionSize;
    // String sets always use the flat index as well, because stringSetSolutions is an on-heap
    // object list and has no record layout.
    return stringSetSolutions.get(solutionPos * stringSetSolutionSize + posInSolution);
  }

  /**
   * Gets date from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the date in the solution.
   * @return
   *  Date value.
   */
  public int getLocalDateSolution(long solutionPos, int posInSolution) {
    assert localDateSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < localDateSolutionSize;
    return isRecordAwareStorage() ? localDateSolutions.get(solutionPos, posInSolution) :
        localDateSolutions.get(solutionPos * localDateSolutionSize + posInSolution);
  }

  /**
   * Gets time from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the time in the solution.
   * @return
   *  Time value.
   */
  public int getTimeSolution(long solutionPos, int posInSolution) {
    assert timeSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timeSolutionSize;
    return isRecordAwareStorage() ? timeSolutions.get(solutionPos, posInSolution) :
        timeSolutions.get(solutionPos * timeSolutionSize + posInSolution);
  }

  /**
   * Gets timestamp from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the timestamp in the solution.
   * @return
   *  Timestamp value.
   */
  public long getTimestampSolution(long solutionPos, int posInSolution) {
    assert timestampSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timestampSolutionSize;
    return isRecordAwareStorage() ? timestampSolutions.get(solutionPos, posInSolution) :
        timestampSolutions.get(solutionPos * timestampSolutionSize + posInSolution);
  }
  
  /**
   * Gets time component of time-with-timezone from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the time in the solution.
   * @return
   *  Time component of time-with-timezone.
   */
  public int getTimeWithTimezoneTimePartSolution(long solutionPos, int posInSolution) {
    assert timeWithTimezoneSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timeWithTimezoneSolutionSize;
    return isRecordAwareStorage() ? timeWithTimezoneSolutions.getTime(solutionPos, posInSolution) :
        timeWithTimezoneSolutions.getTime(solutionPos * timeWithTimezoneSolutionSize + posInSolution);
  }

  /**
   * Gets timezone offset component of time-with-timezone from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the time in the solution.
   * @return
   *  Timezone offset component of time-with-timezone.
   */
  public int getTimeWithTimezoneOffsetPartSolution(long solutionPos, int posInSolution) {
    assert timeWithTimezoneSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timeWithTimezoneSolutionSize;
    return isRecordAwareStorage() ? timeWithTimezoneSolutions.getOffset(solutionPos, posInSolution) :
        timeWithTimezoneSolutions.getOffset(solutionPos * timeWithTimezoneSolutionSize + posInSolution);
  }

  /**
   * Gets timestamp component of timestamp-with-timezone from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the timestamp in the solution.
   * @return
   *  Timestamp component of timestamp with timezone.
   */
  public long getTimestampWithTimezoneSolutionTimestampPart(long solutionPos, int posInSolution) {
    assert timestampWithTimezoneSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timestampWithTimezoneSolutionSize;
    return isRecordAwareStorage() ? timestampWithTimezoneSolutions.getTimestamp(solutionPos, posInSolution) :
        timestampWithTimezoneSolutions.getTimestamp(solutionPos * timestampWithTimezoneSolutionSize + posInSolution);
  }

  /**
   * Gets offset component of timestamp-with-timezone from solution block.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param posInSolution
   *  Position of the timestamp in the solution.
   * @return
   *  Timezone offset component of timestamp-with-timezone.
   */
  public int getTimestampWithTimezoneSolutionOffsetPart(long solutionPos, int posInSolution) {
    assert timestampWithTimezoneSolutions != null;
    assert solutionPos < solutionCount;
    assert posInSolution < timestampWithTimezoneSolutionSize;
    return isRecordAwareStorage() ? timestampWithTimezoneSolutions.getOffset(solutionPos, posInSolution) :
        timestampWithTimezoneSolutions.getOffset(solutionPos * timestampWithTimezoneSolutionSize + posInSolution);
  }

  /**
   * Gets the solution count of this block.
   */
  public long getSolutionCount() {
    return solutionCount;
  }

  /**
   * Gets the number of nodes in solutions of this block.
   */
  public int getNodeSolutionSize() {
    return nodeSolutionSize;
  }

  /**
   * Gets the number of edges in solutions of this block.
   */
  public int getEdgeSolutionSize() {
    return edgeSolutionSize;
  }

  /**
   * Gets the number of long properties in solutions of this block.
   */
  public int getLongSolutionSize() {
    return longSolutionSize;
  }

  /**
   * Gets the number of double properties in solutions of this block.
   */
  public int getDoubleSolutionSize() {
    return doubleSolutionSize;
  }

  /**
   * Gets the number of int properties in solutions of this block.
   */
  public int getIntSolutionSize() {
    return intSolutionSize;
  }

  /**
   * Gets the number of String properties in solutions of this block.
   */
  public int getStringSolutionSize() {
    return stringSolutionSize;
  }

  /**
   * Gets the number of Boolean properties in solutions of this block.
   */
  public int getBooleanSolutionSize() {
    return booleanSolutionSize;
  }

  /**
   * Gets the number of Float properties in solutions of this block.
   */
  public int getFloatSolutionSize() {
    return floatSolutionSize;
  }

  /**
   * Gets the number of String Set properties in solutions of this block.
   */
  public int getStringSetSolutionSize() {
    return stringSetSolutionSize;
  }

  /**
   * Gets the number of Date properties in solutions of this block.
   */
  public int getLocalDateSolutionSize() {
    return localDateSolutionSize;
  }

  /**
   * Gets the number of Time properties in solutions of this block.
   */
  public int getTimeSolutionSize() {
    return timeSolutionSize;
  }

  /**
   * Gets the number of Timestamp properties in solutions of this block.
   */
  public int getTimestampSolutionSize() {
    return timestampSolutionSize;
  }

  /**
   * Gets the number of Time with Timezone properties in solutions of this block.
   */
  public int getTimeWithTimezoneSolutionSize() {
    return timeWithTimezoneSolutionSize;
  }

  /**
   * Gets the number of Timestamp with Timezone properties in solutions of this block.
   */
  public int getTimestampWithTimezoneSolutionSize() {
    return timestampWithTimezoneSolutionSize;
  }
  
  /**
   * Gets the number of Point2D properties in solutions of this block.
   */
  public int getPoint2DSolutionSize() {
    return point2DSolutionSize;
  }

  /**
   * Gets total size of edges of paths solutions
   */
  public long getTotalPathsEdgeSize() {
    // A block without path variables reports 0, so callers can pass the result to resize
    // unchanged.
    if (pathSolutions == null) {
      return 0;
    }
    return pathSolutions.getTotalPathsEdgeSize();
  }

  /**
   * Gets total size of vertices of paths solutions
   */
  public long getTotalPathsVertexSize() {
    if (pathSolutions == null) {
      return 0;
    }
    return pathSolutions.getTotalPathsVertexSize();
  }

  /**
   * Sets the vertex table of a node in a solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the node in the solution.
   */
  public void setVertexTableIdSolution(long solutionPos, int positionInSolution, int tableIndex) {
    // These setters do not check bounds or solutionCount. The target slot must already exist,
    // through resize or earlier adds. In flat mode the index is solutionPos * nodeSolutionSize +
    // positionInSolution.
    if (isRecordAwareStorage()) {
      vertexTableSolutions.set(solutionPos, positionInSolution, tableIndex);
    } else {
      // The table-id list exists only on globalized blocks, or where a constructor supplied one.
      vertexTableSolutions.set(solutionPos * nodeSolutionSize + positionInSolution, tableIndex);
    }
  }

  /**
   * Sets the node of a node solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the node in the solution.
   */
  public void setNodeSolution(long solutionPos, int positionInSolution, int nodeId) {
    if (isRecordAwareStorage()) {
      nodeSolutions.set(solutionPos, positionInSolution, nodeId);
    } else {
      nodeSolutions.set(solutionPos * nodeSolutionSize + positionInSolution, nodeId);
    }
  }

  /**
   * Sets the edge table of an edge in a solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the edge in the solution.
   */
  public void setEdgeTableIdSolution(long solutionPos, int positionInSolution, int tableIndex) {
    if (isRecordAwareStorage()) {
      edgeTableSolutions.set(solutionPos, positionInSolution, tableIndex);
    } else {
      edgeTableSolutions.set(solutionPos * edgeSolutionSize + positionInSolution, tableIndex);
    }
  }
  /**
   * Sets the edge of an edge solution.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the edge in the solution.
   */
  public void setEdgeSolution(long solutionPos, int positionInSolution, long edgeId) {
    if (isRecordAwareStorage()) {
      edgeSolutions.set(solutionPos, positionInSolution, edgeId);
    } else {
      edgeSolutions.set(solutionPos * edgeSolutionSize + positionInSolution, edgeId);
    }
  }

  /**
   * Sets the value of the long at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the long in the solution.
   * @param value
   *  Long value to set.
   */
  public void setLongSolution(long solutionPos, int positionInSolution, long value) {
    if (isRecordAwareStorage()) {
      longSolutions.set(solutionPos, positionInSolution, value);
    } else {
      longSolutions.set(solutionPos * longSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the value of the double at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the double in the solution.
   * @param value
   *  Double value to set.
   */
  public void setDoubleSolution(long solutionPos, int positionInSolution, double value) {
    if (isRecordAwareStorage()) {
      doubleSolutions.set(solutionPos, positionInSolution, value);
    } else {
      doubleSolutions.set(solutionPos * doubleSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the value of the int at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the int in the solution.
   * @param value
   *  Int value to set.
   */
  public void setIntSolution(long solutionPos, int positionInSolution, int value) {
    if (isRecordAwareStorage()) {
      intSolutions.set(solutionPos, positionInSolution, value);
    } else {
      intSolutions.set(solutionPos * intSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the value of the String at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the String in the solution.
   * @param value
   *  String value to set.
   */
  public void setStringSolution(long solutionPos, int positionInSolution, String value) {
    // Strings always use the flat index, unlike the numeric setters, which follow the storage
    // mode.
    stringSolutions.set(solutionPos * stringSolutionSize + positionInSolution, value);
  }

  /**
   * Sets the value of the boolean at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the boolean in the solution.
   * @param value
   *  Boolean value to set.
   */
  public void setBooleanSolution(long solutionPos, int positionInSolution, boolean value) {
    if (isRecordAwareStorage()) {
      booleanSolutions.set(solutionPos, positionInSolution, value);
    } else {
      booleanSolutions.set(solutionPos * booleanSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the value of the float at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the float in the solution.
   * @param value
   *  Float value to set.
   */
  public void setFloatSolution(long solutionPos, int positionInSolution, float value) {
    if (isRecordAwareStorage()) {
      floatSolutions.set(solutionPos, positionInSolution, value);
    } else {
      floatSolutions.set(solutionPos * floatSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the set of strings at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the set of strings in the solution.
   * @param value
   *  Set of strings to set.
   */
  public void setStringSetSolution(long solutionPos, int positionInSolution, Set<String> value) {
    // String sets always use the flat index, whatever the storage mode.
    stringSetSolutions.set(solutionPos * stringSetSolutionSize + positionInSolution, value);
  }

  /**
   * Sets the date at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the date in the solution.
   * @param value
   *  Date to set.
   */
  public void setDateSolution(long solutionPos, int positionInSolution, int value) {
    if (isRecordAwareStorage()) {
      localDateSolutions.set(solutionPos, positionInSolution, value);
    } else {
      localDateSolutions.set(solutionPos * localDateSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the time at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the time in the solution.
   * @param value
   *  Time to set.
   */
  public void setTimeSolution(long solutionPos, int positionInSolution, int value) {
    if (isRecordAwareStorage()) {
      timeSolutions.set(solutionPos, positionInSolution, value);
    } else {
      timeSolutions.set(solutionPos * timeSolutionSize + positionInSolution, value);
    }
  }

  /**
   * Sets the timestamp at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the timestamp in the solution.
   * @param value
   *  Timestamp to set.
   */
  public void setTimestampSolution(long solutionPos, int positionInSolution, long value) {
    if (isRecordAwareStorage()) {
      timestampSolutions.set(solutionPos, positionInSolution, value);
    } else {
      timestampSolutions.set(solutionPos * timestampSolutionSize + positionInSolution, value);
    }
  }
  
  /**
   * Sets the time-with-timezone at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the time-with-timezone in the solution.
   * @param offsetTime
   *  Time-with-timezone to set represented by a java.time.OffsetTime object.
   */
  public void setTimeWithTimezoneSolution(long solutionPos, int positionInSolution, OffsetTime offsetTime) {
    // The OffsetTime is split by the two-list structure into a time part and an offset part. The
    // getters return those parts separately.
    if (isRecordAwareStorage()) {
      timeWithTimezoneSolutions.setTimeWithTimezoneSolution(solutionPos, positionInSolution, offsetTime);
    } else {
      timeWithTimezoneSolutions.setTimeWithTimezoneSolution(
          solutionPos * timeWithTimezoneSolutionSize + positionInSolution, offsetTime);
    }
  }
  
  /**
   * Sets the timestamp-with-timezone at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the timestamp-with-timezone in the solution.
   * @param offsetDateTime
   *  Timestamp-with-timezone to set represented by a java.time.OffsetDateTime object.
   */
  public void setTimestampWithTimezoneSolution(long solutionPos, int positionInSolution, OffsetDateTime offsetDateTime) {
    if (isRecordAwareStorage()) {
      timestampWithTimezoneSolutions.setTimestampWithTimezoneSolution(solutionPos, positionInSolution, offsetDateTime);
    } else {
      timestampWithTimezoneSolutions.setTimestampWithTimezoneSolution(
          solutionPos * timestampWithTimezoneSolutionSize + positionInSolution, offsetDateTime);
    }
  }

  /**
   * Sets the Point2D at position positionInSolution
   * for solution solutionPos.
   *
   * @param solutionPos
   *  Position of the solution in this block.
   * @param positionInSolution
   *  Position of the Point2D in the solution.
   * @param point2D
   *  Point2D to set.
   */
  public void setPoint2DSolutions(long solutionPos, int positionInSolution, Point2D point2D) {
    // The Point2D is split into longitude and latitude by the point list.
    if (isRecordAwareStorage()) {
      point2DSolutions.setPointSolution(solutionPos, positionInSolution, point2D);
    } else {
      point2DSolutions.setPointSolution(solutionPos * point2DSolutionSize + positionInSolution, point2D);
    }
  }

  /**
   * Adds a table to the vertexTableSolution
   *
   * @param tableIndex
   *  Index of the table the VertexID belongs to
   */
  public void addVertexTable(int tableIndex) {
    // The add methods append at the end of a list and do not touch solutionCount. Callers must add
    // each solution's values in slot order, exactly the per-type size many per solution, and call
    // increaseSolutionCount once per solution. Otherwise later index arithmetic no longer lines
    // up.
    vertexTableSolutions.add(tableIndex);
  }

  /**
   * Adds a vertexID to the currentSolution
   *
   * @param nodeId id of the vertex
   */
  public void addNode(int nodeId) {
    nodeSolutions.add(nodeId);
  }

  /**
   * Adds a table to edgeTableSolutions.
   *
   * @param tableIndex
   *  Index of the table the edge belongs to.
   */
  public void addEdgeTable(int tableIndex) {
    // Appends a table id. This needs edgeTableSolutions, which exists only on globalized blocks
    // unless supplied by a constructor.
    edgeTableSolutions.add(tableIndex);
  }

  /**
   * Adds edgeID to the currentSolution
   *
   * @param edgeId id of the edge
   */
  public void addEdge(long edgeId) {
    edgeSolutions.add(edgeId);
  }
  
  /**
   * Sets the edge at position dstPositionInSolution of the solution dstSolutionPos.
   *
   * @param dstSolutionPos
   *  Position of the solution in this block.
   * @param dstPositionInSolution
   *  Position of the edge in the solution.
   */
  public void addEdge(long edgeId, long dstSolutionPos, int dstPositionInSolution) {
    // Despite the name, this overwrites an existing slot rather than appending, so the destination
    // solution must already be allocated.
    if (isRecordAwareStorage()) {
      edgeSolutions.set(dstSolutionPos, dstPositionInSolution, edgeId);
    } else {
      edgeSolutions.set(dstSolutionPos * edgeSolutionSize + dstPositionInSolution, edgeId);
    }
  }

  /**
   * Adds the start of a new path solution to the solution block.
   *
   */
  public void addPathStart() {
    // A path is built by addPathStart, then vertices and edges through addVertexToPath and
    // addEdgeToPath, then addPathEnd. Paths must be added in flat order, pathSolutionSize per
    // solution.
    pathSolutions.addPathStart();
  }

  /**
   * Stops the current path solution.
   *
   */
  public void addPathEnd() {
    pathSolutions.addPathEnd();
  }

  /**
   * Adds a vertex at the end of current path solution.
   *
   */
  public void addVertexToPath(int vertexId, int vertexTableId) {
    pathSolutions.addVertex(vertexId, vertexTableId);
  }

  /**
   * Adds an edge at the end of current path solution.
   *
   */
  public void addEdgeToPath(long edgeId, int edgeTableId) {
    pathSolutions.addEdge(edgeId, edgeTableId);
  }

  /**
   * Adds a long to the longSolution
   *
   * @param value value of the long to be added
   */
  public void addLong(long value) {
    longSolutions.add(value);
  }

  /**
   * Adds an double to the doubleSolution
   *
   * @param value value of the double to be added
   */
  public void addDouble(double value) {
    doubleSolutions.add(value);
  }

  /**
   * Adds an int to the intSolution
   *
   * @param value value of the int to be added
   */
  public void addInt(int value) {
    intSolutions.add(value);
  }

  /**
   * Adds a String to the stringSolution
   *
   * @param value String value to be added
   */
  public void addString(String value) {
    stringSolutions.add(value);
  }

  /**
   * Adds an boolean to the booleanSolution
   *
   * @param value value of the boolean to be added
   */
  public void addBoolean(boolean value) {
    booleanSolutions.add(value);
  }

  /**
   * Adds a float to the floatSolution
   *
   * @param value value of the float to be added
   */
  public void addFloat(float value) {
    floatSolutions.add(value);
  }

  /**
   * Adds a string set to the stringSetSolution
   *
   * @param value string set to be added
   */
  public void addStringSet(Set<String> value) {
    stringSetSolutions.add(value);
  }

  /**
   * Adds a date to the dateSolution
   *
   * @param value date to be added
   */
  public void addDate(int value) {
    localDateSolutions.add(value);
  }

  /**
   * Adds a time to the timeSolution
   *
   * @param value time to be added
   */
  public void addTime(int value) {
    timeSolutions.add(value);
  }

  /**
   * Adds timestamp to the timestampSolution
   *
   * @param value timestamp to be added
   */
  public void addTimestamp(long value) {
    timestampSolutions.add(value);
  }

  /**
   * Adds a time-with-timezone to the timeWithTimezoneSolution
   *
   * @param offsetTime time-with-timezone to be added
   */
  public void addTimeWithTimezone(OffsetTime offsetTime) {
    timeWithTimezoneSolutions.addTimeWithTimezone(offsetTime);
  }

  /**
   * Adds a timestamp-with-timezone to the timestampWithTimezoneSolutions
   *
   * @param offsetDateTime timestamp-with-timezone to be added
   */
  public void addTimestampWithTimezone(OffsetDateTime offsetDateTime) {
    timestampWithTimezoneSolutions.addTimestampWithTimezone(offsetDateTime);
  }

  /**
   * Adds a Point2D to the point2DSolutions
   *
   * @param point2D Point2D to be added
   */
  public void addPoint2D(Point2D point2D) {
    // X is stored as longitude and Y as latitude, so the two lists must receive exactly one value
    // each per point to stay aligned.
    point2DSolutions.addLongitude(point2D.getX());
    point2DSolutions.addLatitude(point2D.getY());
  }

  /**
   * Checks if a node is in a solution.
   */
  public boolean isNodeInSolution(long solutionPos, GmVertexTable table, int nodeId) {
    // Tables are compared by identity. A node matches only if the slot's table is the same object
    // as table and the stored id equals nodeId, because the same id can name different vertices in
    // different tables.
    assert !isGlobalized; // check only for non globalized solutions
    assert nodeSolutions != null;
    assert solutionPos < solutionCount;
    // Only slots whose signature table is the given table are compared. This needs a
    // non-globalized block, where the table of a slot is fixed by the signature.
    for (int i = 0; i < nodeSolutionSize; i++) {
      if (table == vertexTables.get(i)) {
        int id = isRecordAwareStorage() ? nodeSolutions.get(solutionPos, i) :
            nodeSolutions.get(solutionPos * nodeSolutionSize + i);
        if (id == nodeId) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if an edge is in a solution.
   */
  public boolean isEdgeInSolution(long solutionPos, GmEdgeTable table, long edgeId) {
    assert !isGlobalized; // check only for non globalized solutions
    assert edgeSolutions != null;
    assert solutionPos < solutionCount;
    for (int i = 0; i < edgeSolutionSize; i++) {
      // As for nodes, only slots of the same edge table object are compared.
      if (table == edgeTables.get(i)) {
        long id = isRecordAwareStorage() ? edgeSolutions.get(solutionPos, i) :
            edgeSolutions.get(solutionPos * edgeSolutionSize + i);
        if (id == edgeId) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if vertices in a solution are all different.
   */
  public boolean areVerticesAllDifferent(long solutionPos, GmVertexTable table, int newVertex,
      int[] existingVertexPositions) {
    assert !isGlobalized; // check only for non globalized solutions
    assert nodeSolutions != null;
    assert solutionPos < solutionCount;
    // This checks two things in one pass. The new vertex must differ from every listed slot, and
    // the listed slots must differ pairwise. Positions appear once each, so j starts after i. An
    // empty position array returns true.
    for (int i = 0; i < existingVertexPositions.length; i++) {
      int pos1 = existingVertexPositions[i];
      int vertex1 = isRecordAwareStorage() ? nodeSolutions.get(solutionPos, pos1) :
          nodeSolutions.get(solutionPos * nodeSolutionSize + pos1);
      GmVertexTable table1 = vertexTables.get(pos1);

      // When table is null, as passed by the two-block overload, this is never true for a non-null
      // slot table. Only the pairwise part then runs.
      if (table == table1 && vertex1 == newVertex) {
        return false;
      }

      // check if all vertices are different at positions existingVertexPositions[i] and existingVertexPositions[j]
      for (int j = i + 1; j < existingVertexPositions.length; j++) {
        int pos2 = existingVertexPositions[j];
        int vertex2 = isRecordAwareStorage() ? nodeSolutions.get(solutionPos, pos2) :
            nodeSolutions.get(solutionPos * nodeSolutionSize + pos2);

        if (table1 == vertexTables.get(pos2) && vertex1 == vertex2) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks if edges in a solution are all different.
   */
  public boolean areEdgesAllDifferent(long solutionPos, GmEdgeTable newTable1, long newEdge1, GmEdgeTable newTable2,
      long newEdge2, boolean checkTwoEdges, int[] existingEdgePositions) {
    assert !isGlobalized; // check only for non globalized solutions
    assert edgeSolutions != null;
    assert solutionPos < solutionCount;
    // When two new edges are added at once, they must not be the same edge of the same table. With
    // checkTwoEdges false, newEdge2 is only compared against existing slots.
    if (checkTwoEdges && (newTable1 == newTable2) && newEdge1 == newEdge2) {
      return false;
    }

    for (int i = 0; i < existingEdgePositions.length; i++) {
      int pos1 = existingEdgePositions[i];
      long edge1 = isRecordAwareStorage() ? edgeSolutions.get(solutionPos, pos1) :
          edgeSolutions.get(solutionPos * edgeSolutionSize + pos1);
      GmEdgeTable table1 = edgeTables.get(pos1);


      // Both new edges are compared against every existing slot. Passing null tables, as the
      // two-block overload does, disables these checks.
      if (table1 == newTable1 && edge1 == newEdge1) {
        return false;
      }

      if (table1 == newTable2 && edge1 == newEdge2) {
        return false;
      }

      // Pairwise check among existing slots, each unordered pair visited once.
      for (int j = i + 1; j < existingEdgePositions.length; j++) {
        int pos2 = existingEdgePositions[j];
        long edge2 = isRecordAwareStorage() ? edgeSolutions.get(solutionPos, pos2) :
            edgeSolutions.get(solutionPos * edgeSolutionSize + pos2);
        GmEdgeTable table2 = edgeTables.get(pos2);


        if (table1 == table2 && edge1 == edge2) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks if vertices in a solution of the current solution block (left solution) and a solution in the right solution
   * block are all different.
   */
  public boolean areVerticesAllDifferent(long leftSolPos, long rightSolPos, int[] existingLeftVertexPositions,
      int[] existingRightVertexPositions,
      SolutionBlock rightSols) {
    assert !isGlobalized; // check only for non globalized solutions
    assert nodeSolutions != null;
    assert rightSols.nodeSolutions != null;
    assert leftSolPos < solutionCount;
    assert rightSolPos < rightSols.solutionCount;

    // First each side is checked on its own, with no new vertex: null and -1 skip the new-vertex
    // test. Then every left slot is compared with every right slot.
    if (!areVerticesAllDifferent(leftSolPos, null, -1, existingLeftVertexPositions)) {
      return false;
    }

    if (!rightSols.areVerticesAllDifferent(rightSolPos, null, -1, existingRightVertexPositions)) {
      return false;
    }


    for (int i = 0; i < existingLeftVertexPositions.length; i++) {
      int leftPos = existingLeftVertexPositions[i];
      // The storage mode of this block decides how the right block is read as well. Both blocks
      // are expected to share the same kind of context.
      int leftVertex = isRecordAwareStorage() ? nodeSolutions.get(leftSolPos, leftPos) :
          nodeSolutions.get(leftSolPos * nodeSolutionSize + leftPos);
      GmVertexTable leftTable = vertexTables.get(leftPos);

      for (int j = 0; j < existingRightVertexPositions.length; j++) {
        int rightPos = existingRightVertexPositions[j];
        int rightVertex =
            isRecordAwareStorage() ? rightSols.nodeSolutions.get(rightSolPos, rightPos) :
                rightSols.nodeSolutions.get(rightSolPos * rightSols.nodeSolutionSize + rightPos);
        GmVertexTable rightTable = rightSols.vertexTables.get(rightPos);


        // Vertices from the two sides are equal only when both the table object and the id match.
        if (leftTable == rightTable && leftVertex == rightVertex) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks if edges in a solution of the current solution block (left solution) and a solution in the right solution
   * block are all different.
   */
  public boolean areEdgesAllDifferent(long leftSolPos, long rightSolPos, int[] existingLeftEdgePositions,
      int[] existingRightEdgePositions,
      SolutionBlock rightSols) {
    assert !isGlobalized; // check only for non globalized solutions
    assert edgeSolutions != null;
    assert rightSols.edgeSolutions != null;
    assert leftSolPos < solutionCount;
    assert rightSolPos < rightSols.solutionCount;

    // null tables and checkTwoEdges false leave only the pairwise checks inside each side.
    if (!areEdgesAllDifferent(leftSolPos, null, -1, null, -1, false, existingLeftEdgePositions)) {
      return false;
    }

    if (!rightSols.areEdgesAllDifferent(rightSolPos, null, -1, null, -1, false, existingRightEdgePositions)) {
      return false;
    }

    for (int i = 0; i < existingLeftEdgePositions.length; i++) {
      int leftPos = existingLeftEdgePositions[i];
      long leftEdge = isRecordAwareStorage() ? edgeSolutions.get(leftSolPos, leftPos) :
          edgeSolutions.get(leftSolPos * edgeSolutionSize + leftPos);
      GmEdgeTable leftTable = edgeTables.get(leftPos);

      for (int j = 0; j < existingRightEdgePositions.length; j++) {
        int rightPos = existingRightEdgePositions[j];
        // The right block is read using this block's storage mode.
        long rightEdge = isRecordAwareStorage() ? rightSols.edgeSolutions.get(rightSolPos, rightPos) :
                rightSols.edgeSolutions.get(rightSolPos * rightSols.edgeSolutionSize + rightPos);
        GmEdgeTable rightTable = rightSols.edgeTables.get(rightPos);

        if (leftTable == rightTable && leftEdge == rightEdge) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Adds the values in the solution at solutionPos to the solution block outSolutionsSet.
   *
   * @param outSolutionsSet
   *   the solution block containing the extracted solution data
   * @param solutionPos
   *   the position of the solution inside the current block
   * @param posInfo
   *   the position vector describing the selected columns
   */
  public void addSolution(SolutionBlock outSolutionsSet, long solutionPos, CopySolutionPosInfo posInfo) {
    // The default adds exactly one output solution per call.
    addSolution(outSolutionsSet, solutionPos, posInfo, true);
  }

  /**
   * Adds the values in the solution at solutionPos to the solution block outSolutionsSet.
   *
   * @param outSolutionsSet
   *   the solution block containing the extracted solution data
   * @param solutionPos
   *   the position of the solution inside the current block
   * @param posInfo
   *   the position vector describing the selected columns
   * @param increaseSolutionCount
   *   if true, increase solution count by 1
   */
  public void addSolution(SolutionBlock outSolutionsSet, long solutionPos, CopySolutionPosInfo posInfo,
      boolean increaseSolutionCount) {
    assert !isGlobalized; // only meant for non globalized solutions
    assert solutionPos < solutionCount;
    // With false, the values are appended to the solution the caller is currently building. This
    // lets several sources contribute columns to one output solution, and the caller counts the
    // solution once.
    if (increaseSolutionCount) {
      outSolutionsSet.increaseSolutionCount();
    }
    // Only the positions chosen by posInfo are copied, appended in posInfo order, so the output
    // block's slot order is the order of those arrays. The output must have a list for every type
    // this block has.
    if (vertexTableSolutions != null) {
      // On a non-globalized block this list is null unless a constructor supplied it, which is why
      // the null check guards the copy.
      BigIntSegmentRecordList outVertexTableSolutions = outSolutionsSet.getVertexTableSolutions();
      int[] nodePositions = posInfo.getVertexPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < nodePositions.length; i++) {
          outVertexTableSolutions.add(vertexTableSolutions.get(solutionPos, nodePositions[i]));
        }
      } else {
        // Flat base index of the source solution. For example, solution 7 with 3 nodes starts at
        // 21.
        long pos = solutionPos * nodeSolutionSize;
        for (int i = 0; i < nodePositions.length; i++) {
          outVertexTableSolutions.add(vertexTableSolutions.get(pos + nodePositions[i]));
        }
      }
    }
    if (nodeSolutions != null) {
      BigIntSegmentRecordList outNodeSolutions = outSolutionsSet.getNodeSolutions();
      int[] nodePositions = posInfo.getVertexPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < nodePositions.length; i++) {
          outNodeSolutions.add(nodeSolutions.get(solutionPos, nodePositions[i]));
        }
      } else {
        long pos = solutionPos * nodeSolutionSize;
        for (int i = 0; i < nodePositions.length; i++) {
          outNodeSolutions.add(nodeSolutions.get(pos + nodePositions[i]));
        }
      }
    }
    if (edgeTableSolutions != null) {
      BigIntSegmentRecordList outEdgeTableSolutions = outSolutionsSet.getEdgeTableSolutions();
      int[] edgePositions = posInfo.getEdgePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < edgePositions.length; i++) {
          outEdgeTableSolutions.add(edgeTableSolutions.get(solutionPos, edgePositions[i]));
        }
      } else {
        long pos = solutionPos * edgeSolutionSize;
        for (int i = 0; i < edgePositions.length; i++) {
          outEdgeTableSolutions.add(edgeTableSolutions.get(pos + edgePositions[i]));
        }
      }
    }
    if (edgeSolutions != null) {
      BigLongSegmentRecordList outEdgeSolutions = outSolutionsSet.getEdgeSolutions();
      int[] edgePositions = posInfo.getEdgePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < edgePositions.length; i++) {
          outEdgeSolutions.add(edgeSolutions.get(solutionPos, edgePositions[i]));
        }
      } else {
        long pos = solutionPos * edgeSolutionSize;
        for (int i = 0; i < edgePositions.length; i++) {
          outEdgeSolutions.add(edgeSolutions.get(pos + edgePositions[i]));
        }
      }
    }
    if (pathSolutions != null) {
      BigPathSegmentList outPathSolutions = outSolutionsSet.getPathSolutions();
      int[] pathPositions = posInfo.getPathPositions();
      long pos = solutionPos * pathSolutionSize;
      for (int i = 0; i < pathPositions.length; i++) {
        // The whole path at the chosen slot is appended to the output path list, not just an
        // index.
        outPathSolutions.addPath(pathSolutions, pos + pathPositions[i]);
      }
    }
    if (longSolutions != null) {
      BigLongSegmentRecordList outLongSolutions = outSolutionsSet.getLongSolutions();
      int[] longPositions = posInfo.getLongPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < longPositions.length; i++) {
          outLongSolutions.add(longSolutions.get(solutionPos, longPositions[i]));
        }
      } else {
        long pos = solutionPos * longSolutionSize;
        for (int i = 0; i < longPositions.length; i++) {
          outLongSolutions.add(longSolutions.get(pos + longPositions[i]));
        }
      }
    }
    if (doubleSolutions != null) {
      BigDoubleSegmentRecordList outDoubleSolutions = outSolutionsSet.getDoubleSolutions();
      int[] doublePositions = posInfo.getDoublePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < doublePositions.length; i++) {
          outDoubleSolutions.add(doubleSolutions.get(solutionPos, doublePositions[i]));
        }
      } else {
        long pos = solutionPos * doubleSolutionSize;
        for (int i = 0; i < doublePositions.length; i++) {
          outDoubleSolutions.add(doubleSolutions.get(pos + doublePositions[i]));
        }
      }
    }
    if (intSolutions != null) {
      BigIntSegmentRecordList outIntSolutions = outSolutionsSet.getIntSolutions();
      int[] intPositions = posInfo.getIntPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < intPositions.length; i++) {
          outIntSolutions.add(intSolutions.get(solutionPos, intPositions[i]));
        }
      } else {
        long pos = solutionPos * intSolutionSize;
        for (int i = 0; i < intPositions.length; i++) {
          outIntSolutions.add(intSolutions.get(pos + intPositions[i]));
        }
      }
    }
    if (stringSolutions != null) {
      BigStringSegmentList outStringSolutions = outSolutionsSet.getStringSolutions();
      int[] stringPositions = posInfo.getStringPositions();
      long pos = solutionPos * stringSolutionSize;
      for (int i = 0; i < stringPositions.length; i++) {
        outStringSolutions.add(stringSolutions.get(pos + stringPositions[i]));
      }
    }
    if (booleanSolutions != null) {
      BigBooleanSegmentRecordList outBooleanSolutions = outSolutionsSet.getBooleanSolutions();
      int[] booleanPositions = posInfo.getBooleanPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < booleanPositions.length; i++) {
          outBooleanSolutions.add(booleanSolutions.get(solutionPos, booleanPositions[i]));
        }
      } else {
        long pos = solutionPos * booleanSolutionSize;
        for (int i = 0; i < booleanPositions.length; i++) {
          outBooleanSolutions.add(booleanSolutions.get(pos + booleanPositions[i]));
        }
      }
    }
    if (floatSolutions != null) {
      BigFloatSegmentRecordList outFloatSolutions = outSolutionsSet.getFloatSolutions();
      int[] floatPositions = posInfo.getFloatPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < floatPositions.length; i++) {
          outFloatSolutions.add(floatSolutions.get(solutionPos, floatPositions[i]));
        }
      } else {
        long pos = solutionPos * floatSolutionSize;
        for (int i = 0; i < floatPositions.length; i++) {
          outFloatSolutions.add(floatSolutions.get(pos + floatPositions[i]));
        }
      }
    }
    if (stringSetSolutions != null) {
      BigObjectList<Set<String>> outStringSetSolutions = outSolutionsSet.getStringSetSolutions();
      int[] stringSetPositions = posInfo.getStringSetPositions();
      long pos = solutionPos * stringSetSolutionSize;
      for (int i = 0; i < stringSetPositions.length; i++) {
        outStringSetSolutions.add(stringSetSolutions.get(pos + stringSetPositions[i]));
      }
    }
    if (localDateSolutions != null) {
      BigIntSegmentRecordList outLocalDateSolutions = outSolutionsSet.getLocalDateSolutions();
      int[] localDatePositions = posInfo.getLocalDatePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < localDatePositions.length; i++) {
          outLocalDateSolutions.add(localDateSolutions.get(solutionPos, localDatePositions[i]));
        }
      } else {
        long pos = solutionPos * localDateSolutionSize;
        for (int i = 0; i < localDatePositions.length; i++) {
          outLocalDateSolutions.add(localDateSolutions.get(pos + localDatePositions[i]));
        }
      }
    }
    if (timeSolutions != null) {
      BigIntSegmentRecordList outTimeSolutions = outSolutionsSet.getTimeSolutions();
      int[] timePositions = posInfo.getTimePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < timePositions.length; i++) {
          outTimeSolutions.add(timeSolutions.get(solutionPos, timePositions[i]));
        } 
      } else {
        long pos = solutionPos * timeSolutionSize;
        for (int i = 0; i < timePositions.length; i++) {
          outTimeSolutions.add(timeSolutions.get(pos + timePositions[i]));
        }
      }
    }
    if (timestampSolutions != null) {
      BigLongSegmentRecordList outTimestampSolutions = outSolutionsSet.getTimestampSolutions();
      int[] timestampPositions = posInfo.getTimestampPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < timestampPositions.length; i++) {
          outTimestampSolutions.add(timestampSolutions.get(solutionPos, timestampPositions[i]));
        }
      } else {
        long pos = solutionPos * timestampSolutionSize;
        for (int i = 0; i < timestampPositions.length; i++) {
          outTimestampSolutions.add(timestampSolutions.get(pos + timestampPositions[i]));
        }
      }
    }
    if (timeWithTimezoneSolutions != null) {
      TwoListBigTimeWithTimezoneList outTimeWithTimezoneSolutions = outSolutionsSet.getTimeWithTimezoneSolutions();
      int[] timeWithTimezonePositions = posInfo.getTimeWithTimezonePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < timeWithTimezonePositions.length; i++) {
          // Time and offset are appended together so the output's two lists stay aligned per
          // value.
          outTimeWithTimezoneSolutions.addTime(timeWithTimezoneSolutions.getTime(solutionPos,
              timeWithTimezonePositions[i]));
          outTimeWithTimezoneSolutions.addOffset(timeWithTimezoneSolutions.getOffset(solutionPos,
              timeWithTimezonePositions[i]));
        }
      } else {
        long pos = solutionPos * timeWithTimezoneSolutionSize;
        for (int i = 0; i < timeWithTimezonePositions.length; i++) {
          outTimeWithTimezoneSolutions.addTime(timeWithTimezoneSolutions.getTime(
              pos + timeWithTimezonePositions[i]));
          outTimeWithTimezoneSolutions.addOffset(timeWithTimezoneSolutions.getOffset(
              pos + timeWithTimezonePositions[i]));
        }
      }
    }
    if (timestampWithTimezoneSolutions != null) {
      TwoListBigTimestampWithTimezoneList outTimestampWithTimezoneSolutions = outSolutionsSet.getTimestampWithTimezoneSolutions();
      int[] timestampWithTimezonePositions = posInfo.getTimestampWithTimezonePositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < timestampWithTimezonePositions.length; i++) {
          outTimestampWithTimezoneSolutions.addTimestamp(timestampWithTimezoneSolutions.getTimestamp(solutionPos,
              timestampWithTimezonePositions[i]));
          outTimestampWithTimezoneSolutions.addOffset(timestampWithTimezoneSolutions.getOffset(solutionPos,
              timestampWithTimezonePositions[i]));
        }
      } else {
        long pos = solutionPos * timestampWithTimezoneSolutionSize;
        for (int i = 0; i < timestampWithTimezonePositions.length; i++) {
          outTimestampWithTimezoneSolutions.addTimestamp(timestampWithTimezoneSolutions.getTimestamp(
              pos + timestampWithTimezonePositions[i]));
          outTimestampWithTimezoneSolutions.addOffset(timestampWithTimezoneSolutions.getOffset(
              pos + timestampWithTimezonePositions[i]));
        }
      }
    }
    if (point2DSolutions != null) {
      TwoListBigPoint2DList outPoint2DSolutions = outSolutionsSet.getPoint2DSolutions();
      int[] point2DPositions = posInfo.getPoint2DPositions();
      if (isRecordAwareStorage()) {
        for (int i = 0; i < point2DPositions.length; i++) {
          // Latitude is appended before longitude here, while addPoint2D appends longitude first.
          // Each goes to its own list, so only the per-list counts must match.
          outPoint2DSolutions.addLatitude(point2DSolutions.getLatitude(solutionPos, point2DPositions[i]));
          outPoint2DSolutions.addLongitude(point2DSolutions.getLongitude(solutionPos, point2DPositions[i]));
        }
      } else {
        long pos = solutionPos * point2DSolutionSize;
        for (int i = 0; i < point2DPositions.length; i++) {
          outPoint2DSolutions.addLatitude(point2DSolutions.getLatitude(pos + point2DPositions[i]));
          outPoint2DSolutions.addLongitude(point2DSolutions.getLongitude(pos + point2DPositions[i]));
        }
      }
    }

  }

  public void copySolution(SolutionBlock outSolutionBlock, long srcPos, long dstPos) {
    copySolution(outSolutionBlock, srcPos, dstPos, 0);
  }

  public void copySolution(SolutionBlock outSolutionBlock, long srcPos, long dstPos, long pathOffset) {
    // Unlike addSolution, this overwrites slots in place. The output block must already hold
    // dstPos + 1 solutions, usually through resize, and both blocks must have the same per-type
    // sizes.
    assert 0 <= srcPos && srcPos < this.getSolutionCount();
    assert 0 <= dstPos && dstPos < outSolutionBlock.getSolutionCount();
    // The reverse flag is a block-wide setting. Copying any single solution makes the output take
    // this block's flag.
    outSolutionBlock.setPathStoredInReverseOrder(isPathStoredInReverseOrder());

    if (vertexTableSolutions != null) {
      BigIntSegmentRecordList outVertexTableSolutions = outSolutionBlock.getVertexTableSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < nodeSolutionSize; i++) {
          outVertexTableSolutions.set(dstPos, i, vertexTableSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * nodeSolutionSize;
        long sPos = srcPos * nodeSolutionSize;
        for (int i = 0; i < nodeSolutionSize; i++) {
          outVertexTableSolutions.set(dPos + i, vertexTableSolutions.get(sPos + i));
        }
      }
    }

    if (nodeSolutions != null) {
      BigIntSegmentRecordList outNodeSolutions = outSolutionBlock.getNodeSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < nodeSolutionSize; i++) {
          outNodeSolutions.set(dstPos, i, nodeSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * nodeSolutionSize;
        long sPos = srcPos * nodeSolutionSize;
        for (int i = 0; i < nodeSolutionSize; i++) {
          outNodeSolutions.set(dPos + i, nodeSolutions.get(sPos + i));
        }
      }
    }

    if (edgeTableSolutions != null) {
      BigIntSegmentRecordList outEdgeTableSolutions = outSolutionBlock.getEdgeTableSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < edgeSolutionSize; i++) {
          outEdgeTableSolutions.set(dstPos, i, edgeTableSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * edgeSolutionSize;
        long sPos = srcPos * edgeSolutionSize;
        for (int i = 0; i < edgeSolutionSize; i++) {
          outEdgeTableSolutions.set(dPos + i, edgeTableSolutions.get(sPos + i));
        }
      }
    }
    if (edgeSolutions != null) {
      BigLongSegmentRecordList outEdgeSolutions = outSolutionBlock.getEdgeSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < edgeSolutionSize; i++) {
          outEdgeSolutions.set(dstPos, i, edgeSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * edgeSolutionSize;
        long sPos = srcPos * edgeSolutionSize;
        for (int i = 0; i < edgeSolutionSize; i++) {
          outEdgeSolutions.set(dPos + i, edgeSolutions.get(sPos + i));
        }
      }
    }

    if (pathSolutions != null) {
      BigPathSegmentList outPathSolutions = outSolutionBlock.getPathSolutions();
      long sPos = srcPos * pathSolutionSize;
      long dPos = dstPos * pathSolutionSize;
      for (int i = 0; i < pathSolutionSize; i++) {
        // pathOffset is passed through to the path list. The single-offset overload uses 0.
        outPathSolutions.copyFromSource(pathSolutions, sPos + i, dPos + i, pathOffset);
      }
    }

    if (longSolutions != null) {
      BigLongSegmentRecordList outLongSolutions = outSolutionBlock.getLongSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < longSolutionSize; i++) {
          outLongSolutions.set(dstPos, i, longSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * longSolutionSize;
        long sPos = srcPos * longSolutionSize;
        for (int i = 0; i < longSolutionSize; i++) {
          outLongSolutions.set(dPos + i, longSolutions.get(sPos + i));
        }
      }
    }

    if (doubleSolutions != null) {
      BigDoubleSegmentRecordList outDoubleSolutions = outSolutionBlock.getDoubleSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < doubleSolutionSize; i++) {
          outDoubleSolutions.set(dstPos, i, doubleSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * doubleSolutionSize;
        long sPos = srcPos * doubleSolutionSize;
        for (int i = 0; i < doubleSolutionSize; i++) {
          outDoubleSolutions.set(dPos + i, doubleSolutions.get(sPos + i));
        }
      }
    }

    if (intSolutions != null) {
      BigIntSegmentRecordList outIntSolutions = outSolutionBlock.getIntSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < intSolutionSize; i++) {
          outIntSolutions.set(dstPos, i, intSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * intSolutionSize;
        long sPos = srcPos * intSolutionSize;
        for (int i = 0; i < intSolutionSize; i++) {
          outIntSolutions.set(dPos + i, intSolutions.get(sPos + i));
        }
      }
    }

    if (stringSolutions != null) {
      BigStringSegmentList outStringSolutions = outSolutionBlock.getStringSolutions();
      long srcSolutionPos = srcPos * stringSolutionSize;
      // The destination index uses the output block's string size, but the source index and the
      // loop length use this block's string size. The two blocks must have the same string count
      // per solution, or the copied strings land on the wrong positions.
      long dstSolutionPos = dstPos * outSolutionBlock.stringSolutionSize;
      for (long i = srcSolutionPos; i < srcSolutionPos + stringSolutionSize; i++) {
        outStringSolutions.set(dstSolutionPos, stringSolutions.get(i));
        dstSolutionPos++;
      }
    }

    if (booleanSolutions != null) {
      BigBooleanSegmentRecordList outBooleanSolutions = outSolutionBlock.getBooleanSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < booleanSolutionSize; i++) {
          outBooleanSolutions.set(dstPos, i, booleanSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * booleanSolutionSize;
        long sPos = srcPos * booleanSolutionSize;
        for (int i = 0; i < booleanSolutionSize; i++) {
          outBooleanSolutions.set(dPos + i, booleanSolutions.get(sPos + i));
        }
      }
    }

    if (floatSolutions != null) {
      BigFloatSegmentRecordList outFloatSolutions = outSolutionBlock.getFloatSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < floatSolutionSize; i++) {
          outFloatSolutions.set(dstPos, i, floatSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * floatSolutionSize;
        long sPos = srcPos * floatSolutionSize;
        for (int i = 0; i < floatSolutionSize; i++) {
          outFloatSolutions.set(dPos + i, floatSolutions.get(sPos + i));
        }
      }
    }
    if (stringSetSolutions != null) {
      BigObjectList<Set<String>> outStringSetSolutions = outSolutionBlock.getStringSetSolutions();
      long srcSolutionPos = srcPos * stringSetSolutionSize;
      // As with strings, the destination stride comes from the output block and the source stride
      // comes from this block. Both blocks need equal string-set counts per solution.
      long dstSolutionPos = dstPos * outSolutionBlock.stringSetSolutionSize;
      for (long i = srcSolutionPos; i < srcSolutionPos + stringSetSolutionSize; i++) {
        outStringSetSolutions.set(dstSolutionPos, stringSetSolutions.get(i));
        dstSolutionPos++;
      }
    }

    if (localDateSolutions != null) {
      BigIntSegmentRecordList outDateSolutions = outSolutionBlock.getLocalDateSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < localDateSolutionSize; i++) {
          outDateSolutions.set(dstPos, i, localDateSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * localDateSolutionSize;
        long sPos = srcPos * localDateSolutionSize;
        for (int i = 0; i < localDateSolutionSize; i++) {
          outDateSolutions.set(dPos + i, localDateSolutions.get(sPos + i));
        }
      }
    }

    if (timeSolutions != null) {
      BigIntSegmentRecordList outTimeSolutions = outSolutionBlock.getTimeSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < timeSolutionSize; i++) {
          outTimeSolutions.set(dstPos, i, timeSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * timeSolutionSize;
        long sPos = srcPos * timeSolutionSize;
        for (int i = 0; i < timeSolutionSize; i++) {
          outTimeSolutions.set(dPos + i, timeSolutions.get(sPos + i));
        }
      }
    }

    if (timestampSolutions != null) {
      BigLongSegmentRecordList outTimestampSolutions = outSolutionBlock.getTimestampSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < timestampSolutionSize; i++) {
          outTimestampSolutions.set(dstPos, i, timestampSolutions.get(srcPos, i));
        }
      } else {
        long dPos = dstPos * timestampSolutionSize;
        long sPos = srcPos * timestampSolutionSize;
        for (int i = 0; i < timestampSolutionSize; i++) {
          outTimestampSolutions.set(dPos + i, timestampSolutions.get(sPos + i));
        }
      }
    }

    if (timeWithTimezoneSolutions != null) {
      TwoListBigTimeWithTimezoneList outTimeWithTimezoneSolutions = outSolutionBlock.getTimeWithTimezoneSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < timeWithTimezoneSolutionSize; i++) {
          outTimeWithTimezoneSolutions.setTime(dstPos, i, timeWithTimezoneSolutions.getTime(srcPos, i));
          outTimeWithTimezoneSolutions.setOffset(dstPos, i, timeWithTimezoneSolutions.getOffset(srcPos, i));
        }
      } else {
        long dPos = dstPos * timeWithTimezoneSolutionSize;
        long sPos = srcPos * timeWithTimezoneSolutionSize;
        for (int i = 0; i < timeWithTimezoneSolutionSize; i++) {
          outTimeWithTimezoneSolutions.setTime(dPos + i, timeWithTimezoneSolutions.getTime(sPos + i));
          outTimeWithTimezoneSolutions.setOffset(dPos + i, timeWithTimezoneSolutions.getOffset(sPos + i));
        }
      }
    }
    
    if (timestampWithTimezoneSolutions != null) {
      TwoListBigTimestampWithTimezoneList outTimestampWithTimezoneTimestampPartSolutions =
          outSolutionBlock.getTimestampWithTimezoneSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < timestampWithTimezoneSolutionSize; i++) {
          outTimestampWithTimezoneTimestampPartSolutions.setTimestamp(dstPos, i,
              timestampWithTimezoneSolutions.getTimestamp(srcPos, i));
          outTimestampWithTimezoneTimestampPartSolutions.setOffset(dstPos, i,
              timestampWithTimezoneSolutions.getOffset(srcPos, i));
        }
      } else {
        long dPos = dstPos * timestampWithTimezoneSolutionSize;
        long sPos = srcPos * timestampWithTimezoneSolutionSize;
        for (int i = 0; i < timestampWithTimezoneSolutionSize; i++) {
          outTimestampWithTimezoneTimestampPartSolutions.setTimestamp(dPos + i,
              timestampWithTimezoneSolutions.getTimestamp(sPos + i));
          outTimestampWithTimezoneTimestampPartSolutions.setOffset(dPos + i,
              timestampWithTimezoneSolutions.getOffset(sPos + i));
        }
      }
    }

    if (point2DSolutions != null) {
      TwoListBigPoint2DList outPoint2DSolutions = outSolutionBlock.getPoint2DSolutions();

      if (isRecordAwareStorage()) {
        for (int i = 0; i < point2DSolutionSize; i++) {
          outPoint2DSolutions.setLongitude(dstPos, i, point2DSolutions.getLongitude(srcPos, i));
          outPoint2DSolutions.setLatitude(dstPos, i, point2DSolutions.getLatitude(srcPos, i));
        }
      } else {
        long dPos = dstPos * point2DSolutionSize;
        long sPos = srcPos * point2DSolutionSize;
        for (int i = 0; i < point2DSolutionSize; i++) {
          outPoint2DSolutions.setLongitude(dPos + i, point2DSolutions.getLongitude(sPos + i));
          outPoint2DSolutions.setLatitude(dPos + i, point2DSolutions.getLatitude(sPos + i));
        }
      }
    }
  }

  @Override
  public void close() {
    // Every solution list is released, including the nulls for absent types. This block should not
    // be read after close.
    AutoCloseableHelper.closeAll(
        vertexTableSolutions,
        nodeSolutions,
        edgeTableSolutions,
        edgeSolutions,
        pathSolutions,
        longSolutions,
        doubleSolutions,
        intSolutions,
        stringSolutions,
        booleanSolutions,
        floatSolutions,
        stringSetSolutions,
        localDateSolutions,
        timeSolutions,
        timestampSolutions,
        timeWithTimezoneSolutions,
        timestampWithTimezoneSolutions,
        point2DSolutions
    );
  }

  @Override
  public SolutionBlock clone() {
    // The clone gets its own copies of the id arrays and of every solution list, while the context
    // and the vertex and edge table lists are the same objects. The private constructor does not
    // set pathStoredInReverseOrder, so it is copied afterwards.
    SolutionBlock newSolutionBlock = new SolutionBlock(subgraphMatchContext, isGlobalized, solutionCount,
        vertexTables, edgeTables,
        (vertexTableIds == null) ? null : vertexTableIds.clone(),
        (edgeTableIds == null) ? null : edgeTableIds.clone(),
        (vertexTableSolutions == null) ? null : vertexTableSolutions.clone(),
        (nodeSolutions == null) ? null : nodeSolutions.clone(),
        (edgeTableSolutions == null) ? null : edgeTableSolutions.clone(),
        (edgeSolutions == null) ? null : edgeSolutions.clone(),
        (pathSolutions == null) ? null : pathSolutions.clone(),
        (longSolutions == null) ? null : longSolutions.clone(),
        (doubleSolutions == null) ? null : doubleSolutions.clone(),
        (intSolutions == null) ? null : intSolutions.clone(),
        (stringSolutions == null) ? null : stringSolutions.clone(),
        (booleanSolutions == null) ? null : booleanSolutions.clone(),
        (floatSolutions == null) ? null : floatSolutions.clone(),
        (stringSetSolutions == null) ? null : stringSetSolutions.clone(),
        (localDateSolutions == null) ? null : localDateSolutions.clone(),
        (timeSolutions == null) ? null : timeSolutions.clone(),
        (timestampSolutions == null) ? null : timestampSolutions.clone(),
        (timeWithTimezoneSolutions == null) ? null : timeWithTimezoneSolutions.clone(),
        (timestampWithTimezoneSolutions == null) ? null : timestampWithTimezoneSolutions.clone(),
        (point2DSolutions == null) ? null : point2DSolutions.clone(),
        nodeSolutionSize, edgeSolutionSize, pathSolutionSize,
        longSolutionSize, doubleSolutionSize, intSolutionSize, stringSolutionSize, booleanSolutionSize, floatSolutionSize,
        stringSetSolutionSize, localDateSolutionSize, timeSolutionSize, timestampSolutionSize,
        timeWithTimezoneSolutionSize, timestampWithTimezoneSolutionSize, point2DSolutionSize
    );
    newSolutionBlock.setPathStoredInReverseOrder(pathStoredInReverseOrder);
    return newSolutionBlock;
  }

  /**
   * Clears edges/nodes and vertex/edge table id solutions
   */
  public void reset() {
    // reset clears only the node and edge data and their table ids. solutionCount and every
    // property and path list are left unchanged, so the caller must reset them separately before
    // reuse.
    assert !this.isGlobalized;
    // clear node solutions
    if (vertexTableSolutions != null) {
      vertexTableSolutions.clear();
    }
    // nodeSolutions and edgeSolutions are not null-checked here. They are always allocated by
    // initialize, but the list-taking constructors may leave them null.
    nodeSolutions.clear();
    if (edgeTableSolutions != null) {
      edgeTableSolutions.clear();
    }
    edgeSolutions.clear();

  }

  /**
   * Clears all solution data on this solution block including edges, nodes, properties and their tables
   */
  public void clear() {
    // This has the same effect as clean(): the count becomes 0 and every existing list is emptied.
    // The lists themselves stay allocated, so the block can be reused with the same sizes.
    this.solutionCount = 0L;
    // clear node and edge solutions
    if (vertexTableSolutions != null) {
      vertexTableSolutions.clear();
    }
    if (nodeSolutions != null) {
      nodeSolutions.clear();
    }
    if (edgeTableSolutions != null) {
      edgeTableSolutions.clear();
    }
    if (edgeSolutions != null) {
      edgeSolutions.clear();
    }

    // clear solutions
    if (pathSolutions != null) {
      pathSolutions.clear();
    }
    if (longSolutions != null) {
      longSolutions.clear();
    }
    if (doubleSolutions != null) {
      doubleSolutions.clear();
    }
    if (intSolutions != null) {
      intSolutions.clear();
    }
    if (stringSolutions != null) {
      stringSolutions.clear();
    }
    if (booleanSolutions != null) {
      booleanSolutions.clear();
    }
    if (floatSolutions != null) {
      floatSolutions.clear();
    }
    if (stringSetSolutions != null) {
      stringSetSolutions.clear();
    }
    if (localDateSolutions != null) {
      localDateSolutions.clear();
    }
    if (timeSolutions != null) {
      timeSolutions.clear();
    }
    if (timestampSolutions != null) {
      timestampSolutions.clear();
    }
    if (timeWithTimezoneSolutions != null) {
      timeWithTimezoneSolutions.clear();
    }
    if (timestampWithTimezoneSolutions != null) {
      timestampWithTimezoneSolutions.clear();
    }
    if (point2DSolutions != null) {
      point2DSolutions.clear();
    }
  }

}
