/*
 * Turns PGQL query expression trees into filter-node trees and prepares those trees for evaluation
 * during subgraph matching. The public translate overloads fill absent epsilon vertices and edges
 * with null, bundle everything into a FilterTranslationContext and call
 * translateExpressionInternal, which optimizes each expression and dispatches on its type,
 * recursing into subexpressions. Preparation is a separate second step: the
 * getPreparedGlobalizedFilter overloads build the same kind of context, create a prepare context
 * with globalized accesses and call prepare on the unprepared node. Callers translate first and
 * prepare afterwards; ARRAY_AGG over a path is the one case that does both steps internally, for
 * its inner expression.
 */
package oracle.pgx.runtime.querycomp.codegen;

import com.google.common.primitives.Booleans;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.ArithmeticOperator;
import oracle.pgx.filter.nodes.BinaryArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.CastCallNode;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.ExtractCallNode;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.InCallNode;
import oracle.pgx.filter.nodes.IsNullCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.PathEvaluationNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;

/**
 * Holds only static methods and no fields, so nothing is shared between calls except the contexts
 * and slot registers that callers pass in.
 */
public class ExpressionTranslator {

  /**
   * Creates a FilterNode from a SELECT expression
   *
   * @param subgraphMatchContext subgraph match context
   * @param selectElem SELECT-element expression
   * @param slotRegister register for symbol table
   * @param graphQuery graph query to which the SELECT element belongs
   * @param strictSchemaMode whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedSelectElem(SubgraphMatchContext subgraphMatchContext,
                                                         ExpAsVar selectElem,
                                                         SlotRegister slotRegister,
                                                         GraphQuery graphQuery,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {
    // The slot register and strict-mode flag go into the TranslationContext and are also passed
    // again on their own, because the overload below builds its context from these explicit
    // arguments rather than from the TranslationContext fields.
    return translateUnpreparedExpression(new TranslationContext(subgraphMatchContext, graphQuery, slotRegister,
            strictSchemaMode),
        selectElem.getExp(), slotRegister, strictSchemaMode);
  }

  /**
   * Always use this method
   *
   * Translates a QueryExpression into a FilterNode
   *
   * @param translationContext context for translation
   * @param queryExpression    Query Expression to translate
   * @param slotRegister       Slot register for symbol table
   * @param strictSchemaMode   whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedExpression(TranslationContext translationContext,
                                                         QueryExpression queryExpression,
                                                         SlotRegister slotRegister,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {
    // With no epsilon vertex or edges, all three are null, so translateVarRef never maps a
    // variable to slot -1 or -2 and every reference must come from the slot register or an inlined
    // ExpAsVar.
    return translateUnpreparedExpression(translationContext, queryExpression, slotRegister, null, null, null, strictSchemaMode);
  }

  /**
   * Always use this method
   *
   * Translates a QueryExpression into a FilterNode
   *
   * @param translationContext context for translation
   * @param queryExpression    Query Expression to translate
   * @param slotRegister       Slot register for symbol table
   * @param newVertex          slot of this query vertex is -1
   * @param strictSchemaMode   whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedExpression(TranslationContext translationContext,
                                                         QueryExpression queryExpression,
                                                         SlotRegister slotRegister,
                                                         QueryVertex newVertex,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {
    // A reference to newVertex becomes slot -1, but only when translateVarRef did not already find
    // a ref type and a registered slot for it.
    return translateUnpreparedExpression(translationContext, queryExpression, slotRegister, newVertex, null, null, strictSchemaMode);
  }

  /**
   * Always use this method
   *
   * Translates a QueryExpression into a FilterNode
   *
   * @param translationContext context for translation
   * @param queryExpression    Query Expression to translate
   * @param slotRegister       Slot register for symbol table
   * @param newEdge            slot of this query edge is -1
   * @param strictSchemaMode   whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedExpression(TranslationContext translationContext,
                                                         QueryExpression queryExpression,
                                                         SlotRegister slotRegister,
                                                         QueryEdge newEdge,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {
    // The edge goes into the first edge position, so references to it resolve to slot -1, the same
    // slot a new vertex would use.
    return translateUnpreparedExpression(translationContext, queryExpression, slotRegister, null, newEdge, null, strictSchemaMode);
  }

  /**
   * Always use this method
   *
   * Translates a QueryExpression into a FilterNode
   *
   * @param translationContext context for translation
   * @param queryExpression    Query Expression to translate
   * @param slotRegister       Slot register for symbol table
   * @param newVertex          slot of this query vertex is -1
   * @param newEdge            slot of this query edge is -1
   * @param strictSchemaMode   whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedExpression(TranslationContext translationContext,
                                                         QueryExpression queryExpression,
                                                         SlotRegister slotRegister,
                                                         QueryVertex newVertex,
                                                         QueryEdge newEdge,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {
    // Both the vertex and the first edge map to slot -1 in translateVarRef; only a second edge
    // gets -2.
    return translateUnpreparedExpression(translationContext, queryExpression, slotRegister, newVertex, newEdge, null, strictSchemaMode);
  }

  /**
   * Always use this method
   *
   * Translates a QueryExpression into a FilterNode
   *
   * @param translationContext context for translation
   * @param queryExpression    Query Expression to translate
   * @param slotRegister       Slot register for symbol table
   * @param newVertex          slot of this query vertex is -1
   * @param newEdge1           slot of this query edge is -1
   * @param newEdge2           slot of this query edge is -2
   * @param strictSchemaMode   whether we are in strict schema mode
   * @return Unprepared FilterNode for expression
   * @throws CodeGenerateException
   */
  public static FilterNode translateUnpreparedExpression(TranslationContext translationContext,
                                                         QueryExpression queryExpression,
                                                         SlotRegister slotRegister,
                                                         QueryVertex newVertex,
                                                         QueryEdge newEdge1,
                                                         QueryEdge newEdge2,
                                                         boolean strictSchemaMode)
      throws CodeGenerateException {


    // pathContext is taken from the TranslationContext, while the slot register and strict-mode
    // flag come from this method's own parameters.
    FilterTranslationContext ctx = new FilterTranslationContext(
        translationContext.subgraphMatchContext,
        slotRegister,
        newVertex,
        newEdge1,
        newEdge2,
        translationContext.query,
        translationContext.pathContext,
        strictSchemaMode);

    // The result is still unprepared; a null queryExpression gives a null result, which
    // tryPrepareFilterNode later passes through unchanged.
    FilterNode filterNode = translateExpressionInternal(ctx, queryExpression);

    return filterNode;
  }

