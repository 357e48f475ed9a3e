/*
 * Resolves a property access whose concrete property is chosen per entity at evaluation time
 * rather than at planning time. Every evaluate method asks the given RefNode for the table id of
 * the entity it currently points at, uses that id as an index into propertyArray, and delegates to
 * the PropertyNode stored there. The unsure variants turn an empty slot into null, or into false
 * for unsureMatches. The sure variants dereference the slot directly, so they depend on every
 * reachable slot being filled. Cloning deep-copies the slots, and the two visitor entry points
 * dispatch this node to its own overload.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;

import javax.annotation.Nonnull;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * This is a typed property node which models a global property access. The difference to the non-global property
 * access is that an actual property node is not known at planning time, only at runtime. The reason is that there
 * are multiple collections of a given type, each of which may have a property with the same name.
 * Therefore the <code>propertyArray</code> has a dimension which is the number of collections of the corresponding
 * type.
 * This way the correct property can be accessed when it is evaluated on a specific entity.
 */
public class GlobalTypedPropertyNode extends TypedPropertyNode {
    /**
     * The array of properties that can be accessed by a {@link RefNode} of the same type as the enclosing
     * {@link GlobalTypedPropertyNode}.
     */
    private final PropertyNode[] propertyArray;

    /**
     * Constructs a global property node which is never-null if none of the provided properties is null.
     *
     * @param propName
     *      the name of the property
     * @param propertyValues
     *      the array of properties
     * @param type
     *      the type of the property
     */
    GlobalTypedPropertyNode(String propName, @Nonnull PropertyNode[] propertyValues, ValueType type) {
        // neverNull is true only when no slot is null, because an entity from a collection without
        // this property has no value. For example, slots {p0, null} make anyNull true, so
        // neverNull is false. alwaysNull always starts as false here.
        this(propName, propertyValues, type, false, ! anyNull(propertyValues));
    }

    private GlobalTypedPropertyNode(
            String propName,
            @Nonnull PropertyNode[] propertyValues,
            ValueType type,
            boolean alwaysNull,
            boolean neverNull
    ) {
        super(propName, type, alwaysNull, neverNull);
        // The array is stored by reference, not copied, so later writes to the caller's array
        // change what this node evaluates.
        this.propertyArray = propertyValues;
    }

    @Override
    public GlobalTypedPropertyNode clone() {
        // Array clone is shallow, so the loop swaps each non-null entry for its own clone;
        // afterwards the copy shares no PropertyNode with this node, and null slots stay null.
        PropertyNode[] clonedPropertyArray = propertyArray.clone();
        for (int p = 0; p < clonedPropertyArray.length; ++p) {
            PropertyNode propertyNode = clonedPropertyArray[p];
            if (propertyNode != null) {
                clonedPropertyArray[p] = propertyNode.clone();
            }
        }
        // The copy goes through the package constructor, so its null flags are recomputed from the
        // cloned slots rather than copied from this node.
        return new GlobalTypedPropertyNode(propertyName, clonedPropertyArray, getType());
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor, RefNode refNode) {
        // The ref is handed back with this node so the visitor can rewrite the access in the
        // context of that reference.
        return visitor.visit(this, refNode);
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final String dumpTree(String indent) {
        StringBuilder stringBuilder = new StringBuilder();
        // The header shows the value type and property name; each child is printed with the same
        // indent, not a deeper one.
        stringBuilder.append(indent).append("GlobalTypedProperty<").append(getType()).append(">[").append(getName()).append("] = { \n");
        if (propertyArray != null) {
            for (PropertyNode property : propertyArray) {
                // Empty slots are skipped, so the dump does not show which table ids lack the
                // property.
                if (property != null) {
                    stringBuilder.append(property.dumpTree(indent));
                }
            }
        }
        stringBuilder.append(indent).append("}");
        return stringBuilder.toString();
    }

    @Override
    Boolean evaluateUnsureBoolean(RefNode refNode, EvaluationContext context) {
        // The table id must lie in 0..propertyArray.length-1, otherwise the array access throws
        // ArrayIndexOutOfBoundsException.
        int tableId = refNode.evaluateTableId(context);
        // A table with no such property yields null instead of failing. For example, with tableId
        // 1 and propertyArray[1] == null the result is null, while a filled slot answers through
        // its own nullable boolean evaluation.
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableBoolean(refNode, context) : null;
    }

    @Override
    String evaluateUnsureString(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableString(refNode, context) : null;
    }

    @Override
    Integer evaluateUnsureInt(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableInt(refNode, context) : null;
    }

    @Override
    Long evaluateUnsureLong(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableLong(refNode, context) : null;
    }

    @Override
    Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableFloat(refNode, context) : null;
    }

