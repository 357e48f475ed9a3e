/*
 * Wraps a filter expression whose value forms one column of a result, and counts how many
 * expressions in a list yield each value type. Each public static counter delegates to one private
 * loop with a fixed type.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.nodes.FilterNode;

public abstract class ExpEvalInfo {
  protected final FilterNode filterNode;

  public ExpEvalInfo(FilterNode filterNode) {
    this.filterNode = filterNode;
  }

  /**
   * Returns the filter node.
   */
  public FilterNode getFilterNode() {
    return filterNode;
  }

  /**
   * Returns the data type of this result.
   */
  protected ValueType getSolutionType() {
    // The type is read from the filter node on each call, not stored.
    return filterNode.getType();
  }

  /**
   * Counts entries whose type equals the given enum constant; an empty list gives 0, and types
   * VERTEX, EDGE, VERTEX give 2 for VERTEX and 1 for EDGE.
   */
  private static int getNumBySolutionType(List<? extends ExpEvalInfo> infoList, ValueType type) {
    int ret = 0;
    for (ExpEvalInfo info : infoList) {
      ret += info.getSolutionType() == type ? 1 : 0;
    }
    return ret;
  }

  public static int getNumVertices(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.VERTEX);
  }

  public static int getNumEdges(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.EDGE);
  }

  public static int getNumLongs(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.LONG);
  }

  public static int getNumDoubles(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.DOUBLE);
  }

  public static int getNumInts(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.INTEGER);
  }

  public static int getNumStrings(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.STRING);
  }

  public static int getNumBooleans(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.BOOLEAN);
  }

  public static int getNumFloats(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.FLOAT);
  }

  public static int getNumStringSets(List<? extends ExpEvalInfo> infoList) {
    // String sets are counted under the read-only set type, so other set types would not be
    // included here.
    return getNumBySolutionType(infoList, ValueType.RO_STRING_SET);
  }

  public static int getNumDates(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.LOCAL_DATE);
  }

  public static int getNumTimes(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.TIME);
  }

  public static int getNumTimestamps(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.TIMESTAMP);
  }

  public static int getNumTimesWithTimezone(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.TIME_WITH_TIMEZONE);
  }

  public static int getNumTimestampsWithTimezone(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.TIMESTAMP_WITH_TIMEZONE);
  }

  public static int getNumPoint2Ds(List<? extends ExpEvalInfo> infoList) {
    return getNumBySolutionType(infoList, ValueType.POINT2D);
  }
}