  /**
   * Use this function for pre-translated SELECT-elements
   *
   * Prepares the filter using globalized accesses and registers of them in {@link GlobalizedScope}
   *
   * @param subgraphMatchContext subgraph match context
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @param graphQuery graph query from which the filter were generated
   * @param strictSchemaMode whether we are in strict schema mode
   * @return prepared global filter for select element
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilterForSelectElem(SubgraphMatchContext subgraphMatchContext,
                                                                    FilterNode unpreparedFilter,
                                                                    SlotRegister slotRegister,
                                                                    GraphQuery graphQuery,
                                                                    boolean strictSchemaMode)
      throws CodeGenerateException {
    // Wraps the select element's graph query in a fresh TranslationContext; the prepare step
    // itself reads only the subgraph match context from it.
    return getPreparedGlobalizedFilter(new TranslationContext(subgraphMatchContext, graphQuery, slotRegister, strictSchemaMode),
        unpreparedFilter, slotRegister);
  }

  /**
   * Always use this method
   *
   * Note that this method should be used when there is no epsilon vertex/edge.
   *
   * @param translationContext context for translation
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @return prepared globalized filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(TranslationContext translationContext,
                                                       FilterNode unpreparedFilter,
                                                       SlotRegister slotRegister)
      throws CodeGenerateException {
    // Fills all epsilon slots with null, for filters whose variables are all in the slot register.
    return getPreparedGlobalizedFilter(translationContext, unpreparedFilter, slotRegister, null, null, null);
  }

  /**
   * Always use this method
   *
   * @param translationContext context for translation
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @param newVertex slot of this query vertex is -1
   * @return prepared globalized filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(TranslationContext translationContext,
                                                       FilterNode unpreparedFilter,
                                                       SlotRegister slotRegister,
                                                       QueryVertex newVertex)
      throws CodeGenerateException {
    // Only the vertex position is set; both edge positions are null.
    return getPreparedGlobalizedFilter(translationContext, unpreparedFilter, slotRegister, newVertex, null, null);
  }

  /**
   * Always use this method
   *
   * This method if for edge filters
   *
   * @param translationContext context for translation
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @param newEdge slot of this query edge is -1
   * @return prepared globalized filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(TranslationContext translationContext,
                                                       FilterNode unpreparedFilter,
                                                       SlotRegister slotRegister,
                                                       QueryEdge newEdge)
      throws CodeGenerateException {
    // The edge goes into the first edge position, matching the slot -1 it had at translation time.
    return getPreparedGlobalizedFilter(translationContext, unpreparedFilter, slotRegister, null, newEdge, null);
  }

  /**
   * Always use this method
   *
   * If there is no epsilon vertex or epsilon edges, pass null
   *
   * @param translationContext context for translation
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @param newVertex slot of this query vertex is -1
   * @param newEdge slot of this query edge is -1
   * @return prepared globalized filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(TranslationContext translationContext,
                                                       FilterNode unpreparedFilter,
                                                       SlotRegister slotRegister,
                                                       QueryVertex newVertex,
                                                       QueryEdge newEdge)
      throws CodeGenerateException {
    // Vertex and edge are both passed; the second edge position stays null.
    return getPreparedGlobalizedFilter(translationContext, unpreparedFilter, slotRegister, newVertex, newEdge, null);
  }

  /**
   * Always use this method
   *
   * Prepares the filter using globalized accesses and registers of them in {@link GlobalizedScope}
   * Might be used both when there is an epsilon vertex/edge and when there isn't.
   *
   * @param translationContext context for translation
   * @param unpreparedFilter unprepared filter
   * @param slotRegister register for symbol table
   * @param newVertex slot of this query vertex is -1
   * @param newEdge1 slot of this query edge is -1
   * @param newEdge2 slot of this query edge is -2
   * @return prepared global filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(TranslationContext translationContext,
                                                       FilterNode unpreparedFilter,
                                                       SlotRegister slotRegister,
                                                       QueryVertex newVertex,
                                                       QueryEdge newEdge1,
                                                       QueryEdge newEdge2)
      throws CodeGenerateException {
    // Unlike the translate overloads, the strict-mode flag here is read from the
    // TranslationContext, because there is no separate flag parameter.
    FilterTranslationContext ctx = new FilterTranslationContext(
        translationContext.subgraphMatchContext,
        slotRegister,
        newVertex,
        newEdge1,
        newEdge2,
        translationContext.query,
        translationContext.pathContext,
        translationContext.strictSchemaMode);
    // The epsilon fields only shape this context object; the prepare step below uses just its
    // subgraph match context.
    return getPreparedGlobalizedFilter(ctx, unpreparedFilter);
  }

  /**
   * Do NOT use this method directly
   *
   * Prepares the filter using globalized accesses and registers of them in {@link GlobalizedScope}
   *
   * @param ctx translation context
   * @param filterNode unprepared filter
   * @return prepared global filter
   * @throws CodeGenerateException
   */
  public static FilterNode getPreparedGlobalizedFilter(FilterTranslationContext ctx,
                                                       FilterNode filterNode)
      throws CodeGenerateException {
    // The prepare context is configured through a builder chain for a GENERIC subgraph match
    // filter with globalized accesses switched on; the result of the last call is what prepare
    // receives.
    PrepareContext prepareContext = new SubgraphMatchFilterPrepareContext(ctx.subgraphMatchContext, true)
        .forSubgraphMatchFilter(FilterType.GENERIC)
        .setGlobalizedAccesses(true);

    // Preparation errors come out as CodeGenerateException, so callers deal with one checked
    // exception type for both translation and preparation.
    return tryPrepareFilterNode(prepareContext, filterNode);
  }

