/*
 * Turns a parsed filter into the text of a range-style search query. Each visit appends string
 * tokens to a shared list in tree order: parentheses with AND, OR or ! for boolean structure, then
 * a property name, its numeric data-type code and ":" for a property access. An untyped comparison
 * rewrites its right-hand value into a bracketed range. createOpgApi then takes the first property
 * name out of the tokens and joins the rest into the query text. prepareContext and the static
 * type map must both be set before any property access is visited; several other node kinds throw.
 */
package oracle.pgx.filter.evaluation;

import java.util.ArrayList;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.CompareExpression;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.IdNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.PropertyNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.TypedCompareExpression;
import oracle.pgx.filter.nodes.TypedPropertyNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;

/*
 * * Utilises the OPG-API search query model to build the DB jsonQuery
 */
public class CreatingOpgApiVisitor implements FilterNodeVisitor {

  /**
   * Maps each property type to a numeric data-type code and is shared by all instances. It stays
   * null until setTypeDtMap is called, which isTypeDtMapInitialized reports.
   */
  protected static Map<PropertyType, Integer> typeDtMap = null;
  /**
   * Read by the PropertyAccess visit for the filter type and property types, so it has to be set
   * before visiting.
   */
  PrepareContext prepareContext = null;
  /**
   * Token list used as a stack: visits append to it, the comparison visit removes its top, and
   * createOpgApi removes the property tokens.
   */
  private ArrayList<String> tempStringStack = new ArrayList<>();

  /**
   * Sets the context used to look up the filter type and property types.
   *
   * @param context the prepare context
   */
  public void setPrepareContext(PrepareContext context) {
    this.prepareContext = context;
  }

  public static boolean isTypeDtMapInitialized() {
    return typeDtMap != null;
  }

  public static void setTypeDtMap(Map<PropertyType, Integer> map) {
    typeDtMap = map;
  }

  public static int getTypeDT(PropertyType propType) {
    return typeDtMap.get(propType);
  }


  protected void pushIntoTempStringStack(String element) {
    tempStringStack.add(element);
  }

  protected String getBackOfStringStack() {
    // Peeks at the last token without removing it, so the list must not be empty.
    return tempStringStack.get(tempStringStack.size() - 1);
  }

  public String getTempStringStack() {
    // Joins every token in order with no separators and leaves the list unchanged.
    String resultStr = "";
    for (String str : this.tempStringStack) {
      resultStr += str;
    }
    return resultStr;
  }

  // TODO better way of doing this
  /**
   * Uses the tempStringStack to prepare the {attribute_name} and {search_query} for creating the
   * DB-JSON-Query atom
   *
   * @return String array containing {attribute_name} and {search_query}
   */
  public String[] createOpgApi() {
    // Example: tokens "age", "3", ":", "[30 TO 30]" put the colon at index 2, so results[0] is
    // "age". Three removals at index 0 drop the name, code and colon, leaving results[1] as "[30
    // TO 30]". The list itself is modified by this.
    String[] results = new String[2];
    results[0] = "";
    results[1] = "";
    int keyTokenIdx = 0;

    // finds the index of the first colon token
    for (String str : this.tempStringStack) {
      // Only the first colon counts; the tokens of any later property access stay inside
      // results[1].
      if (str.equals(":")) {
        break;
      }
      keyTokenIdx++;
    }

    // the property name sits two tokens before the colon;
    // removes the property name, its data type and the colon
    results[0] = this.tempStringStack.get(keyTokenIdx - 2);
    // Each removal shifts the following tokens left, so removing the same index three times drops
    // the name, the type code and the colon.
    this.tempStringStack.remove(keyTokenIdx - 2);
    this.tempStringStack.remove(keyTokenIdx - 2);
    this.tempStringStack.remove(keyTokenIdx - 2);

    for (String str : this.tempStringStack) {
      results[1] += str;
    }
    return results;
  }

  @Override
  public void visit(FilterExpression filterExpression) {
    BooleanExpression expr = filterExpression.getBooleanExpression();
    expr.accept(this);
  }

  @Override
  public void visit(BinaryBooleanExpression binExpr) {
    BooleanExpression leftExpr = binExpr.getLeftBooleanExpression();
    BooleanExpression rightExpr = binExpr.getRightBooleanExpression();
    // Each binary expression becomes "(" left ") AND (" right ")"; for example, a AND b joins to
    // (a) AND (b).
    pushIntoTempStringStack("(");
    leftExpr.accept(this);

    LogicalOperator operator = binExpr.getLogicalOperator();
    switch (operator) {
      case AND:
        pushIntoTempStringStack(") AND (");
        break;
      case OR:
        pushIntoTempStringStack(") OR (");
        break;
      case NONE:
      case NOT:
        // NONE and NOT are not binary operators and are rejected here.
        throw new IllegalArgumentException("Cannot happen");
      default:
        break;
    }

    rightExpr.accept(this);
    pushIntoTempStringStack(")");
  }

