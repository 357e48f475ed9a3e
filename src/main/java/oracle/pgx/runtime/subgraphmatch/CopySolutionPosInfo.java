/*
 * Maps each output slot of a solution layout to the input slot that holds the same query variable,
 * one int array per value type, so a copier can fill output columns from input columns. The
 * mapping is built from two SlotRegisters. For each of the sixteen value types, getCopyPositions
 * intersects the variables both registers hold and writes the input slot index at position (output
 * slot minus offset). The nested offset class supplies those per-type offsets: either all zero, or
 * the slot counts of another register, so output numbering that starts after that register's slots
 * is shifted back to index 0. getVertexTables and getEdgeTables reorder table lists into output
 * slot order using these arrays.
 */
package oracle.pgx.runtime.subgraphmatch;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.querycomp.codegen.SlotRegister;

public class CopySolutionPosInfo {

  /**
   * Entry i is the input slot that feeds output vertex slot i (after the offset is subtracted);
   * the length equals the number of vertex variables the two registers share.
   */
  private final int[] vertexPositions;
  private final int[] edgePositions;
  /**
   * Paths are looked up under ValueType.LIST.
   */
  private final int[] pathPositions;

  /**
   * The remaining arrays follow the same rule as vertexPositions, each for its own property type.
   */
  private final int[] longPositions;
  private final int[] doublePositions;
  private final int[] intPositions;
  private final int[] stringPositions;
  private final int[] booleanPositions;
  private final int[] floatPositions;
  private final int[] stringSetPositions;
  private final int[] localDatePositions;
  private final int[] timePositions;
  private final int[] timestampPositions;
  private final int[] timeWithTimezonePositions;
  private final int[] timestampWithTimezonePositions;
  private final int[] point2DPositions;

  /**
   * The arrays are stored as given, not copied, and the getters return these same arrays, so any
   * change to one is seen by every holder of this object.
   */
  public CopySolutionPosInfo(
      int[] vertexPositions,
      int[] edgePositions,
      int[] pathPositions,
      int[] longPositions,
      int[] doublePositions,
      int[] intPositions,
      int[] stringPositions,
      int[] booleanPositions,
      int[] floatPositions,
      int[] stringSetPositions,
      int[] localDatePositions,
      int[] timePositions,
      int[] timestampPositions,
      int[] timeWithTimezonePositions,
      int[] timestampWithTimezonePositions,
      int[] point2DPositions) {
    this.vertexPositions = vertexPositions;
    this.edgePositions = edgePositions;
    this.pathPositions = pathPositions;
    this.longPositions = longPositions;
    this.doublePositions = doublePositions;
    this.intPositions = intPositions;
    this.stringPositions = stringPositions;
    this.booleanPositions = booleanPositions;
    this.floatPositions = floatPositions;
    this.stringSetPositions = stringSetPositions;
    this.localDatePositions = localDatePositions;
    this.timePositions = timePositions;
    this.timestampPositions = timestampPositions;
    this.timeWithTimezonePositions = timeWithTimezonePositions;
    this.timestampWithTimezonePositions = timestampWithTimezonePositions;
    this.point2DPositions = point2DPositions;
  }