    @Override
    Double evaluateUnsureDouble(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableDouble(refNode, context) : null;
    }

    /**
     * Node values come back as Integer and edge values as Long, matching the int and long forms of
     * the sure evaluateNode and evaluateEdge methods below.
     */
    @Override
    Integer evaluateUnsureNode(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableNode(refNode, context) : null;
    }

    @Override
    Long evaluateUnsureEdge(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableEdge(refNode, context) : null;
    }

    /**
     * Date comes back as Long while local date and time come back as Integer, mirroring the
     * primitive return types of the matching sure methods.
     */
    @Override
    Long evaluateUnsureDate(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableDate(refNode, context) : null;
    }

    @Override
    Integer evaluateUnsureLocalDate(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableLocalDate(refNode, context) : null;
    }

    @Override
    Integer evaluateUnsureTime(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableTime(refNode, context) : null;
    }

    @Override
    Long evaluateUnsureTimestamp(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableTimestamp(refNode, context) : null;
    }

    @Override
    OffsetTime evaluateUnsureTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableTimeWithTimezone(refNode, context) : null;
    }

    /**
     * Like every unsure method here, the table id is computed before the null check, so an
     * out-of-range id fails even if the property would be absent.
     */
    @Override
    OffsetDateTime evaluateUnsureTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullableTimestampWithTimezone(refNode, context) : null;
    }

    @Override
    Point2D evaluateUnsurePoint2D(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) ? propertyArray[tableId].evaluateNullablePoint2D(refNode, context) : null;
    }

    @Override
    boolean unsureMatches(RefNode refNode, EvaluationContext context) {
        // The && short-circuits, so an entity whose table lacks the property does not match, and
        // the stored node is never consulted.
        int tableId = refNode.evaluateTableId(context);
        return (propertyArray[tableId] != null) && propertyArray[tableId].unsureMatches(refNode, context);
    }

    @Override
    boolean evaluateBoolean(RefNode refNode, EvaluationContext context) {
        // The sure path has no null check: an empty slot for this table id throws
        // NullPointerException, so it relies on the slot being present, as the neverNull flag
        // guarantees.
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateBoolean(refNode, context);
    }

    @Override
    String evaluateString(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateString(refNode, context);
    }

    @Override
    int evaluateInt(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateInt(refNode, context);
    }

    @Override
    long evaluateLong(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateLong(refNode, context);
    }

    @Override
    float evaluateFloat(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateFloat(refNode, context);
    }

    @Override
    double evaluateDouble(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateDouble(refNode, context);
    }

    /**
     * The node id is an int and the edge id below is a long, passed through unchanged from the
     * table's property.
     */
    @Override
    int evaluateNode(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateNode(refNode, context);
    }

    @Override
    long evaluateEdge(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateEdge(refNode, context);
    }

    @Override
    long evaluateDate(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateDate(refNode, context);
    }

    @Override
    int evaluateLocalDate(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateLocalDate(refNode, context);
    }

    @Override
    int evaluateTime(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateTime(refNode, context);
    }

    @Override
    long evaluateTimestamp(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateTimestamp(refNode, context);
    }

    @Override
    OffsetTime evaluateTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateTimeWithTimezone(refNode, context);
    }

    @Override
    OffsetDateTime evaluateTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluateTimestampWithTimezone(refNode, context);
    }

    /**
     * The Point2D is returned as produced by the selected table's property, with the same
     * missing-slot behaviour as the other sure methods.
     */
    @Override
    Point2D evaluatePoint2D(RefNode refNode, EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        return propertyArray[tableId].evaluatePoint2D(refNode, context);
    }
}
