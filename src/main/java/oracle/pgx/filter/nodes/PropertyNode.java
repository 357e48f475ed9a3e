/*
 * Defines the shared base for property nodes in a filter expression tree. It routes typed
 * evaluation through three paths chosen by the alwaysNull and neverNull flags that
 * AbstractFilterNode holds. Each evaluateNullableX method returns null when the node is always
 * null. It calls the strict evaluateX when the node is never null, and otherwise calls
 * evaluateUnsureX. Every default evaluator throws UnsupportedOperationException naming the
 * concrete class and the requested type, so a subclass overrides only the types it can produce.
 * Tree rewriting goes through the acceptModifier overload that takes a RefNode.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Every subclass reports itself as a PROPERTY node and must supply a name, a clone and a
 * RefNode-aware modifier.
 */
public abstract class PropertyNode extends AbstractFilterNode {

    /**
     * Leaves the null flags to the no-argument constructor of AbstractFilterNode.
     */
    public PropertyNode() {
        super();
    }

    /**
     * The two flags fix which branch each evaluateNullableX method takes. If both are true, the
     * never-null check runs first, so the strict evaluator wins.
     */
    public PropertyNode(boolean alwaysNull, boolean neverNull) {
        super(alwaysNull,neverNull);
    }

    public abstract String getName();

    /**
     * The return type is narrowed to PropertyNode, so a copy can be used as a property without a
     * cast.
     */
    @Override
    public abstract PropertyNode clone();

    /**
     * This method is final, so no subclass can report a different node type and be handled as
     * something other than a property.
     */
    @Override
    public final FilterNodeType getNodeType() {
        return FilterNodeType.PROPERTY;
    }

