/*
 * Translates PGQL function calls from the query IR into filter-node trees that the runtime
 * evaluates. translateFunctionCall is the entry point. It translates every argument to a LeafNode
 * through ExpressionTranslator, then sends calls that carry a package name to the UDF manager and
 * all others to a switch over PgqlFunction. Most built-in handlers check the argument count and
 * then either re-translate their IR arguments and wrap them in a node, or parse string constants
 * once, during generation, into a ConstantNode (ST_POINTFROMTEXT, TO_DATE, TO_TIME, TO_TIMESTAMP).
 * The shared FilterTranslationContext supplies strict schema mode, label availability, bind values
 * and the UDF context, and most failures surface as CodeGenerateException built from ErrorMessages
 * keys.
 */
package oracle.pgx.runtime.querycomp.codegen;

import static oracle.pgx.runtime.querycomp.codegen.ExpressionTranslator.translateExpressionInternal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.AbsCallNode;
import oracle.pgx.filter.nodes.CeilingCallNode;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.FloorCallNode;
import oracle.pgx.filter.nodes.GetXLeafNode;
import oracle.pgx.filter.nodes.GetYLeafNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.KeyAccessNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.RegexCallNode;
import oracle.pgx.filter.nodes.RoundCallNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UnaryMathFunctionNode;
import oracle.pgx.filter.nodes.UntypedCallStatementNode;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.VertexLabelsAccess;
import oracle.pgx.runtime.PgqlFunction;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static translation helpers, visible only inside the codegen package.
 */
class FunctionGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(FunctionGenerator.class);

  /**
   * Every argument must translate to a LeafNode, so a non-leaf argument fails here before
   * dispatch, for built-ins too. The translated list is passed on only on the UDF path; built-in
   * handlers get the original IR arguments and translate them again themselves.
   */
  static FilterNode translateFunctionCall(FunctionCall functionCall, FilterTranslationContext ctx)
      throws CodeGenerateException {
    List<QueryExpression> args = functionCall.getArgs();
    List<LeafNode> argumentNodes = new ArrayList<>(args.size());
    for (QueryExpression exp : args) {
      LeafNode argument = (LeafNode) CodeGeneratorUtil.checkExpression(translateExpressionInternal(ctx, exp), LeafNode.class);
      argumentNodes.add(argument);
    }
    // Any non-null package name takes the UDF path, even when the function name also matches a
    // built-in.
    if (functionCall.getPackageName() != null) {
      return translateUdfCall(functionCall, argumentNodes, ctx);
    } else {
      return translateBuiltInCall(functionCall, args, ctx);
    }
  }

  /**
   * The case-insensitive lookup only confirms that the UDF exists. The node stores the namespace
   * and name as written in the query plus the UDF evaluation context, not the resolved Udf.
   */
  private static FilterNode translateUdfCall(FunctionCall functionCall, List<LeafNode> argumentNodes, FilterTranslationContext context) throws CodeGenerateException {
    UdfManager udfManager = context.getUdfManger();
    String namespace = functionCall.getPackageName();
    String functionName = functionCall.getFunctionName();
    Optional<Udf> udf = udfManager.lookupUdfIgnoreCase(namespace, functionName);
    if (udf.isPresent()) {
      LOG.debug("Found UDF: {}", udf);
      return new UntypedCallStatementNode(namespace, functionName, argumentNodes, context.subgraphMatchContext.getUdfEvaluationContext());
    } else {
      // The reported name is qualified, so namespace "ns" and name "f" give "ns.f" in the message.
      throw new CodeGenerateException(ErrorMessages.getMessage("UNKNOWN_FUNCTION", namespace + "." + functionName));
    }
  }

  private static FilterNode translateBuiltInCall(FunctionCall functionCall, List<QueryExpression> args,
      FilterTranslationContext context) throws CodeGenerateException {
    // The function name is matched to the enum without regard to case, so unknown names fail here
    // before the switch.
    Optional<PgqlFunction> function = PgqlFunction.tryValueOfCaseInsensitive(functionCall.getFunctionName());
    if (!function.isPresent()) {
      throw new CodeGenerateException(ErrorMessages.getMessage("UNKNOWN_FUNCTION", functionCall.getFunctionName()));
    }
    switch (function.get()) {
      case ID:
        return translateIdFunction(functionCall, context, args);
      case IN_DEGREE:
        return translateInDegreeFunction(functionCall, context, args);
      case OUT_DEGREE:
        return translateOutDegreeFunction(functionCall, context, args);
      case HAS_PROP:
        return translateHasPropFunction(functionCall, context, args);
      case JAVA_REGEXP_LIKE:
        return translateJavaRegexpLikeFunction(functionCall, context, args);
      case LABEL:
        return translateLabelFunction(functionCall, context, args);
      case LABELS:
        return translateLabelsFunction(functionCall, context, args);
      case HAS_LABEL:
        return translateHasLabelFunction(functionCall, context, args);
      case ALL_DIFFERENT:
        return translateAllDifferentFunction(context, args);
      case ST_X:
        return translateStXFunction(functionCall, context, args);
      case ST_Y:
        return translateStYFunction(functionCall, context, args);
      case ST_POINTFROMTEXT:
        return translateStPointFromTextFunction(functionCall, args, function.get());
      case TO_DATE:
        return translateToDateFunction(functionCall);
      case TO_TIME:
        return translateToTimeFunction(functionCall);
      case TO_TIMESTAMP:
        return translateToTimestampFunction(functionCall);
      case ABS:
        return translateMathFunction(functionCall, context, args, AbsCallNode::new);
      // CEIL and CEILING are aliases and build the same CeilingCallNode.
      case CEIL:
      case CEILING:
        return translateMathFunction(functionCall, context, args, CeilingCallNode::new);
      case FLOOR:
        return translateMathFunction(functionCall, context, args, FloorCallNode::new);
      case ROUND:
        return translateMathFunction(functionCall, context, args, RoundCallNode::new);

      // Reached only for enum constants that have no handler in this switch.
      default:
        throw new IllegalArgumentException(
            "Unknown value for " + PgqlFunction.class.getSimpleName() + ": " + functionCall.getFunctionName());
    }
  }

  /**
   * The single argument must translate to a RefNode; any other node type fails the cast with a
   * ClassCastException rather than a CodeGenerateException. The key access node gets only the
   * reference, with its other three inputs null.
   */
  private static FilterNode translateIdFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);
    RefNode refNode = (RefNode) translateExpressionInternal(ctx, args.get(0));
    return new KeyAccessNode(refNode, null, null, null);
  }

  /**
   * IN_DEGREE takes exactly one entity reference, checked and translated by createRefFunction.
   */
  private static FilterNode translateInDegreeFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    return createRefFunction(functionCall, ctx, args, InDegreeCallNode::new);
  }

  /**
   * Same shape as IN_DEGREE, building the out-degree node instead.
   */
  private static FilterNode translateOutDegreeFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    return createRefFunction(functionCall, ctx, args, OutDegreeCallNode::new);
  }

  /**
   * Translates calls to a function like this: {@code HAS_PROP(u, name)} into a comparison of the property's
   * existence with {@code true}.
   */
  private static FilterNode translateHasPropFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 2);

    // The casts require the first argument to be a variable reference and the second a string
    // constant; any other shape raises ClassCastException.
    VarRef varRef = (VarRef) args.get(0);
    String propName = (String) ((ConstString) args.get(1)).getValue();

    // The variable's reference type picks which entity kind the property name is looked up on.
    RefType refType = CodeGeneratorUtil.getRefType(varRef.getVariable(), ctx);

    // Property existence is decided now, during generation, as a constant; comparing it with true
    // turns that constant into a boolean filter expression.
    ConstantNode constantNode =
        CodeGeneratorUtil.getConstantBooleanExpression(refType, ctx.subgraphMatchContext, propName);
    return new UnaryBooleanExpression(
        new UntypedCompareExpression(constantNode, ComparisonOperator.EQUAL, new ConstantNode(true)));
  }

  private static FilterNode translateJavaRegexpLikeFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 2);

    // Only the target is translated; the pattern must be a string constant and is passed on as its
    // raw text.
    LeafNode targetLeafNode = (LeafNode) translateExpressionInternal(ctx, args.get(0));
    String regexStr = (String) ((ConstString) args.get(1)).getValue();
    return new RegexCallNode(targetLeafNode, regexStr);
  }

  /**
   * In strict schema mode, a graph without edge labels is rejected at generation time; otherwise
   * the access node is built anyway.
   */
  private static FilterNode translateLabelFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    final boolean hasEdgeLabels = hasEdgeLabels(ctx);
    if (!hasEdgeLabels && ctx.strictSchemaMode) {
      throw new CodeGenerateException(ErrorMessages.getMessage("EDGE_LABEL_NOT_EXISTS"));
    }
    return createRefFunction(functionCall, ctx, args, EdgeLabelAccess::new);
  }

  private static boolean hasEdgeLabels(FilterTranslationContext ctx) {
    return ctx.subgraphMatchContext.hasEdgeLabels();
  }

  /**
   * Mirrors LABEL for vertices: strict schema mode rejects graphs without vertex labels.
   */
  private static FilterNode translateLabelsFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    final boolean hasVertexLabels = hasVertexLabels(ctx);
    if (!hasVertexLabels && ctx.strictSchemaMode) {
      throw new CodeGenerateException(ErrorMessages.getMessage("VERTEX_LABELS_NOT_EXIST"));
    }
    return createRefFunction(functionCall, ctx, args, VertexLabelsAccess::new);
  }

  private static boolean hasVertexLabels(FilterTranslationContext ctx) {
    return ctx.subgraphMatchContext.hasVertexLabels();
  }

  private static FilterNode translateHasLabelFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 2);

    RefNode refNode = (RefNode) translateExpressionInternal(ctx, args.get(0));

    // The label checks apply only to VERTEX and EDGE references; a reference of any other type
    // passes through without a check.
    if (ctx.strictSchemaMode) {
      if (refNode.getType() == ValueType.VERTEX && !hasVertexLabels(ctx)) {
        throw new CodeGenerateException(ErrorMessages.getMessage("VERTEX_LABELS_NOT_EXIST"));
      }
      if (refNode.getType() == ValueType.EDGE && !hasEdgeLabels(ctx)) {
        throw new CodeGenerateException(ErrorMessages.getMessage("EDGE_LABEL_NOT_EXISTS"));
      }
    }

    QueryExpression labelExp = args.get(1);
    // A bind-variable label is resolved now by its parameter index, so the bind value must already
    // be set, and only a STRING value is accepted as the label.
    if (labelExp instanceof BindVariable) {
      BindVariable bindVariable = (BindVariable) labelExp;
      BindValue bindValue = ctx.subgraphMatchContext.getBindValue(bindVariable.getParameterIndex());
      if (bindValue.getType() == ValueType.STRING) {
        return new EntityHasLabel(refNode, (String) bindValue.getValue());
      } else {
        throw new CodeGenerateException(ErrorMessages.getMessage("ILLEGAL_LABEL_TYPE", bindValue));
      }
    } else if (labelExp instanceof ConstString) {
      String label = (String) ((ConstString) labelExp).getValue();
      return new EntityHasLabel(refNode, label);
    } else {
      // Any other label expression, such as a variable reference, is rejected.
      throw new CodeGenerateException(ErrorMessages.getMessage("ILLEGAL_LABEL_TYPE", labelExp));
    }
  }

  /**
   * ALL_DIFFERENT is rewritten into an equivalent IR expression and translated recursively, so it
   * has no arity check of its own here.
   */
  private static FilterNode translateAllDifferentFunction(FilterTranslationContext ctx, List<QueryExpression> args)
      throws CodeGenerateException {
    QueryExpression exp = AllDifferentCallsGenerator.translateAllDifferent(args);
    return translateExpressionInternal(ctx, exp);
  }

  /**
   * ST_X takes one argument that must translate to a LeafNode; the node extracts its x coordinate
   * at evaluation.
   */
  private static FilterNode translateStXFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);
    LeafNode leafNode = (LeafNode) CodeGeneratorUtil.checkExpression(translateExpressionInternal(ctx, args.get(0)), LeafNode.class);
    return new GetXLeafNode(leafNode);
  }

  /**
   * Same as ST_X, extracting the y coordinate.
   */
  private static FilterNode translateStYFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);
    LeafNode leafNode = (LeafNode) CodeGeneratorUtil.checkExpression(translateExpressionInternal(ctx, args.get(0)), LeafNode.class);
    return new GetYLeafNode(leafNode);
  }

  private static FilterNode translateStPointFromTextFunction(FunctionCall functionCall, List<QueryExpression> args,
      PgqlFunction function) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);
    // A non-string argument raises UnsupportedOperationException here, unlike the
    // CodeGenerateException used by the other argument checks.
    if (args.get(0).getExpType() != ExpressionType.STRING) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("PARAMETER_TYPE_NOT_SUPPORTED_IN_FUNCTION", args.get(0).getExpType(), function));
    }
    // The cast assumes an expression of type STRING is a string constant; the point is parsed from
    // its well-known-text value once and embedded as a constant.
    ConstString wkt = (ConstString) args.get(0);
    Point2D p = Point2D.fromWkt((String) wkt.getValue());
    return new ConstantNode(p);
  }

  private static FilterNode translateToDateFunction(FunctionCall functionCall) throws CodeGenerateException {
    // Both arguments must be string constants and are parsed during generation; a
    // DateTimeParseException from LocalDate.parse propagates unchanged.
    checkNumArgs(functionCall, 2);
    String literal = getTemporalLiteral(functionCall);
    DateTimeFormatter formatter = getTemporalFormatter(functionCall);
    LocalDate localDate = LocalDate.parse(literal, formatter);
    return new ConstantNode(localDate);
  }

  private static FilterNode translateToTimeFunction(FunctionCall functionCall) throws CodeGenerateException {
    checkNumArgs(functionCall, 2);
    String literal = getTemporalLiteral(functionCall);
    DateTimeFormatter formatter = getTemporalFormatter(functionCall);

    // Parsing with an offset is tried first. With pattern "HH:mm:ssXXX", "10:15:30+01:00" yields
    // an OffsetTime. A pattern without an offset field makes OffsetTime.parse fail, and control
    // falls through to the local-time parse.
    try {
      OffsetTime timeWithTimezone = OffsetTime.parse(literal, formatter);
      return new ConstantNode(timeWithTimezone);
    } catch (DateTimeParseException e) {
      // fall through
    }

    // If the local parse also fails, its DateTimeParseException reaches the caller.
    LocalTime localTime = LocalTime.parse(literal, formatter);
    return new ConstantNode(localTime);
  }

  private static FilterNode translateToTimestampFunction(FunctionCall functionCall) throws CodeGenerateException {
    checkNumArgs(functionCall, 2);
    String literal = getTemporalLiteral(functionCall);
    DateTimeFormatter formatter = getTemporalFormatter(functionCall);

    // Same two-step order as TO_TIME: a timestamp with an offset first, then a local timestamp.
    // Without an offset in the pattern, the first parse throws and the second one is used.
    try {
      OffsetDateTime timestampWithTimezone = OffsetDateTime.parse(literal, formatter);
      return new ConstantNode(timestampWithTimezone);
    } catch (DateTimeParseException e) {
      // fall through
    }

    LocalDateTime localTimestamp = LocalDateTime.parse(literal, formatter);
    return new ConstantNode(localTimestamp);
  }

  /**
   * Shared by ABS, CEIL/CEILING, FLOOR and ROUND: one argument, translated and handed to the given
   * node constructor.
   */
  private static FilterNode translateMathFunction(FunctionCall functionCall, FilterTranslationContext ctx, List<QueryExpression> args,
      Function<LeafNode, ? extends UnaryMathFunctionNode> callNodeGenerator) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);

    // Unlike ST_X, the translated argument is cast without checkExpression, so a non-leaf node
    // fails with a ClassCastException.
    LeafNode targetLeafNode = (LeafNode) translateExpressionInternal(ctx, args.get(0));
    return callNodeGenerator.apply(targetLeafNode);
  }

  /**
   * Builds the name shown in error messages: the plain function name, or "package.name" for a
   * qualified call.
   */
  private static String toFunctionName(FunctionCall functionCall) {
    if (functionCall.getPackageName() == null) {
      return functionCall.getFunctionName();
    } else {
      return functionCall.getPackageName() + "." + functionCall.getFunctionName();
    }
  }


  /**
   * Common path for functions that take exactly one entity reference: check the arity, translate
   * the argument to a RefNode and apply the given constructor.
   */
  private static FilterNode createRefFunction(FunctionCall functionCall, FilterTranslationContext ctx,
      List<QueryExpression> args, Function<RefNode, ? extends FilterNode> constructor) throws CodeGenerateException {
    checkNumArgs(functionCall, 1);
    RefNode refNode = (RefNode) translateExpressionInternal(ctx, args.get(0));
    return constructor.apply(refNode);
  }


  /**
   * For example, ID called with two arguments reports the function name, the expected count 1 and
   * the actual count 2.
   */
  private static void checkNumArgs(FunctionCall functionCall, int expectedNumArgs) throws CodeGenerateException {
    int actualNumArgs = functionCall.getArgs().size();
    if (actualNumArgs != expectedNumArgs) {
      throw new CodeGenerateException(
          ErrorMessages.getMessage(
              "ILLEGAL_NUMBER_OF_ARGUMENTS",
              toFunctionName(functionCall),
              expectedNumArgs,
              actualNumArgs
          )
      );
    }
  }

  /**
   * Callers run checkNumArgs(…, 2) first, so reading argument 0 here and argument 1 in
   * getTemporalFormatter is within bounds.
   */
  private static String getTemporalLiteral(FunctionCall functionCall) throws CodeGenerateException {
    QueryExpression literal = functionCall.getArgs().get(0);
    // The type check rejects non-string arguments with an argument-position message ("first"); the
    // cast below assumes a STRING expression is a string constant.
    if (literal.getExpType() != ExpressionType.STRING) {
      throw new CodeGenerateException(ErrorMessages.getMessage(
          "ILLEGAL_ARGUMENT_TYPE",
          "string",
          "first",
          toFunctionName(functionCall)
      ));
    }
    return (String) ((ConstString) literal).getValue();
  }

  private static DateTimeFormatter getTemporalFormatter(FunctionCall functionCall) throws CodeGenerateException {
    QueryExpression format = functionCall.getArgs().get(1);
    if (format.getExpType() != ExpressionType.STRING) {
      throw new CodeGenerateException(ErrorMessages.getMessage(
          "ILLEGAL_ARGUMENT_TYPE",
          "string",
          "second",
          toFunctionName(functionCall)
      ));
    }
    // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern, and that
    // exception propagates without being wrapped.
    return DateTimeFormatter.ofPattern((String) ((ConstString) format).getValue());
  }
}