  /**
   * With zero offsets, each output slot number is used directly as the array index.
   */
  public static CopySolutionPosInfo createFromSlotRegisters(
      final SlotRegister inSlotRegister,
      final SlotRegister outSlotRegister) {
    return createFromSlotRegisters(inSlotRegister, outSlotRegister,
        new CopySolutionPosOffset(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
  }

  /**
   * Each type is resolved by its own call with its own offset, so the arrays do not depend on each
   * other.
   */
  public static CopySolutionPosInfo createFromSlotRegisters(
      final SlotRegister inSlotRegister,
      final SlotRegister outSlotRegister,
      final CopySolutionPosOffset copySolutionPosOffset) {
    final int[] vertexPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.VERTEX,
        copySolutionPosOffset.vertexOffset);
    final int[] edgePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.EDGE,
        copySolutionPosOffset.edgeOffset);
    final int[] pathPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.LIST,
        copySolutionPosOffset.pathOffset);
    final int[] longPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.LONG,
        copySolutionPosOffset.longOffset);
    final int[] doublePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.DOUBLE,
        copySolutionPosOffset.doubleOffset);
    final int[] intPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.INTEGER,
        copySolutionPosOffset.intOffset);
    final int[] stringPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.STRING,
        copySolutionPosOffset.stringOffset);
    final int[] booleanPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.BOOLEAN,
        copySolutionPosOffset.booleanOffset);
    final int[] floatPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.FLOAT,
        copySolutionPosOffset.floatOffset);
    // String sets are looked up under ValueType.RO_STRING_SET.
    final int[] stringSetPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.RO_STRING_SET,
        copySolutionPosOffset.stringSetOffset);
    final int[] localDatePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.LOCAL_DATE,
        copySolutionPosOffset.localDateOffset);
    final int[] timePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.TIME,
        copySolutionPosOffset.timeOffset);
    final int[] timestampPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.TIMESTAMP,
        copySolutionPosOffset.timestampOffset);
    final int[] timeWithTimezonePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.TIME_WITH_TIMEZONE,
        copySolutionPosOffset.timeWithTimezoneOffset);
    final int[] timestampWithTimezonePositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.TIMESTAMP_WITH_TIMEZONE,
        copySolutionPosOffset.timestampWithTimezoneOffset);
    final int[] point2DPositions = getCopyPositions(inSlotRegister, outSlotRegister, ValueType.POINT2D,
        copySolutionPosOffset.point2DOffset);


    return new CopySolutionPosInfo(
        vertexPositions, edgePositions, pathPositions,
        longPositions, doublePositions, intPositions, stringPositions, booleanPositions, floatPositions, stringSetPositions,
        localDatePositions, timePositions, timestampPositions, timeWithTimezonePositions, timestampWithTimezonePositions, point2DPositions);
  }

  /**
   * Example: input slots {a:0, b:1, c:2}, output slots {b:3, c:4}, offset 3; the common variables
   * are b and c, so the length is 2, positions[3-3]=1 and positions[4-3]=2, giving [1, 2].
   */
  private static int[] getCopyPositions(
      final SlotRegister inSlotRegister,
      final SlotRegister outSlotRegister,
      final ValueType valueType,
      final int offset){
    final Map<ValueType, Object2IntMap<QueryVariable>> slotRegisters = inSlotRegister.getSlotRegisters();
    final Map<ValueType, Object2IntMap<QueryVariable>> outSlotRegisters = outSlotRegister.getSlotRegisters();
    // Both registers must hold a map for valueType; a null map would make keySet throw a
    // NullPointerException.
    final Object2IntMap<QueryVariable> inSlots = slotRegisters.get(valueType);
    final Object2IntMap<QueryVariable> outSlots = outSlotRegisters.get(valueType);
    Set<QueryVariable> commonVariables = new HashSet<>(inSlots.keySet());
    commonVariables.retainAll(outSlots.keySet());
    // The array length is the count of variables present in both registers, since a set holds each
    // variable once.
    int[] positions = new int[commonVariables.size()];
    for (QueryVariable var : inSlots.keySet()) {
      if (outSlots.containsKey(var)) {
        // This relies on each common variable's output slot minus offset lying in 0 to length-1; a
        // value outside that range throws ArrayIndexOutOfBoundsException.
        positions[outSlots.get(var) - offset] = inSlots.get(var);
      }
    }
    return positions;
  }

  /**
   * This equals the number of vertex variables shared by the two registers, which is also the
   * output vertex width.
   */
  public int getNumVertices() {
    return vertexPositions.length;
  }

  public int getNumEdges() {
    return edgePositions.length;
  }

  public int[] getVertexPositions() {
    return vertexPositions;
  }

  public int[] getEdgePositions() {
    return edgePositions;
  }

  public int[] getPathPositions(){
    return pathPositions;
  }

  public int[] getLongPositions() {
    return longPositions;
  }

  public int[] getDoublePositions() {
    return doublePositions;
  }

  public int[] getIntPositions() {
    return intPositions;
  }

  public int[] getStringPositions() {
    return stringPositions;
  }

  public int[] getBooleanPositions() {
    return booleanPositions;
  }

  public int[] getFloatPositions() {
    return floatPositions;
  }

  public int[] getStringSetPositions() {
    return stringSetPositions;
  }

  public int[] getLocalDatePositions() {
    return localDatePositions;
  }

  public int[] getTimePositions() {
    return timePositions;
  }

  public int[] getTimestampPositions() {
    return timestampPositions;
  }

  public int[] getTimeWithTimezonePositions() {
    return timeWithTimezonePositions;
  }

  public int[] getTimestampWithTimezonePositions() {
    return timestampWithTimezonePositions;
  }

  public int[] getPoint2DPositions() {
    return point2DPositions;
  }

  /**
   * Entry i of the result is originalTables at vertexPositions[i], so the input-ordered tables
   * come back in output slot order; for example, positions [2, 0] turn [A, B, C] into [C, A].
   */
  public List<GmVertexTable> getVertexTables(List<GmVertexTable> originalTables) {
    List<GmVertexTable> vertexTables = new ArrayList<>();
    for (int i = 0; i < vertexPositions.length; i++) {
      vertexTables.add(originalTables.get(vertexPositions[i]));
    }
    return vertexTables;
  }

  /**
   * Reorders edge tables the same way as getVertexTables, using edgePositions in place of
   * vertexPositions.
   */
  public List<GmEdgeTable> getEdgeTables(List<GmEdgeTable> originalTables) {
    List<GmEdgeTable> edgeTables = new ArrayList<>();
    for (int i = 0; i < edgePositions.length; i++) {
      edgeTables.add(originalTables.get(edgePositions[i]));
    }
    return edgeTables;
  }

  /**
   * Holds the per-type amount subtracted from output slot numbers; its constructor is private, so
   * instances come only from createFromSlotRegister or from the enclosing class.
   */
  public static class CopySolutionPosOffset{

    private int vertexOffset;
    private int edgeOffset;
    private int pathOffset;
    private int longOffset;
    private int doubleOffset;
    private int intOffset;
    private int stringOffset;
    private int booleanOffset;
    private int floatOffset;
    private int stringSetOffset;
    private int localDateOffset;
    private int timeOffset;
    private int timestampOffset;
    private int timeWithTimezoneOffset;
    private int timestampWithTimezoneOffset;
    private int point2DOffset;

    private CopySolutionPosOffset(int vertexOffset, int edgeOffset, int pathOffset, int longOffset, int doubleOffset,
        int intOffset, int stringOffset, int booleanOffset, int floatOffset, int stringSetOffset, int localDateOffset,
        int timeOffset, int timestampOffset, int timeWithTimezoneOffset, int timestampWithTimezoneOffset,
        int point2DOffset) {

      this.vertexOffset = vertexOffset;
      this.edgeOffset = edgeOffset;
      this.pathOffset = pathOffset;
      this.longOffset = longOffset;
      this.doubleOffset = doubleOffset;
      this.intOffset = intOffset;
      this.stringOffset = stringOffset;
      this.booleanOffset = booleanOffset;
      this.floatOffset = floatOffset;
      this.stringSetOffset = stringSetOffset;
      this.localDateOffset = localDateOffset;
      this.timeOffset = timeOffset;
      this.timestampOffset = timestampOffset;
      this.timeWithTimezoneOffset = timeWithTimezoneOffset;
      this.timestampWithTimezoneOffset = timestampWithTimezoneOffset;
      this.point2DOffset = point2DOffset;
    }

    /**
     * Each offset is the number of slots of that type in the given register; for example, 3 vertex
     * slots give vertexOffset 3, so output vertex slot 3 maps to index 0. Vertex and edge counts
     * come from their dedicated getters and the others from getSlots.
     */
    public static CopySolutionPosOffset createFromSlotRegister(final SlotRegister slotRegister){
      return new CopySolutionPosOffset(
          slotRegister.getVertexSlots().size(),
          slotRegister.getEdgeSlots().size(),
          slotRegister.getSlots(ValueType.LIST).size(),
          slotRegister.getSlots(ValueType.LONG).size(),
          slotRegister.getSlots(ValueType.DOUBLE).size(),
          slotRegister.getSlots(ValueType.INTEGER).size(),
          slotRegister.getSlots(ValueType.STRING).size(),
          slotRegister.getSlots(ValueType.BOOLEAN).size(),
          slotRegister.getSlots(ValueType.FLOAT).size(),
          slotRegister.getSlots(ValueType.RO_STRING_SET).size(),
          slotRegister.getSlots(ValueType.LOCAL_DATE).size(),
          slotRegister.getSlots(ValueType.TIME).size(),
          slotRegister.getSlots(ValueType.TIMESTAMP).size(),
          slotRegister.getSlots(ValueType.TIME_WITH_TIMEZONE).size(),
          slotRegister.getSlots(ValueType.TIMESTAMP_WITH_TIMEZONE).size(),
          slotRegister.getSlots(ValueType.POINT2D).size());
    }

  }
}
