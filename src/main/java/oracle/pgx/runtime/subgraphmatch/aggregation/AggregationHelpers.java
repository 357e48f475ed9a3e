package oracle.pgx.runtime.subgraphmatch.aggregation;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;
import java.util.function.Supplier;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * This utility class provides static methods to read values from solutions/nodes/edges into
 * an {@link Aggregation} object and to write the result of an Aggregation into a Solution.
 * It caters to different value types that may be used as input to
 * an aggregation function or may be written as a result into a solution.
 */
public class AggregationHelpers {

  /**
   * Read from a solution into an aggregation, depending on the value type of the input.
   *
   * @param inSolutionPos  the position of the input solution
   * @param aggregationInfo  the {@link AggregationInfo} detailing how to perform the aggregation
   * @param aggregation  the {@link Aggregation} to be used
   * @param aggregationEvalCtx the {@link EvaluationContextOverSolutionBlock} that provides access to
   *                           all solutions for the aggregation
   */
  public static void readValueIntoAggregation(long inSolutionPos, AggregationInfo aggregationInfo,
      Aggregation aggregation, EvaluationContextOverSolutionBlock aggregationEvalCtx) {
    // The context is positioned on the solution lazily, so COUNT_STAR never moves it.
    readValueIntoAggregation(aggregationInfo, aggregation,
        () -> aggregationEvalCtx.setSolution(inSolutionPos));
  }

  /**
   * Read from a Node into an aggregation, depending on the value type of the input.
   *
   * @param nodeId  the input node
   * @param aggregationInfo  the {@link AggregationInfo} detailing how to perform the aggregation
   * @param aggregation  the {@link Aggregation} to be used
   * @param aggregationEvalCtx the {@link EvaluationContextOverNodes} that provides access to
   *                           all nodes for the aggregation
   */
  public static void readValueIntoAggregation(int nodeId, AggregationInfo aggregationInfo,
      Aggregation aggregation, EvaluationContextOverNodes aggregationEvalCtx) {
    readValueIntoAggregation(aggregationInfo, aggregation, () -> aggregationEvalCtx.set(nodeId));
  }

  /**
   * Read from an edge into an aggregation, depending on the value type of the input.
   *
   * @param edgeId  the input edge
   * @param aggregationInfo  the {@link AggregationInfo} detailing how to perform the aggregation
   * @param aggregation  the {@link Aggregation} to be used
   * @param aggregationEvalCtx the {@link EvaluationContextOverEdges} that provides access to
   *                           all edges for the aggregation
   */
  public static void readValueIntoAggregation(long edgeId, AggregationInfo aggregationInfo,
      Aggregation aggregation, EvaluationContextOverEdges aggregationEvalCtx) {
    readValueIntoAggregation(aggregationInfo, aggregation, () -> aggregationEvalCtx.set(edgeId));
  }

