package oracle.pgx.runtime.subgraphmatch.groupby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.ExpEvalInfo;
import oracle.pgx.runtime.subgraphmatch.ExpressionEvalUtil;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Used to store key specific information for group-by.
 */
public class GroupKeyInfo extends ExpEvalInfo {
  // input slot index and output slot index in case of vertex or edge reference
  private final int inSlot;
  private final int outSlot;

  // indicate if key is simple reference to a vertex or edge
  private final boolean isVertexOrEdgeRef;

  public GroupKeyInfo(FilterNode filterNode, int outSlot) {
    // An inSlot of -1 marks a computed key; it is never used to index tables, because
    // isVertexOrEdgeRef is false.
    this(filterNode, -1, outSlot, false);
  }

  public GroupKeyInfo(FilterNode filterNode, int inSlot, int outSlot, boolean isVertexOrEdgeRef) {
    super(filterNode);
    this.inSlot = inSlot;
    this.outSlot = outSlot;
    this.isVertexOrEdgeRef = isVertexOrEdgeRef;
  }

  public int getInSlot() {
    return inSlot;
  }

  public int getOutSlot() {
    return outSlot;
  }

  public boolean isVertexOrEdgeRef() {
    return isVertexOrEdgeRef;
  }

  /**
   * Key values follow the order of groupKeyInfoList, and map lookups rely on List element
   * equality, so all callers must pass the same list order.
   */
  public static List<Object> buildKey(
      EvaluationContextOverSolutionBlock filterEvalCtx,
      long solutionPos,
      List<GroupKeyInfo> groupKeyInfoList) {
    // Must run before evaluation so each expression reads the row at solutionPos.
    filterEvalCtx.setSolution(solutionPos);

    List<Object> key = new ArrayList<>(groupKeyInfoList.size());
    for (GroupKeyInfo groupKeyInfo : groupKeyInfoList) {

      Object value =
          ExpressionEvalUtil.evaluateExpression(groupKeyInfo.getFilterNode(), filterEvalCtx, false);
      key.add(value);
    }
    return key;
  }

  /**
   * Based on the specification of a key the appropriate vertex tables with the needed columns are
   * retrieved.
   *
   * @param inSolutionBlock     input solutions
   * @param groupKeyInfoList    list of group key infos
   * @return list of vertex tables to be used in group-by operation
   */
  public static List<GmVertexTable> getVertexTables(
      SolutionBlock inSolutionBlock,
      List<GroupKeyInfo> groupKeyInfoList) {

    List<GmVertexTable> inVertexTables = inSolutionBlock.getVertexTables();

    // The output array is sized by getNumVertices; every vertex reference's outSlot must fall
    // below this count.
    int numOutVertexSlots = ExpEvalInfo.getNumVertices(groupKeyInfoList);

    // create new vertex table list with default values
    GmVertexTable[] outVertexTableArray = new GmVertexTable[numOutVertexSlots];

    // set needed vertex table references
    for (GroupKeyInfo groupKeyInfo : groupKeyInfoList) {
      // Only direct vertex references copy a table. Slots used by computed keys stay null.
      if (groupKeyInfo.isVertexOrEdgeRef() &&
          groupKeyInfo.getSolutionType() == ValueType.VERTEX) {
        // inSlot indexes the input block's vertex tables, and outSlot indexes the output array.
        outVertexTableArray[groupKeyInfo.outSlot] =
            inVertexTables.get(groupKeyInfo.inSlot);
      }
    }

    // The list is fixed-size, backed by the array, and may contain null entries.
    return Arrays.asList(outVertexTableArray);
  }

  /**
   * Based on the specification of a key the appropriate edge tables with the needed columns are
   * retrieved.
   *
   * @param inSolutionBlock     input solutions
   * @param groupKeyInfoList    list of group key infos
   * @return list of edge tables to be used in group-by operation
   */
  public static List<GmEdgeTable> getEdgeTables(
      SolutionBlock inSolutionBlock,
      List<GroupKeyInfo> groupKeyInfoList) {

    List<GmEdgeTable> inEdgeTables = inSolutionBlock.getEdgeTables();

    int numOutEdgeSlots = ExpEvalInfo.getNumEdges(groupKeyInfoList);

    // create new edge table list with default values
    GmEdgeTable[] outEdgeTableArray = new GmEdgeTable[numOutEdgeSlots];

    // set needed edge table references
    for (GroupKeyInfo groupKeyInfo : groupKeyInfoList) {
      if (groupKeyInfo.isVertexOrEdgeRef() &&
          groupKeyInfo.getSolutionType() == ValueType.EDGE) {
        // As with vertices, inSlot indexes the input's edge tables and outSlot must be below
        // getNumEdges.
        outEdgeTableArray[groupKeyInfo.outSlot] =
            inEdgeTables.get(groupKeyInfo.inSlot);
      }
    }

    return Arrays.asList(outEdgeTableArray);
  }
}