  /**
   * A null node passes through as null, so an absent expression stays absent after preparation. A
   * FilterPreparationException is rethrown as CodeGenerateException carrying only its message.
   */
  private static FilterNode tryPrepareFilterNode(PrepareContext prepareContext,
                                                 FilterNode filterNode)
      throws CodeGenerateException {
    try {
      if (filterNode == null) {
        return null;
      }
      // The node that prepare returns is handed back to the caller, not the input node.
      FilterNode preparedFilterNode = filterNode.prepare(prepareContext);
      return preparedFilterNode;
    } catch (FilterPreparationException e) {
      throw new CodeGenerateException(e.getMessage());
    }
  }

  /**
   * Do NOT call this method directly.
   *
   * Translates a QueryExpression into a FilterNode
   * Not that the translated expression can be of the following types:
   * - RefNode
   * - PropertyAccess
   * - BooleanExpression
   * - LeafNode
   *
   * @param ctx    translation context
   * @param queryExpression Query expression
   * @return FilterNode
   * @throws CodeGenerateException
   */
  static FilterNode translateExpressionInternal(FilterTranslationContext ctx,
                                                QueryExpression queryExpression)
      throws CodeGenerateException {
    // Null input yields null, and every public overload passes that null straight on.
    if (queryExpression == null) {
      return null;
    }

    // Optimization runs before the switch, so dispatch sees the rewritten expression type. Each
    // recursive call optimizes its own subexpression again when it is visited.
    queryExpression = QueryCompUtil.optimizeExpression(queryExpression);

    // Any type without a case below falls through to the default and raises
    // UNSUPPORTED_FILTER_TYPE with that type.
    switch (queryExpression.getExpType()) {
      // The five binary arithmetic kinds differ only in the ArithmeticOperator passed on; operand
      // translation and type checks live in translateArithmeticExpression.
      case SUB:
        return translateArithmeticExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ArithmeticOperator.MINUS);
      case ADD:
        return translateArithmeticExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ArithmeticOperator.PLUS);
      case MUL:
        return translateArithmeticExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ArithmeticOperator.TIMES);
      case DIV:
        return translateArithmeticExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ArithmeticOperator.DIVIDE);
      case MOD:
        return translateArithmeticExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ArithmeticOperator.MODULO);
      // Unary minus is rewritten as a subtraction from zero. For example, -x becomes
      // Sub(ConstInteger(0), x); the zero then goes through the INTEGER case and becomes
      // ConstantNode(0L), so translateArithmeticExpression sees 0L - x.
      case UMIN: {
        QueryExpression.ArithmeticExpression.Sub sub = new QueryExpression.ArithmeticExpression.Sub(
            new QueryExpression.Constant.ConstInteger(0L),
            ((QueryExpression.ArithmeticExpression.UMin) queryExpression).getExp());
        return translateArithmeticExpression(ctx, sub, ArithmeticOperator.MINUS);
      }
      // AND and OR both go through translateLogicalExpression, which makes each operand into a
      // BooleanExpression first.
      case AND:
        return translateLogicalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, LogicalOperator.AND);
      case OR:
        return translateLogicalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, LogicalOperator.OR);
      // All six comparisons produce an UntypedCompareExpression wrapped in a
      // UnaryBooleanExpression, so AND, OR and NOT can use the result directly.
      case EQUAL:
        return translateRelationalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.EQUAL);
      case NOT_EQUAL:
        return translateRelationalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.NOTEQUAL);
      case GREATER:
        return translateRelationalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.GREATER);
      case GREATER_EQUAL:
        return translateRelationalExpression(
            ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.GREATEREQUAL);
      case LESS:
        return translateRelationalExpression(ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.LESS);
      case LESS_EQUAL:
        return translateRelationalExpression(
            ctx, (QueryExpression.BinaryExpression) queryExpression, ComparisonOperator.LESSEQUAL);
      // NOT requires its operand to translate to a BooleanTerm and adds the NOT operator by
      // wrapping it in a UnaryBooleanExpression.
      case NOT: {
        QueryExpression.LogicalExpression.Not not = (QueryExpression.LogicalExpression.Not) queryExpression;
        // checkExpression is given BooleanTerm.class, and the cast in front of it relies on that
        // class.
        BooleanTerm operand = (BooleanTerm) CodeGeneratorUtil.checkExpression(
            translateExpressionInternal(ctx, not.getExp()), BooleanTerm.class);
        return new UnaryBooleanExpression(operand, LogicalOperator.NOT);
      }
      // Integer literals are widened to long. For example, 5 becomes ConstantNode(5L), which
      // matches the LONG element type used for integer IN lists.
      case INTEGER: {
        QueryExpression.Constant.ConstInteger constInteger = (QueryExpression.Constant.ConstInteger) queryExpression;
        return new ConstantNode((long) constInteger.getValue());
      }
      // Decimal literals are stored as double.
      case DECIMAL: {
        QueryExpression.Constant.ConstDecimal constDecimal = (QueryExpression.Constant.ConstDecimal) queryExpression;
        return new ConstantNode((double) constDecimal.getValue());
      }
      // A boolean literal becomes a comparison with true wrapped as a boolean expression, not a
      // bare constant. For example, FALSE becomes (false = true). This gives it the same shape as
      // a translated comparison, so logical operators and NOT accept it.
      case BOOLEAN: {
        QueryExpression.Constant.ConstBoolean constBoolean = (QueryExpression.Constant.ConstBoolean) queryExpression;
        return new UnaryBooleanExpression(
            new UntypedCompareExpression(
                new ConstantNode((boolean) constBoolean.getValue()),
                ComparisonOperator.EQUAL,
                new ConstantNode(true)));
      }
      // String literals become string constants as they are.
      case STRING: {
        QueryExpression.Constant.ConstString constString = (QueryExpression.Constant.ConstString) queryExpression;
        return new ConstantNode((String) constString.getValue());
      }
      // Each temporal literal becomes a constant of the matching java.time type: DATE as
      // LocalDate, TIME as LocalTime, TIMESTAMP as LocalDateTime, and the timezone variants as
      // OffsetTime and OffsetDateTime.
      case DATE: {
        QueryExpression.Constant.ConstDate constDate = (QueryExpression.Constant.ConstDate) queryExpression;
        return new ConstantNode((LocalDate) constDate.getValue());
      }
      case TIME: {
        QueryExpression.Constant.ConstTime constTime = (QueryExpression.Constant.ConstTime) queryExpression;
        return new ConstantNode((LocalTime) constTime.getValue());
      }
      case TIMESTAMP: {
        QueryExpression.Constant.ConstTimestamp constTimestamp =
            (QueryExpression.Constant.ConstTimestamp) queryExpression;
        return new ConstantNode((LocalDateTime) constTimestamp.getValue());
      }
      case TIME_WITH_TIMEZONE: {
        QueryExpression.Constant.ConstTimeWithTimezone constTimeWithTimezone =
            (QueryExpression.Constant.ConstTimeWithTimezone) queryExpression;
        return new ConstantNode((OffsetTime) constTimeWithTimezone.getValue());
      }
      case TIMESTAMP_WITH_TIMEZONE: {
        QueryExpression.Constant.ConstTimestampWithTimezone constTimestampWithTimezone =
            (QueryExpression.Constant.ConstTimestampWithTimezone) queryExpression;
        return new ConstantNode((OffsetDateTime) constTimestampWithTimezone.getValue());
      }
      // The bind variable's value is looked up now and embedded as a constant, so the filter holds
      // the value that was bound when the query was translated.
      case BIND_VARIABLE: {
        QueryExpression.BindVariable bindVariable = (QueryExpression.BindVariable) queryExpression;
        return translateBindVariable(bindVariable, ctx);
      }
      // A property access translates its variable to a RefNode and checks the property against the
      // schema.
      case PROP_ACCESS: {
        QueryExpression.PropertyAccess propAccess = (QueryExpression.PropertyAccess) queryExpression;
        return translatePropAccess(propAccess, ctx);
      }
      // A variable reference resolves to a slot, an epsilon slot or an inlined expression; see
      // translateVarRef.
      case VARREF: {
        QueryExpression.VarRef varRef = (QueryExpression.VarRef) queryExpression;
        return translateVarRef(varRef, ctx);
      }
      // These aggregations are not computed here. The aggregation is replaced by a reference to
      // the variable that QueryCompUtil gives for its argument, and that reference is translated
      // like any other VarRef.
      case AGGR_COUNT:
      case AGGR_MIN:
      case AGGR_MAX:
      case AGGR_AVG:
      case AGGR_SUM: {
        QueryVariable var = QueryCompUtil.getExpAsVarForAggregationArgument((QueryExpression.Aggregation) queryExpression);
        return translateExpressionInternal(ctx, new QueryExpression.VarRef(var));
      }
      // ARRAY_AGG is translated as an evaluation along a path, not as a reference to a slot.
      case AGGR_ARRAY_AGG:
        return translateArrayAggregationExpression(ctx, (QueryExpression.Aggregation.AggrArrayAgg) queryExpression);
      // A cast translates its operand and maps the target type name to a ValueType.
      case CAST: {
        QueryExpression.Function.Cast cast = (QueryExpression.Function.Cast) queryExpression;
        return translateCast(cast, ctx);
      }
      // Function calls, EXISTS and scalar subqueries are handed to other generators together with
      // the same context, so slots and epsilon variables resolve the same way inside them.
      case FUNCTION_CALL: {
        QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) queryExpression;
        return FunctionGenerator.translateFunctionCall(functionCall, ctx);
      }
      case EXISTS: {
        QueryExpression.Function.Exists existsExpression = (QueryExpression.Function.Exists) queryExpression;
        return SubqueryTranslator.translateExists(existsExpression, ctx);
      }
      case SCALAR_SUBQUERY: {
        QueryExpression.ScalarSubquery scalarSubqueryExpression =
            (QueryExpression.ScalarSubquery) queryExpression;
        return SubqueryTranslator.translateScalarSubquery(scalarSubqueryExpression, ctx);
      }
      // EXTRACT, IN and IS NULL each require their operand to translate to a LeafNode.
      case EXTRACT_EXPRESSION:
        return translateExtractExpression(ctx, (QueryExpression.ExtractExpression) queryExpression);
      case IN_EXPRESSION:
        return translateInPredicate(ctx, (QueryExpression.InPredicate) queryExpression);
      case IS_NULL:
        return translateIsNull(ctx, (QueryExpression.IsNull) queryExpression);
      // Reached for any expression type that has no case above, including types that
      // QueryCompUtil's optimization may produce.
      default:
        throw new CodeGenerateException(ErrorMessages.getMessage("UNSUPPORTED_FILTER_TYPE",
            queryExpression.getExpType()));
    }
  }

  /**
   * Resolves a bind variable to a constant using the value stored in the subgraph match context
   * under its parameter index. Each supported type becomes a ConstantNode of the matching Java
   * type, and booleans get the same comparison wrapper as boolean literals.
   */
  private static FilterNode translateBindVariable(
      QueryExpression.BindVariable bindVariable,
      FilterTranslationContext ctx)
      throws CodeGenerateException {
    int parameterIndex = bindVariable.getParameterIndex();
    BindValue bindValue = ctx.subgraphMatchContext.getBindValue(parameterIndex);
    // A missing value for this index is reported with ILLEGAL_BIND_VALUE_NULL and the index,
    // before the switch reads its type.
    if (bindValue == null) {
      throw new CodeGenerateException(ErrorMessages.getMessage("ILLEGAL_BIND_VALUE_NULL",
          parameterIndex));
    }
    switch (bindValue.getType()) {
      // A boolean bind value becomes (b = true) wrapped as a boolean expression, exactly like a
      // boolean literal, so AND, OR and NOT accept it.
      case BOOLEAN: {
        boolean b = (boolean) bindValue.getValue();
        return new UnaryBooleanExpression(new UntypedCompareExpression(
            new ConstantNode(b), ComparisonOperator.EQUAL, new ConstantNode(true)));
      }
      case DOUBLE: {
        double d = (double) bindValue.getValue();
        return new ConstantNode(d);
      }
      case FLOAT: {
        float f = (float) bindValue.getValue();
        return new ConstantNode(f);
      }
      // Integer and float bind values keep their width, unlike integer literals, which become long
      // constants. For example, a bound int 5 stays an int constant.
      case INTEGER: {
        int i = (int) bindValue.getValue();
        return new ConstantNode(i);
      }
      case LONG: {
        long l = (long) bindValue.getValue();
        return new ConstantNode(l);
      }
      case STRING: {
        String s = (String) bindValue.getValue();
        return new ConstantNode(s);
      }
      case LOCAL_DATE: {
        LocalDate date = (LocalDate) bindValue.getValue();
        return new ConstantNode(date);
      }
      case TIME: {
        LocalTime time = (LocalTime) bindValue.getValue();
        return new ConstantNode(time);
      }
      case TIMESTAMP: {
        LocalDateTime ts = (LocalDateTime) bindValue.getValue();
        return new ConstantNode(ts);
      }
      case TIME_WITH_TIMEZONE: {
        OffsetTime ot = (OffsetTime) bindValue.getValue();
        return new ConstantNode(ot);
      }
      case TIMESTAMP_WITH_TIMEZONE: {
        OffsetDateTime odt = (OffsetDateTime) bindValue.getValue();
        return new ConstantNode(odt);
      }
      case POINT2D:
        Point2D point2D = (Point2D) bindValue.getValue();
        return new ConstantNode(point2D);
      // A list bind value stays a single list constant; getInCallNodeForBindVariable later reads
      // the values out of it for an IN predicate.
      case LIST: {
        List<?> array = (List<?>) bindValue.getValue();
        return new ConstantNode(array);
      }
      // Bind types not listed raise an unchecked RuntimeException, not a CodeGenerateException.
      default:
        throw new RuntimeException("bind variable type " + bindValue.getClass().getName() + " not supported");
    }
  }

  /**
   * The operand must translate to a LeafNode. The try block covers only the target-type lookup and
   * the creation of the CastCallNode, not the translation of the operand.
   */
  private static FilterNode translateCast(QueryExpression.Function.Cast cast, FilterTranslationContext ctx)
      throws CodeGenerateException {
    LeafNode leafNode = (LeafNode) CodeGeneratorUtil.checkExpression(
        translateExpressionInternal(ctx, cast.getExp()), LeafNode.class);
    try {
      ValueType targetType;
      // The name "DATE" is matched exactly and mapped straight to LOCAL_DATE; every other name
      // goes through PropertyType parsing and then conversion to a ValueType.
      switch (cast.getTargetTypeName()) {
        case "DATE":
          targetType = ValueType.LOCAL_DATE;
          break;
        default:
          targetType = ValueType.fromPropertyType(PropertyType.parsePropertyType(cast.getTargetTypeName()));
      }
      return new CastCallNode(leafNode, targetType);
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from type parsing or conversion is reported as
      // INVALID_DATATYPE with the original target type name.
      throw new CodeGenerateException(ErrorMessages.getMessage("INVALID_DATATYPE", cast.getTargetTypeName()));
    }
  }

  /**
   * Builds a PropertyAccess on the variable's RefNode. For vertex and edge references it also
   * checks the property against the globalized schema; the descriptor is used only for these
   * checks and does not go into the result.
   */
  private static FilterNode translatePropAccess(QueryExpression.PropertyAccess propAccess,
                                                FilterTranslationContext ctx)
      throws CodeGenerateException {
    String propertyName = propAccess.getPropertyName();

    // The variable must translate to a RefNode; the cast assumes translateVarRef returns one for
    // it.
    RefNode refNode = (RefNode) translateExpressionInternal(
        ctx, new QueryExpression.VarRef(propAccess.getVariable()));

    // The property node carries only the name; no type is attached to it here.
    UntypedPropertyNode propertyNode = new UntypedPropertyNode(propertyName);
    GlobalPropertyDescriptor propertyDescriptor = null;

    // If a vertex property is missing from the globalized vertex properties, that is an error only
    // in strict schema mode. Otherwise the access is still built with a null descriptor.
    if (refNode.getType() == ValueType.VERTEX) {
      propertyDescriptor = ctx.subgraphMatchContext.getGlobalizedVertexPropertyDescriptor(propertyName);
      if (propertyDescriptor == null && ctx.strictSchemaMode) {
        throw new CodeGenerateException(ErrorMessages.getMessage("PGQL_NODE_PROPERTY_NOT_FOUND", propertyName));
      }
    } else if (refNode.getType() == ValueType.EDGE) {
      // Edge properties follow the same rule against the globalized edge properties. References of
      // any other type skip both lookups, so they get no schema check.
      propertyDescriptor = ctx.subgraphMatchContext.getGlobalizedEdgePropertyDescriptor(propertyName);
      if (propertyDescriptor == null && ctx.strictSchemaMode) {
        throw new CodeGenerateException(ErrorMessages.getMessage("PGQL_EDGE_PROPERTY_NOT_FOUND", propertyName));
      }
    }


    // A property whose type maps to VERTEX or EDGE is rejected with
    // UNSUPPORTED_PGQL_PROPERTY_TYPE. This check runs only when a descriptor was found.
    if (propertyDescriptor != null) {
      ValueType valueType = ValueType.fromPropertyType(propertyDescriptor.getPropertyType());
      if (valueType == ValueType.VERTEX || valueType == ValueType.EDGE) {
        throw new CodeGenerateException(ErrorMessages.getMessage("UNSUPPORTED_PGQL_PROPERTY_TYPE", propertyName, valueType));
      }
    }

    return new PropertyAccess(refNode, propertyNode);
  }

  /**
   * Resolves a variable in this order: a known ref type with a registered slot; then the epsilon
   * vertex or first edge as -1 and the second edge as -2; then, with no ref type, a registered
   * slot, or the inlined expression of an ExpAsVar. Any other case is an error.
   */
  private static FilterNode translateVarRef(QueryExpression.VarRef varRef, FilterTranslationContext ctx)
      throws CodeGenerateException {
    QueryVariable var = varRef.getVariable();

    RefType refType = CodeGeneratorUtil.getRefType(var, ctx);
    // A registered slot wins over the epsilon check, but only when the ref type is known. A
    // variable that is both registered and passed as newVertex therefore gets its registered slot.
    if (refType != null) {
      Integer solutionSlot = ctx.slotRegister.getSlot(var);
      if (solutionSlot != null) {
        return new RefNode(refType, solutionSlot);
      }
    }

    // Matching is by object identity. For example, in an edge filter where e is newEdge1, e.weight
    // becomes a PropertyAccess on RefNode(refType, -1).
    if (var == ctx.newVertex) {
      return new RefNode(refType, -1);
    } else if (var == ctx.newEdge1) {
      return new RefNode(refType, -1);
    } else if (var == ctx.newEdge2) {
      return new RefNode(refType, -2);
    }

    // Reached only when there is no ref type and the variable is not an epsilon variable.
    if (refType == null) {
      Integer solutionSlot = ctx.slotRegister.getSlot(var);
      if (solutionSlot != null) {
        // The cast gives the null literal the RefType static type for constructor resolution; the
        // slot alone identifies the value.
        return new RefNode((RefType) null, solutionSlot);
      }

      // An ExpAsVar with no slot is inlined. For example, a SELECT item n.age + 1 AS a, referenced
      // later as a, is translated again as n.age + 1.
      if (varRef.getVariable().getVariableType() == QueryVariable.VariableType.EXP_AS_VAR) {
        ExpAsVar expAsVar = (ExpAsVar) varRef.getVariable();
        return translateExpressionInternal(ctx, expAsVar.getExp());
      }

      // Neither a slot nor an ExpAsVar: the variable cannot be resolved.
      throw new CodeGenerateException(ErrorMessages.getMessage("SLOT_NOT_FOUND", var));

    } else {
      // A known ref type with no registered slot and no epsilon match raises an unchecked
      // exception, not a CodeGenerateException.
      throw new UnsupportedOperationException(ErrorMessages.getMessage(
          "FILTER_UNSUPPORTED_REF_TYPE", refType));
    }
  }

  /**
   * The left operand is translated before the right one, and each is made into a BooleanExpression
   * so that BinaryBooleanExpression receives two boolean operands.
   */
  private static FilterNode translateLogicalExpression(FilterTranslationContext ctx,
                                                       QueryExpression.BinaryExpression binaryExpression,
                                                       LogicalOperator logicalOperator)
      throws CodeGenerateException {
    FilterNode operand1 = translateExpressionInternal(ctx, binaryExpression.getExp1());
    FilterNode operand2 = translateExpressionInternal(ctx, binaryExpression.getExp2());

    BooleanExpression booleanExp1 = promoteToBooleanExpression(operand1);
    BooleanExpression booleanExp2 = promoteToBooleanExpression(operand2);

    return new BinaryBooleanExpression(booleanExp1, logicalOperator, booleanExp2);
  }

  /**
   * Nodes that are already a BooleanExpression pass through unchanged, as comparisons and boolean
   * constants from this class do. A BooleanTerm is wrapped without an operator, and anything else
   * is rejected with CodeGenerateException.
   */
  private static BooleanExpression promoteToBooleanExpression(FilterNode operand)
      throws CodeGenerateException {
    if (operand instanceof BooleanExpression) {
      return (BooleanExpression) operand;
    } else if (operand instanceof BooleanTerm) {
      return new UnaryBooleanExpression((BooleanTerm) operand);
    } else {
      throw new CodeGenerateException(operand + " is not a boolean term");
    }
  }

  /**
   * Returning a BooleanExpression as a LeafNode requires BooleanExpression to be a LeafNode
   * subtype. This lets comparisons take boolean subexpressions, such as (a > b) = TRUE. Nodes that
   * are not leaves are rejected.
   */
  private static LeafNode turnLeafNodeIfBooleanExpression(FilterNode operand)
      throws CodeGenerateException {
    if (operand instanceof BooleanExpression) {
      return (BooleanExpression) operand;
    } else if (operand instanceof LeafNode) {
      return (LeafNode) operand;
    } else {
      throw new CodeGenerateException(operand + " is not a boolean expression");
    }
  }

  /**
   * Operand types are not checked here; the untyped comparison leaves them to later stages.
   * Wrapping it in a UnaryBooleanExpression makes it a BooleanExpression right away.
   */
  private static FilterNode translateRelationalExpression(FilterTranslationContext ctx,
                                                          QueryExpression.BinaryExpression binaryExpression,
                                                          ComparisonOperator comparisonOperator)
      throws CodeGenerateException {
    LeafNode operand1 = turnLeafNodeIfBooleanExpression(translateExpressionInternal(ctx,
        binaryExpression.getExp1()));
    LeafNode operand2 = turnLeafNodeIfBooleanExpression(translateExpressionInternal(ctx,
        binaryExpression.getExp2()));

    UntypedCompareExpression relationalExpression = new UntypedCompareExpression(
        operand1, comparisonOperator, operand2);

    return new UnaryBooleanExpression(relationalExpression);
  }

  /**
   * Both operands must be LeafNodes. The concrete arithmetic node is chosen by
   * BinaryArithmeticExpression from the operands and the operator, for example 0L - x when the
   * operation comes from unary minus.
   */
  private static FilterNode translateArithmeticExpression(FilterTranslationContext ctx,
                                                          QueryExpression.BinaryExpression binaryExpression,
                                                          ArithmeticOperator arithmeticOperator)
      throws CodeGenerateException {

    LeafNode operand1 = (LeafNode) CodeGeneratorUtil.checkExpression(
        translateExpressionInternal(ctx, binaryExpression.getExp1()), LeafNode.class);
    LeafNode operand2 = (LeafNode) CodeGeneratorUtil.checkExpression(
        translateExpressionInternal(ctx, binaryExpression.getExp2()), LeafNode.class);
    return BinaryArithmeticExpression.createSpecificArithmeticExpression(
        operand1, arithmeticOperator, operand2);
  }

  /**
   * The operand must be a LeafNode; the PGQL extract field is passed to ExtractCallNode unchanged.
   */
  private static FilterNode translateExtractExpression(FilterTranslationContext ctx,
                                                       QueryExpression.ExtractExpression extractExpression)
      throws CodeGenerateException {

    LeafNode leafNode = (LeafNode) CodeGeneratorUtil
        .checkExpression(translateExpressionInternal(ctx, extractExpression.getExp()), LeafNode.class);

    QueryExpression.ExtractExpression.ExtractField extractField = extractExpression.getField();

    return new ExtractCallNode(leafNode, extractField);
  }

  /**
   * The tested value must be a LeafNode. The value list is either a bind variable holding a list
   * or a literal IN list; any other kind raises an unchecked IllegalArgumentException.
   */
  private static FilterNode translateInPredicate(FilterTranslationContext ctx,
                                                 QueryExpression.InPredicate inPredicate)
          throws CodeGenerateException {

    LeafNode leafNode = (LeafNode) CodeGeneratorUtil
            .checkExpression(translateExpressionInternal(ctx, inPredicate.getExp()), LeafNode.class);

    switch (inPredicate.getInValueList().getExpType()) {
      case BIND_VARIABLE: {
        return getInCallNodeForBindVariable(leafNode, inPredicate, ctx);
      }
      case IN_VALUE_LIST: {
        return getInCallNodeForInValueList(leafNode, inPredicate);
      }
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ARGUMENT_TYPE",
                inPredicate.getInValueList().getExpType()));
    }
  }

  /**
   * The element type of the literal list picks both the ValueType and the getter that reads the
   * values. Integers become LONG and decimals become DOUBLE, matching how single literals are
   * stored. The null flag is always false on this path.
   */
  private static InCallNode getInCallNodeForInValueList(LeafNode leafNode,
                                                        QueryExpression.InPredicate inPredicate) {
    QueryExpression.InPredicate.InValueList inValueList = (QueryExpression.InPredicate.InValueList) inPredicate
            .getInValueList();

    QueryExpression.ExpressionType inValuesType = inValueList.getArrayElementType();

    ValueType valuesType;
    Object values;

    switch (inValuesType) {
      case INTEGER:
        valuesType = ValueType.LONG;
        values = inValueList.getIntegerValues();
        break;
      case DECIMAL:
        valuesType = ValueType.DOUBLE;
        values = inValueList.getDecimalValues();
        break;
      case BOOLEAN:
        valuesType = ValueType.BOOLEAN;
        values = inValueList.getBooleanValues();
        break;
      case STRING:
        valuesType = ValueType.STRING;
        values = inValueList.getStringValues();
        break;
      case DATE:
        valuesType = ValueType.LOCAL_DATE;
        values = inValueList.getDateValues();
        break;
      case TIME:
        valuesType = ValueType.TIME;
        values = inValueList.getTimeValues();
        break;
      case TIMESTAMP:
        valuesType = ValueType.TIMESTAMP;
        values = inValueList.getTimestampValues();
        break;
      default:
        // Only the seven element types above are supported; any other type raises
        // IllegalArgumentException with the type name.
        throw new IllegalArgumentException(inValuesType.toString());
    }
    return new InCallNode(leafNode, new Pair<>(valuesType, values), false);
  }

  /**
   * Translates the bind variable, which must be a list ConstantNode, evaluates it once to get the
   * Java list, and builds the IN node from its non-null values plus a flag that records whether
   * any null was present.
   */
  private static InCallNode getInCallNodeForBindVariable(LeafNode leafNode,
                                                         QueryExpression.InPredicate inPredicate,
                                                         FilterTranslationContext ctx) throws
          CodeGenerateException {
    QueryExpression.BindVariable bindVariable = (QueryExpression.BindVariable) inPredicate.getInValueList();
    ConstantNode leafNodeBindVariable = (ConstantNode) CodeGeneratorUtil.checkExpression(
            translateExpressionInternal(ctx, bindVariable), ConstantNode.class);

    // A bind value of any type other than LIST is a type error, even if that value is a scalar.
    if (leafNodeBindVariable.getType() != ValueType.LIST) {
      throw new FilterTypeCheckingException(ValueType.LIST, leafNodeBindVariable.getType());
    }
    // We need to evaluate the leaf node to get the list of values in order to use it for the InCallNode
    //noinspection unchecked
    List<?> list = (List) leafNodeBindVariable.evaluateList(null);
    // This default of (null, null) is what an empty list produces.
    Pair<ValueType, Object> valuesPair = new Pair<>(null, null);
    // Check if the list contains null value
    boolean containsNull =  list.contains(null);
    // For example, [] gives (null, null) with containsNull false. The list [null] gives
    // containsNull true, and transformListToValuesPair also returns (null, null) for it.
    if (list.size() > 0) {
      valuesPair = transformListToValuesPair(list);
    }
    // The values pair and the null flag are separate, so a null in the list is recorded even
    // though it is removed from the values.
    return new InCallNode(leafNode, valuesPair, containsNull);
  }

  /**
   * The first non-null element alone decides the array type, and later elements must fit that
   * type. For example, [null, 3, 7] is filtered to [3, 7]; the first element is an Integer, so the
   * result is (INTEGER, int[]{3, 7}).
   */
  private static Pair<ValueType, Object> transformListToValuesPair(List<?> list) {
    // Nulls are removed first because Guava's primitive toArray methods throw NullPointerException
    // on null elements; the caller records nulls separately.
    List listCopy = list.stream().filter(element -> element != null).collect(Collectors.toList());
    // a list holding only nulls has no values left to type
    if (listCopy.isEmpty()) {
      return new Pair<>(null, null);
    }
    ValueType valuesType;
    Object values;
    // Numbers and booleans become primitive arrays through Guava; strings and java.time values
    // become typed object arrays.
    Object firstElement = listCopy.get(0);
    if (firstElement instanceof Integer) {
      valuesType = ValueType.INTEGER;
      //noinspection SuspiciousToArrayCall
      values = Ints.toArray(listCopy);
    } else if (firstElement instanceof Long) {
      valuesType = ValueType.LONG;
      //noinspection SuspiciousToArrayCall
      values = Longs.toArray(listCopy);
    } else if (firstElement instanceof Float) {
      valuesType = ValueType.FLOAT;
      //noinspection SuspiciousToArrayCall
      values = Floats.toArray(listCopy);
    } else if (firstElement instanceof Double) {
      valuesType = ValueType.DOUBLE;
      //noinspection SuspiciousToArrayCall
      values = Doubles.toArray(listCopy);
    } else if (firstElement instanceof Boolean) {
      valuesType = ValueType.BOOLEAN;
      //noinspection SuspiciousToArrayCall
      values = Booleans.toArray(listCopy);
    } else if (firstElement instanceof String) {
      valuesType = ValueType.STRING;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new String[listCopy.size()]);
    } else if (firstElement instanceof LocalDate) {
      valuesType = ValueType.LOCAL_DATE;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new LocalDate[listCopy.size()]);
    } else if (firstElement instanceof LocalTime) {
      valuesType = ValueType.TIME;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new LocalTime[listCopy.size()]);
    } else if (firstElement instanceof OffsetTime) {
      valuesType = ValueType.TIME_WITH_TIMEZONE;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new OffsetTime[listCopy.size()]);
    } else if (firstElement instanceof LocalDateTime) {
      valuesType = ValueType.TIMESTAMP;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new LocalDateTime[listCopy.size()]);
    } else if (firstElement instanceof OffsetDateTime) {
      valuesType = ValueType.TIMESTAMP_WITH_TIMEZONE;
      //noinspection SuspiciousToArrayCall
      values = listCopy.toArray(new OffsetDateTime[listCopy.size()]);
    } else {
      // An unsupported element class raises IllegalArgumentException naming that class.
      throw new IllegalArgumentException(ErrorMessages.getMessage("ARRAY_BIND_VARIABLE_TYPE_NOT_SUPPORTED",
              firstElement.getClass().getName()));
    }
    // The Object holds either a primitive array or a typed object array, matching valuesType.
    return new Pair<>(valuesType, values);
  }

  /**
   * Translates ARRAY_AGG over a path variable. It finds the variable's single path and that path's
   * slot, then translates the aggregated expression with the variable as the epsilon vertex or
   * edge (slot -1). The result is prepared at once and wrapped in a PathEvaluationNode.
   */
  private static FilterNode translateArrayAggregationExpression(FilterTranslationContext ctx,
                                                                QueryExpression.Aggregation.AggrArrayAgg aggregationExpression)
      throws CodeGenerateException {

    QueryExpression expression = aggregationExpression.getExp();
    QueryVariable variable = CodeGeneratorUtil.getPathAggregationVariable(expression);

    // Exactly one path is expected. The assert only runs when assertions are enabled; otherwise
    // get(0) simply takes the first path.
    List<QueryPath> paths = CodeGeneratorUtil.getPathsForQueryVariable(ctx.graphQuery, variable);
    assert paths.size() == 1;
    QueryPath path = paths.get(0);

    // The path must have a registered slot, because the result is unboxed into an int.
    int slot = ctx.slotRegister.getSlot(path);

    if (variable.getVariableType() == QueryVariable.VariableType.VERTEX) {
      QueryVertex queryVertex = (QueryVertex) variable;

      // The vertex is passed as the new vertex, so references to it fall to slot -1 when the
      // register holds no slot with a known ref type for it.
      FilterTranslationContext newCtx = new FilterTranslationContext(ctx.subgraphMatchContext,
          ctx.slotRegister, queryVertex, null, null,
          ctx.graphQuery, ctx.pathContext, ctx.strictSchemaMode);

      // The path is expected to have exactly two query vertices, its source and its destination.
      assert path.getVertices().size() == 2;
      FilterNode unpreparedFilterNode = translateExpressionInternal(newCtx, expression);
      // The inner expression is prepared here, so the PathEvaluationNode holds a prepared filter
      // inside an otherwise unprepared tree.
      FilterNode globalizedFilterNode = getPreparedGlobalizedFilterForSelectElem(ctx.subgraphMatchContext,
          unpreparedFilterNode, ctx.slotRegister, ctx.graphQuery, ctx.strictSchemaMode);

      QueryVertex pathSourceVertex =  (QueryVertex) path.getVertices().get(0);

      // The third argument is false for a vertex. The last argument is true only when the
      // aggregated vertex is the first vertex of the path, which is the same object as that
      // vertex.
      return new PathEvaluationNode(globalizedFilterNode, slot, false, queryVertex == pathSourceVertex);

    } else if (variable.getVariableType() == QueryVariable.VariableType.EDGE) {

      // The edge goes into the first edge position, so its references resolve to slot -1 like the
      // vertex case.
      FilterTranslationContext newCtx = new FilterTranslationContext(ctx.subgraphMatchContext,
          ctx.slotRegister, null, (QueryEdge) variable, null,
          ctx.graphQuery, ctx.pathContext, ctx.strictSchemaMode);

      FilterNode unpreparedFilterNode = translateExpressionInternal(newCtx, expression);
      FilterNode globalizedFilterNode = getPreparedGlobalizedFilterForSelectElem(ctx.subgraphMatchContext,
          unpreparedFilterNode, ctx.slotRegister, ctx.graphQuery, ctx.strictSchemaMode);

      // For an edge the third argument is true and the last one is false.
      return new PathEvaluationNode(globalizedFilterNode, slot, true, false);
    }

    // Variables that are neither vertices nor edges cannot be aggregated along a path.
    throw new UnsupportedOperationException(ErrorMessages.getMessage(
        "UNSUPPORTED_EXPRESSION_FOR_PATH_AGGREGATION", aggregationExpression));
  }

  /**
   * The operand must be a LeafNode; IsNullCallNode wraps it with no further checks here.
   */
  private static FilterNode translateIsNull(FilterTranslationContext ctx,
                                            QueryExpression.IsNull extractExpression)
      throws CodeGenerateException {

    LeafNode leafNode = (LeafNode) CodeGeneratorUtil
        .checkExpression(translateExpressionInternal(ctx, extractExpression.getExp()), LeafNode.class);

    return new IsNullCallNode(leafNode);
  }
}