  /**
   * Read from the specified context into an aggregation, depending on the value type of the input.
   * @param aggregationInfo  the {@link AggregationInfo} detailing how to perform the aggregation
   * @param aggregation  the {@link Aggregation} to be used
   * @param evaluationContextGetter the source of the value of the aggregation
   */
  private static void readValueIntoAggregation(AggregationInfo aggregationInfo, Aggregation aggregation,
      Supplier<EvaluationContext> evaluationContextGetter) {
    // COUNT_STAR is checked before the supplier runs, so the context is not set and no expression
    // is evaluated per row.
    if (aggregationInfo.getFunction() == AggregationFunction.COUNT_STAR) {
      // Count does not actually need any property value
      aggregation.put();
      return;
    }
    // Calling the supplier positions the shared context on the current solution, node or edge;
    // evaluation below reads from that position.
    EvaluationContext aggregationEvalCtx = evaluationContextGetter.get();
    FilterNode filterNode = aggregationInfo.getFilterNode();

    ValueType valueType = filterNode.getType();
    // A filter node without a type puts nothing, so the row does not change the aggregation or its
    // put count.
    if (valueType == null) {
      return;
    }
    // Only the VERTEX and EDGE cases use this flag here; other types pass it on through the
    // aggregation itself.
    final boolean distinct = aggregationInfo.isDistinct();
    switch (valueType) {
      case INTEGER: {
        // Nullable evaluation passes a missing property as null, and the put overload decides how
        // a null is handled.
        Integer intValue = ((LeafNode) filterNode).evaluateNullableInt(aggregationEvalCtx);
        aggregation.put(intValue);
        break;
      }
      case LONG: {
        Long longValue = ((LeafNode) filterNode).evaluateNullableLong(aggregationEvalCtx);
        aggregation.put(longValue);
        break;
      }
      case DOUBLE: {
        Double doubleValue = ((LeafNode) filterNode).evaluateNullableDouble(aggregationEvalCtx);
        aggregation.put(doubleValue);
        break;
      }
      case STRING: {
        String stringValue = ((LeafNode) filterNode).evaluateNullableString(aggregationEvalCtx);
        aggregation.put(stringValue);
        break;
      }
      case BOOLEAN: {
        // Boolean is evaluated on the filter node directly, so it does not need to be a LeafNode
        // like the other types.
        Boolean booleanValue = filterNode.evaluateNullableBoolean(aggregationEvalCtx);
        aggregation.put(booleanValue);
        break;
      }
      case FLOAT: {
        Float floatValue = ((LeafNode) filterNode).evaluateNullableFloat(aggregationEvalCtx);
        aggregation.put(floatValue);
        break;
      }
      case RO_STRING_SET: {
        Set<String> stringSetValue = ((LeafNode) filterNode).evaluateNullableStringSet(aggregationEvalCtx);
        aggregation.put(stringSetValue);
        break;
      }
      case LOCAL_DATE: {
        // Dates are put as Integer, so they share the int accumulator and int seen set with
        // INTEGER values.
        Integer localDateInt = ((LeafNode) filterNode).evaluateNullableLocalDate(aggregationEvalCtx);
        aggregation.put(localDateInt);
        break;
      }
      case TIME: {
        Integer timeInt = ((LeafNode) filterNode).evaluateNullableTime(aggregationEvalCtx);
        aggregation.put(timeInt);
        break;
      }
      case TIMESTAMP: {
        // Timestamps are put as Long, sharing the long accumulator and long seen set with LONG
        // values.
        Long timestampLong = ((LeafNode) filterNode).evaluateNullableTimestamp(aggregationEvalCtx);
        aggregation.put(timestampLong);
        break;
      }
      case TIME_WITH_TIMEZONE: {
        OffsetTime timeWithTimezone = ((LeafNode) filterNode).evaluateNullableTimeWithTimezone(aggregationEvalCtx);
        aggregation.put(timeWithTimezone);
        break;
      }
      case TIMESTAMP_WITH_TIMEZONE: {
        OffsetDateTime timestampWithTimezone =
            ((LeafNode) filterNode).evaluateNullableTimestampWithTimezone(aggregationEvalCtx);
        aggregation.put(timestampWithTimezone);
        break;
      }
      case VERTEX:
        // Only a distinct aggregation needs the vertex identity, to drop repeats; a plain one just
        // counts the row with put().
        if (distinct) {
          Integer nodeValue = ((LeafNode) filterNode).evaluateNullableNode(aggregationEvalCtx);
          aggregation.put(nodeValue);
        } else {
          aggregation.put();
        }
        break;
      case EDGE:
        // Same as for vertices: the edge identity is read only when duplicates must be dropped.
        if (distinct) {
          Long edgeValue = ((LeafNode) filterNode).evaluateNullableEdge(aggregationEvalCtx);
          aggregation.put(edgeValue);
        } else {
          aggregation.put();
        }
        break;
      default:
        // Only reached for types not listed above.
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", new Object[]{filterNode.getType().name()}));
    }
  }