    /**
     * The RefNode gives the visitor the reference context. The result is either a replacement node
     * or a BothAnyBranches marker.
     */
    @Override
    public abstract Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor, RefNode refNode);

    /**
     * This overload is final and always throws with an empty message, so property nodes can be
     * rewritten only through the overload that takes a RefNode.
     */
    @Override
    @Deprecated
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        throw new UnsupportedOperationException("");
    }

    /**
     * The branch order decides the result. With flags (true,false), null is returned without
     * calling any evaluator. With (false,true), the primitive from evaluateBoolean is boxed. With
     * (false,false), evaluateUnsureBoolean runs, and it throws unless a subclass overrides it.
     */
    Boolean evaluateNullableBoolean(RefNode refNode, EvaluationContext context) {
        if (isNeverNull()) {
            // The primitive boolean is autoboxed into the Boolean return value.
            return evaluateBoolean(refNode,context);
        } else if (isAlwaysNull()) {
            return null;
        } else {
            return evaluateUnsureBoolean(refNode,context);
        }
    }

    /**
     * Follows the same three-way dispatch as the boolean version. Here the strict and unsure
     * evaluators both already return a reference type.
     */
    String evaluateNullableString(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateString(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureString(refNode,context);
    }

    /**
     * Follows the same dispatch for string sets. An always-null node yields null, not an empty
     * set.
     */
    Set<String> evaluateNullableStringSet(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateStringSet(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureStringSet(refNode,context);
    }

    /**
     * The int from evaluateInt is boxed to Integer, so callers can tell a missing value apart from
     * zero.
     */
    Integer evaluateNullableInt(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateInt(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureInt(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the long result of evaluateLong.
     */
    Long evaluateNullableLong(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateLong(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureLong(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the float result of evaluateFloat.
     */
    Float evaluateNullableFloat(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateFloat(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureFloat(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the double result of evaluateDouble.
     */
    Double evaluateNullableDouble(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateDouble(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureDouble(refNode,context);
    }

    /**
     * A vertex comes back as an Integer boxed from the int of evaluateNode, and null stands for no
     * vertex.
     */
    Integer evaluateNullableNode(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateNode(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureNode(refNode,context);
    }

    /**
     * An edge comes back as a Long, unlike a vertex, which is an Integer, because evaluateEdge
     * returns long.
     */
    Long evaluateNullableEdge(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateEdge(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureEdge(refNode,context);
    }

    /**
     * A date is carried as a Long boxed from evaluateDate, while a local date below uses Integer.
     * Callers must not mix the two encodings.
     */
    Long evaluateNullableDate(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateDate(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureDate(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the int from evaluateLocalDate.
     */
    Integer evaluateNullableLocalDate(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateLocalDate(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureLocalDate(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the int from evaluateTime.
     */
    Integer evaluateNullableTime(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateTime(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureTime(refNode,context);
    }

    /**
     * Follows the same dispatch, boxing the long from evaluateTimestamp.
     */
    Long evaluateNullableTimestamp(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateTimestamp(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureTimestamp(refNode,context);
    }

    /**
     * Here the strict evaluator already returns an OffsetTime, so nothing is boxed.
     */
    OffsetTime evaluateNullableTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateTimeWithTimezone(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureTimeWithTimezone(refNode,context);
    }

    /**
     * Follows the same dispatch for OffsetDateTime values, with no boxing.
     */
    OffsetDateTime evaluateNullableTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluateTimestampWithTimezone(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsureTimestampWithTimezone(refNode,context);
    }

    /**
     * Follows the same dispatch for Point2D values. This is the last typed wrapper in the class.
     */
    Point2D evaluateNullablePoint2D(RefNode refNode, EvaluationContext context) {
        if (isNeverNull())
            return evaluatePoint2D(refNode,context);
        else if (isAlwaysNull())
            return null;
        else
            return evaluateUnsurePoint2D(refNode,context);
    }



    // Used by the methods above when the node is neither always nor never null; subclasses that can be in
    // that state override them, the defaults below just fail.

    Boolean evaluateUnsureBoolean(RefNode refNode, EvaluationContext context) {
        // The message is looked up under the key PARAMETER_CANNOT_BE_EVALUATED, with the concrete
        // class's simple name and a type label as arguments. For a subclass named P, the arguments
        // here are P and "boolean".
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"boolean"));
    }

    String evaluateUnsureString(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"string"));
    }

    Set<String> evaluateUnsureStringSet(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"string set"));
    }

    Integer evaluateUnsureInt(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"int"));
    }

    Long evaluateUnsureLong(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"long"));
    }

    Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"float"));
    }

    Double evaluateUnsureDouble(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"double"));
    }

    Integer evaluateUnsureNode(RefNode refNode, EvaluationContext context) {
        // This default is labelled "vertex", which matches the Integer node identifiers that
        // evaluateNullableNode passes on.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"vertex"));
    }

    Long evaluateUnsureEdge(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"edge"));
    }

    Long evaluateUnsureDate(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"date"));
    }

    Integer evaluateUnsureLocalDate(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a local_date type"));
    }

    Integer evaluateUnsureTime(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a time type"));
    }

    Long evaluateUnsureTimestamp(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a timestamp type"));
    }

    OffsetTime evaluateUnsureTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a time with timezone type"));
    }

    OffsetDateTime evaluateUnsureTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a timestamp with timezone type"));
    }

    Point2D evaluateUnsurePoint2D(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a point in a 2-dimensional space"));
    }

    /**
     * This default fails with the same key and "boolean" label as evaluateUnsureBoolean, so a
     * subclass that reaches it without overriding it gets the same kind of error.
     */
    boolean unsureMatches(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"boolean"));
    }



    /**
     * The strict evaluators below return primitives. The nullable wrappers call them only for
     * never-null nodes, so a subclass override must always produce a value here.
     */
    boolean evaluateBoolean(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"boolean"));
    }

    String evaluateString(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"string"));
    }

    Set<String> evaluateStringSet(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"string set"));
    }

    /**
     * Like every default below, this one throws. Subclasses override only the types they can
     * actually deliver.
     */
    int evaluateInt(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"int"));
    }

    long evaluateLong(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"long"));
    }

    float evaluateFloat(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"float"));
    }

    double evaluateDouble(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"double"));
    }

    int evaluateNode(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"vertex"));
    }

    long evaluateEdge(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"edge"));
    }

    /**
     * Unlike its neighbours, this method builds its message by plain string concatenation rather
     * than through ErrorMessages. It also has no nullable or unsure counterpart in this class.
     */
    int evaluateTableId(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName()+" cannot retrieve table Id");
    }

    /**
     * Returns a long, which evaluateNullableDate boxes for never-null nodes.
     */
    long evaluateDate(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"date"));
    }

    /**
     * Returns an int, which evaluateNullableLocalDate boxes for never-null nodes.
     */
    int evaluateLocalDate(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a local_date type"));
    }

    int evaluateTime(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a time type"));
    }

    long evaluateTimestamp(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a timestamp type"));
    }

    /**
     * Returns an OffsetTime object directly, so evaluateNullableTimeWithTimezone passes it through
     * unchanged.
     */
    OffsetTime evaluateTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a time with timezone type"));
    }

    OffsetDateTime evaluateTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a timestamp with timezone type"));
    }

    /**
     * This default fails with the label "a point in a 2-dimensional space", the same label that
     * evaluateUnsurePoint2D uses.
     */
    Point2D evaluatePoint2D(RefNode refNode, EvaluationContext context) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",this.getClass().getSimpleName(),"a point in a 2-dimensional space"));
    }

}
