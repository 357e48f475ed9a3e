package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.ExpEvalInfo;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction;

/**
 * Represents aggregation information that is used to define an {@link Aggregation} object.
 *
 * It combines a filterNode and the {@link AggregationFunction} that is to be performed on this filterNode.
 * Additionally, the location at which the result of the aggregation should be stored is defined.
 */
public class AggregationInfo extends ExpEvalInfo {

  /**
   * NORMAL is the only non-path type; the other three mark path aggregations over edges, source
   * vertices or destination vertices.
   */
  public enum AggregationType {
    NORMAL,
    PATH_EDGE,
    PATH_VERTEX_SOURCE,
    PATH_VERTEX_DEST
  }

  /**
   * Determines the aggregation type from whether it is a path aggregation, an edge aggregation
   * and a source vertex aggregation.
   */
  public static AggregationType getAggregationType(boolean isPathAggregation, boolean isEdgeAggregation,
      boolean isSourceVertexAggregation) {
    // The edge flag is only checked for path aggregations, and the source vertex flag only when it
    // is not an edge.
    if (!isPathAggregation) {
      return AggregationType.NORMAL;
    } else {
      if (isEdgeAggregation) {
        return AggregationType.PATH_EDGE;
      } else {
        if (isSourceVertexAggregation) {
          return AggregationType.PATH_VERTEX_SOURCE;
        } else {
          return AggregationType.PATH_VERTEX_DEST;
        }
      }
    }
  }

  private final int outSlot;

  private final boolean distinct;

  /**
   * Not final, unlike the other fields, though nothing in this class reassigns it.
   */
  private AggregationFunction function;

  private final AggregationType aggregationType;

  /**
   * Constructor.
   *
   * @param filterNode  the filterNode on which to perform the aggregation
   * @param outSlot  the position where to store the result of the aggregation
   * @param function  the AggregationFunction used to compute the aggregation
   * @param distinct  whether this aggregation should be executed on distinct values
   */
  public AggregationInfo(FilterNode filterNode, int outSlot, AggregationFunction function, boolean distinct) {
    this(filterNode, outSlot, function, distinct, AggregationType.NORMAL);
  }

  /**
   * Constructor.
   *
   * @param filterNode  the filterNode on which to perform the aggregation
   * @param outSlot  the position where to store the result of the aggregation
   * @param function  the AggregationFunction used to compute the aggregation
   * @param distinct  whether this aggregation should be executed on distinct values
   * @param aggregationType  the type of aggregation (for path aggregations)
   */
  public AggregationInfo(FilterNode filterNode, int outSlot, AggregationFunction function, boolean distinct,
      AggregationType aggregationType) {
    super(filterNode);

    this.function = function;
    this.outSlot = outSlot;
    this.distinct = distinct;
    this.aggregationType = aggregationType;
  }

  public AggregationFunction getFunction() {
    return function;
  }

  public int getOutSlot() {
    return outSlot;
  }

  @Override
  public ValueType getSolutionType() {
    // The result type depends on the function and the input type, so it may differ from the type
    // read into the aggregation.
    return AggregationFunction.determineReturnType(function, filterNode.getType());
  }

  public boolean isDistinct() {
    return distinct;
  }

  public boolean isPathAggregation() {
    return aggregationType != AggregationType.NORMAL;
  }

  public boolean isPathEdgeAggregation() {
    return aggregationType == AggregationType.PATH_EDGE;
  }

  public boolean isPathVertexAggregation() {
    // True for both PATH_VERTEX_SOURCE and PATH_VERTEX_DEST.
    return (aggregationType != AggregationType.NORMAL) && (aggregationType != AggregationType.PATH_EDGE);
  }

  /**
   * Determine if this is a path aggregation over the source vertex.
   *
   * @return {@code true} if the aggregation type is {@code PATH_VERTEX_SOURCE}
   */
  public boolean isPathSourceVertexAggregation() {
    return aggregationType == AggregationType.PATH_VERTEX_SOURCE;
  }

  /**
   * Special {@link AggregationInfo} to represent a count(*) aggregation.
   */
  public static class CountStarInfo extends AggregationInfo {

    public CountStarInfo(int outSlot) {
      // The filter node is null, so getSolutionType is overridden; the inherited version would
      // read the type of a null node.
      super(null, outSlot, AggregationFunction.COUNT_STAR, false);
    }

    @Override
    public ValueType getSolutionType() {
      // COUNT(*) always produces a long, whatever is matched.
      return ValueType.LONG;
    }
  }
}