  /**
   * Write the result of an {@link Aggregation} into a solution position of an {@link SolutionBlock}.
   *
   * Depending on the return type of the {@link Aggregation} one of the values of the {@link Aggregation}
   * will be written to one of the solution arrays of the {@code outSolutionBlock}.
   *
   * @param outSolutionBlock  the {@link SolutionBlock} to write the solution to
   * @param outSolutionsPos   the position on the {@code outSolutionBlock} to write the solution to
   * @param aggregationInfo  {@link AggregationInfo} of this aggregation, used to determine return type
   *                         of the {@link Aggregation}
   * @param aggregation  the actual {@link Aggregation} to write into the outSolution
   */
  public static void writeAggregationValue(SolutionBlock outSolutionBlock, long outSolutionsPos,
      AggregationInfo aggregationInfo, Aggregation aggregation) {

    // A null solution type writes nothing, leaving the output slot unchanged.
    if (aggregationInfo.getSolutionType() == null) {
      return;
    }
    switch (aggregationInfo.getSolutionType()) {
      case INTEGER:
        // The getter must match the representation used on input, for example LOCAL_DATE and TIME
        // read the int value and TIMESTAMP reads the long value.
        outSolutionBlock.setIntSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getIntValue());
        break;
      case LONG:
        outSolutionBlock.setLongSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getLongValue());
        break;
      case DOUBLE:
        outSolutionBlock.setDoubleSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getDoubleValue());
        break;
      case STRING:
        outSolutionBlock.setStringSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getStringValue());
        break;
      case BOOLEAN:
        outSolutionBlock.setBooleanSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getBooleanValue());
        break;
      case FLOAT:
        outSolutionBlock.setFloatSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getFloatValue());
        break;
      case LOCAL_DATE:
        outSolutionBlock.setDateSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getIntValue());
        break;
      case TIME:
        outSolutionBlock.setTimeSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getIntValue());
        break;
      case TIMESTAMP:
        outSolutionBlock.setTimestampSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getLongValue());
        break;
      case TIME_WITH_TIMEZONE:
        outSolutionBlock.setTimeWithTimezoneSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getOffsetTimeValue());
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        outSolutionBlock.setTimestampWithTimezoneSolution(outSolutionsPos, aggregationInfo.getOutSlot(),
            aggregation.getOffsetDateTimeValue());
        break;
      default:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE",
                new Object[]{aggregationInfo.getSolutionType().name()}));
    }
  }

  /**
   * Write the result of an {@link Aggregation} into the next position of an {@link SolutionBlock}.
   *
   * Depending on the return type of the {@link Aggregation} one of the values of the {@link Aggregation}
   * will be written to one of the solution arrays of the {@code outSolutionBlock}.
   *
   * @param outSolutionBlock  the {@link SolutionBlock} to write the solution to
   * @param aggregationInfo  {@link AggregationInfo} of this aggregation, used to determine return type
   *                         of the {@link Aggregation}
   * @param aggregation  the actual {@link Aggregation} to write into the outSolution
   */
  public static void writeAggregationValue(SolutionBlock outSolutionBlock, AggregationInfo aggregationInfo,
      Aggregation aggregation) {

    // Unlike the positioned variant, this appends to the block, so skipping a null type leaves no
    // value for this aggregation in the appended row.
    if (aggregationInfo.getSolutionType() == null) {
      return;
    }
    switch (aggregationInfo.getSolutionType()) {
      case INTEGER:
        outSolutionBlock.addInt(aggregation.getIntValue());
        break;
      case LONG:
        outSolutionBlock.addLong(aggregation.getLongValue());
        break;
      case DOUBLE:
        outSolutionBlock.addDouble(aggregation.getDoubleValue());
        break;
      case STRING:
        outSolutionBlock.addString(aggregation.getStringValue());
        break;
      case BOOLEAN:
        outSolutionBlock.addBoolean(aggregation.getBooleanValue());
        break;
      case FLOAT:
        outSolutionBlock.addFloat(aggregation.getFloatValue());
        break;
      case LOCAL_DATE:
        outSolutionBlock.addDate(aggregation.getIntValue());
        break;
      case TIME:
        outSolutionBlock.addTime(aggregation.getIntValue());
        break;
      case TIMESTAMP:
        outSolutionBlock.addTimestamp(aggregation.getLongValue());
        break;
      case TIME_WITH_TIMEZONE:
        outSolutionBlock.addTimeWithTimezone(aggregation.getOffsetTimeValue());
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        outSolutionBlock.addTimestampWithTimezone(aggregation.getOffsetDateTimeValue());
        break;
      default:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("UNSUPPORTED_SOLUTION_TYPE",
                new Object[]{aggregationInfo.getSolutionType().name()}));
    }
  }
}
