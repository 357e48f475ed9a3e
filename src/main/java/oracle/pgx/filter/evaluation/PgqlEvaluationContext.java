package oracle.pgx.filter.evaluation;

import java.util.Set;

/**
 * Context serving for evaluation of complex PGQL filters. The tree of {@link FilterNode}s should
 * be
 * traversed and the evaluate expression needs to be recursively interpreted with help of the
 * context data.
 *
 */
public interface PgqlEvaluationContext extends EvaluationContext {

  /**
   * Returns the length of path with given id.
   *
   * @param pathId
   * @return Path length.
   */
  public long getPathLength(int pathId);


  /**
   * Knowing the path and position of element on that path, you can obtain the vertex id for
   * further
   * processing by the {@link EvaluationContext} interface.
   *
   * @param pathId
   * @param posInPath
   * @return VertexId on this position in path.
   */
  public int getPathVertex(int pathId, int posInPath);

  /**
   * Edge ids are long while vertex ids are int; posInPath has the same meaning as in
   * getPathVertex.
   */
  public long getPathEdge(int pathId, int posInPath);

  /**
   * Returns the table index of the vertex at posInPath, for graphs whose vertices are split over
   * several tables.
   */
  public int getPathVertexTable(int pathId, int posInPath);

  /**
   * The same as getPathVertexTable, but for the edge at posInPath.
   */
  public int getPathEdgeTable(int pathId, int posInPath);

  // type-specializations
  /**
   * @param pathId
   * @return The long value of the column corresponding to path id
   */
  public Long getLongValue(int pathId);

  /**
   * Like the other boxed getters, the return type is an object, so null can represent a missing
   * value.
   */
  public Double getDoubleValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the column corresponding to path id
   */
  public Integer getIntValue(int pathId);

  /**
   * @param pathId
   * @return The String value of the column corresponding to path id
   */
  public String getStringValue(int pathId);

  /**
   * @param pathId
   * @return The Boolean value of the column corresponding to path id
   */
  public Boolean getBooleanValue(int pathId);

  /**
   * @param pathId
   * @return The Float value of the column corresponding to path id
   */
  public Float getFloatValue(int pathId);

  /**
   * Gets a set of string value of the column corresponding to path id
   *
   * @param pathId
   * @return A Set of strings
   */
  public Set<String> getStringSetValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the column corresponding to path id
   */
  public Integer getDateValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the column corresponding to path id
   */
  public Integer getTimeValue(int pathId);

  /**
   * @param pathId
   * @return The long value of the column corresponding to path id
   */
  public Long getTimestampValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the hour/minute/second encoding from a TimeWithTimezone
   */
  public Integer getTimeWithTimezoneTimePartValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the timezone offset from a TimeWithTimezone
   */
  public Integer getTimeWithTimezoneOffsetPartValue(int pathId);

  /**
   * @param pathId
   * @return The long value of the date/hour/minute/second encoding from a TimestampWithTimezone
   */
  public Long getTimestampWithTimezoneTimestampPartValue(int pathId);

  /**
   * @param pathId
   * @return The integer value of the timezone offset from a TimestampWithTimezone
   */
  public Integer getTimestampWithTimezoneOffsetPartValue(int pathId);

}