  @Override
  public void visit(UnaryBooleanExpression unaryExpr) {
    LogicalOperator operator = unaryExpr.getLogicalOperator();
    BooleanTerm booleanTerm = unaryExpr.getBooleanTerm();
    if (operator == LogicalOperator.NOT) {
      // NOT wraps its term as !( ... ); any other unary operator emits the term unchanged.
      pushIntoTempStringStack("!(");
      booleanTerm.accept(this);
      pushIntoTempStringStack(")");
    } else {
      booleanTerm.accept(this);
    }
  }

  @Override
  public void visit(UntypedPropertyNode untypedPropNode) {
    pushIntoTempStringStack(untypedPropNode.getName());
  }

  @Override
  public void visit(UntypedCompareExpression untypedCompExpr) {
    LeafNode left = untypedCompExpr.getLeft();
    LeafNode right = untypedCompExpr.getRight();
    // The left side normally pushes a name, type code and colon, and the right side pushes the
    // constant's text. That text is popped and rewritten as a range: age = 30 gives "[30 TO 30]"
    // and age > 30 gives "{30 TO *]". A square bracket includes the bound and a brace excludes it.
    left.accept(this);
    right.accept(this);

    // Right value to be popped out to process the query
    int tempStrStackSize = tempStringStack.size();
    String rightValue = tempStringStack.get(tempStrStackSize - 1);
    tempStringStack.remove(tempStrStackSize - 1);

    ComparisonOperator comparisonOperator = untypedCompExpr.getOperator();
    switch (comparisonOperator) {
      case EQUAL:
        pushIntoTempStringStack("[" + rightValue + " TO " + rightValue + "]");
        break;
      case NOTEQUAL:
        // Not-equal becomes two ranges that both exclude the value, joined by OR.
        pushIntoTempStringStack("[* TO " + rightValue + "} OR {" + rightValue + " TO *" + "]");
        break;
      case LESS:
        pushIntoTempStringStack("[* TO " + rightValue + "}");
        break;
      case LESSEQUAL:
        pushIntoTempStringStack("[* TO " + rightValue + "]");
        break;
      case GREATER:
        pushIntoTempStringStack("{" + rightValue + " TO *" + "]");
        break;
      case GREATEREQUAL:
        pushIntoTempStringStack("[" + rightValue + " TO *" + "]");
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public void visit(ConstantNode constantNode) {
    // The constant's toString output is used as the query text.
    pushIntoTempStringStack(constantNode.toString());
  }

  @Override
  public void visit(PropertyAccess propertyAccess) {
    PropertyNode propNode = propertyAccess.getProperty();
    propNode.accept(this);

    // The filter type decides whether the property type is looked up among vertex or edge
    // properties; any other filter type is rejected.
    FilterType filterType = prepareContext.getFilterType();

    EntityType entityType = null; // TODO Fix with OPG_TYPES
    switch (filterType) {
      case VERTEX:
        entityType = EntityType.VERTEX;
        break;
      case EDGE:
        entityType = EntityType.EDGE;
        break;
      default:
        throw new IllegalArgumentException();
    }

    PropertyType propType = prepareContext.getGlobalTypeInfo(propNode.getName(), entityType);
    // The code is pushed right before the colon, which is why the property name sits two tokens
    // before it.
    int propDt = getTypeDT(propType);
    pushIntoTempStringStack(propDt + "");
    pushIntoTempStringStack(":");
  }

  /**
   * Ids, plain comparisons, boolean expressions, references, type specifications, typed nodes, and
   * has or degree calls have no translation here and are rejected.
   */
  @Override
  public void visit(IdNode idNode) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(CompareExpression compareExpr) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(BooleanExpression booleanExpr) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(RefNode refNode) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(TypeSpecification typeSpecification) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(TypedCompareExpression typedCompExpr) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(HasCallNode hasCall) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(OutDegreeCallNode outDegreeCall) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(InDegreeCallNode inDegreeCall) {
    throw new IllegalArgumentException();
  }

  @Override
  public void visit(TypedPropertyNode typedNode) {
    throw new IllegalArgumentException();
  }
}
