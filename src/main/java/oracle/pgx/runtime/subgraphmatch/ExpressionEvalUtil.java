/*
 * Evaluates one filter expression over the current solution row and boxes the result according to
 * the expression's declared value type, returning null for a missing value or an untyped
 * expression. Most scalar types go through the matching nullable evaluator of the leaf node. Lists
 * are only supported as path access. Vertices and edges are returned either as internal ids or,
 * when keys are requested, translated through the table whose index the expression reports.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.FilterNodeType;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PathEvaluationNode;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;

public class ExpressionEvalUtil {
  public static Object evaluateExpression(final FilterNode filterNode,
                                          final EvaluationContextOverSolutionBlock evaluationContext,
                                          final boolean returnElementKey) {
    // An expression with no declared type yields null rather than an error.
    if (filterNode.getType() == null) {
      return null;
    }

    switch (filterNode.getType()) {
      case LIST:
        // Only path access produces a LIST value; any other list node type throws.
        if (filterNode.getNodeType() == FilterNodeType.PATH_ACCESS) {
          return ((PathEvaluationNode) filterNode).evaluatePath(evaluationContext);
        } else {
          throw new UnsupportedOperationException("Unsupported LIST access type: " + filterNode.getNodeType());
        }

      case INTEGER:
        return ((LeafNode) filterNode).evaluateNullableInt(evaluationContext);

      case LONG:
        return ((LeafNode) filterNode).evaluateNullableLong(evaluationContext);

      case DOUBLE:
        return ((LeafNode) filterNode).evaluateNullableDouble(evaluationContext);

      case FLOAT:
        return ((LeafNode) filterNode).evaluateNullableFloat(evaluationContext);

      case BOOLEAN:
        // BOOLEAN is evaluated on the node itself, without the leaf cast the other scalar types
        // use.
        return filterNode.evaluateNullableBoolean(evaluationContext);

      case STRING:
        return ((LeafNode) filterNode).evaluateNullableString(evaluationContext);

      case RO_STRING_SET:
        return ((LeafNode) filterNode).evaluateNullableStringSet(evaluationContext);

      case VERTEX: {
        final Integer id = ((LeafNode) filterNode).evaluateNullableNode(evaluationContext);
        // A null id means no value and returns before any key lookup.
        if (id == null) {
          return null;
        }
        assert id != -1 : "properties of VERTEX type not supported";
        // An id is only meaningful within its own table, so the table index is evaluated to find
        // the table that converts it to a key.
        if (returnElementKey) {
          Integer vertexTableId = ((LeafNode) filterNode).evaluateTableId(evaluationContext);
          return evaluationContext.getSubgraphMatchContext().getVertexTableFromIndex(vertexTableId).vertexIdToKey(id);
        } else {
          return Integer.valueOf(id);
        }
      }

      case EDGE: {
        final Long idL = ((LeafNode) filterNode).evaluateNullableEdge(evaluationContext);
        if (idL == null) {
          return null;
        }
        assert idL != -1 : "properties of EDGE type not supported";
        // As for vertices, the edge id is translated to a key by the table its index names.
        if (returnElementKey) {
          int edgeTableId = ((LeafNode) filterNode).evaluateTableId(evaluationContext);
          return evaluationContext.getSubgraphMatchContext().getEdgeTableFromIndex(edgeTableId).edgeId2Key(idL);
        } else {
          return Long.valueOf(idL);
        }
      }

      case LOCAL_DATE:
        return ((LeafNode) filterNode).evaluateNullableLocalDate(evaluationContext);

      case TIME:
        return ((LeafNode) filterNode).evaluateNullableTime(evaluationContext);

      case TIMESTAMP:
        return ((LeafNode) filterNode).evaluateNullableTimestamp(evaluationContext);

      case TIME_WITH_TIMEZONE:
        return ((LeafNode) filterNode).evaluateNullableTimeWithTimezone(evaluationContext);

      case TIMESTAMP_WITH_TIMEZONE:
        return ((LeafNode) filterNode).evaluateNullableTimestampWithTimezone(evaluationContext);

      case POINT2D:
        return ((LeafNode) filterNode).evaluateNullablePoint2D(evaluationContext);

      // Any type without a case here, such as a type added later to the enum, is rejected with an
      // exception.
      default:
        throw new UnsupportedOperationException("Unsupported result element type: " + filterNode.getType());
    }
  }
}
