/*
 * Represents a property access whose type is not yet known. The property is named either by an
 * IdNode or by a plain string. The static helpers turn a property name into a typed read during
 * preparation. A localized read uses the one table picked by the reference node's slot. A
 * globalized read builds one node per table and wraps them in a GlobalTypedPropertyNode. In both
 * cases a missing descriptor or property yields an UnboundProperty, so a missing property is not
 * an error.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public final class UntypedPropertyNode extends PropertyNode {
    /**
     * Set only by the IdNode constructors; it is null when the node was built from a string.
     */
    private final IdNode id;
    /**
     * Set only by the string constructors; it is null when the node was built from an IdNode.
     */
    private final String propertyName;
    /**
     * True exactly when the node was built from an IdNode. clone, toString, getName and
     * acceptModifier use this flag to decide which of id or propertyName is present.
     */
    private final boolean propertyHasId;

    /**
     * Delegates with both alwaysNull and neverNull set to false.
     */
    public UntypedPropertyNode(IdNode id) {
        this(id, false, false);
    }

    /**
     * Construct an untyped property expression.
     *
     * @param id
     *            which holds information of the received data
     */
    public UntypedPropertyNode(IdNode id, boolean alwaysNull, boolean neverNull) {
        super(alwaysNull, neverNull);
        this.id = id;
        this.propertyName = null;
        this.propertyHasId = true;
        // Registers this node as the parent of the id, so the id points back to the node that
        // wraps it.
        this.id.setParent(this);
    }

    public UntypedPropertyNode(String string) {
        this(string, false, false);
    }

    /**
     * Construct an untyped property expression.
     *
     * @param string
     *            which holds information of the received data
     */
    public UntypedPropertyNode(String string, boolean alwaysNull, boolean neverNull) {
        super(alwaysNull, neverNull);
        this.id = null;
        this.propertyName = string;
        this.propertyHasId = false;
    }

    @Override
    public UntypedPropertyNode clone() {
        // Rebuilds through the one-argument constructor that matches how this node was made, so
        // the copy has both null flags false. The id is cloned, while the name string is reused.
        if (!propertyHasId) {
            return new UntypedPropertyNode(propertyName);
        } else {
            return new UntypedPropertyNode((IdNode) id.clone());
        }
    }

    @Override
    public String toString() {
        if (propertyHasId) {
            return id.toString();
        } else {
            // Quotes a plain name, so the name age prints as 'age'.
            return "'" + propertyName + "'";
        }
    }

    /**
     * Chooses between the globalized and localized strategy from the context. The entity type
     * comes from the reference node in both cases.
     */
    public static PropertyNode createTypedRead(String propertyName, PrepareContext context, RefNode refNode) {
        EntityType entityType = refNode.getEntityType();
        if (context.getGlobalizedAccesses()) {
            return createGlobalizedTypedRead(propertyName, context, entityType);
        } else {
            return createLocalizedTypedRead(propertyName, context, refNode, entityType);
        }
    }

    private static PropertyNode createLocalizedTypedRead(String propertyName, PrepareContext context, RefNode refNode,
            EntityType entityType) {
        // The reference node's slot is mapped to a concrete table index for this entity type. The
        // descriptor is then looked up in that table only.
        int tableSlot = refNode.getIndex();
        int tableIndex = context.getTableIndexAtSlot(entityType, tableSlot);
        final LocalPropertyDescriptor localPropertyDescriptor =
                context.getPropertyDescriptor(propertyName, entityType, tableIndex);
        return getLocalPropertyNode(propertyName, localPropertyDescriptor, context);
    }

    private static PropertyNode createGlobalizedTypedRead(String propertyName, PrepareContext context,
            EntityType entityType) {
        final GlobalPropertyDescriptor propertyDescriptor =
                context.getGlobalPropertyDescriptor(propertyName, entityType);
        // An unknown property becomes an UnboundProperty instead of failing preparation.
        if (propertyDescriptor == null) {
            return new UnboundProperty(propertyName);
        }
        // Collecting into a set removes duplicates. For example, INTEGER in two tables gives one
        // type, while INTEGER in one table and LONG in another gives two types and the exception
        // below, whose message lists their names. An empty set is reported as a property that was
        // not found.
        final Set<ValueType> valueTypes = propertyDescriptor.getAllTypes().stream()
                .map(ValueType::fromPropertyType).collect(Collectors.toSet());
        if (valueTypes.size() == 0) {
            throw new IllegalStateException(
                    ErrorMessages.getMessage("PROPERTY_NOT_FOUND", propertyName, "used"));
        } else if (valueTypes.size() > 1) {
            String allTypesInString = valueTypes.stream().map(Enum::name)
                    .collect(Collectors.joining(", "));
            throw new IllegalStateException(ErrorMessages.getMessage("PROPERTY_HAS_DIFFERENT_TYPES_IN_TABLES",
                    propertyName, allTypesInString));
        }
        // Once the check above has passed, the descriptor's single property type fixes the value
        // type for every table.
        ValueType type = ValueType.fromPropertyType(propertyDescriptor.getPropertyType());
        final GmProperty<?>[] globalizedProperty = propertyDescriptor.getProperties();
        int numTables = context.getNumTables(entityType);
        PropertyNode[] properties = new PropertyNode[numTables];
        // Builds one typed node per table of the entity type. A table whose property entry is null
        // gets a null slot in the array instead of a node.
        for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
            properties[tableIndex] = getGlobalPropertyNode(type, propertyName, globalizedProperty[tableIndex], context);
        }
        return new GlobalTypedPropertyNode(propertyName, properties, type);
    }

    private static PropertyNode getGlobalPropertyNode(ValueType type, String propertyName, GmProperty<?> property,
            PrepareContext context) {
        if (property == null) {
            return null;
        } else {
            return createTypedPropertyNode(type, propertyName, property, context);
        }
    }

    private static PropertyNode getLocalPropertyNode(String propertyName,
            LocalPropertyDescriptor localPropertyDescriptor, PrepareContext context) {
        // A table without this property yields an UnboundProperty, as in the globalized path.
        if (localPropertyDescriptor == null) {
            return new UnboundProperty(propertyName);
        }
        ValueType type = ValueType.fromPropertyType(localPropertyDescriptor.getPropertyType());
        GmProperty<?> property = localPropertyDescriptor.getProperty();
        return createTypedPropertyNode(type, propertyName, property, context);
    }

    /**
     * Creates a TypedPropertyNode, if the property can not be found returns an UnboundProperty instead
     */
    public static PropertyNode createTypedPropertyNode(ValueType type, String propertyName, GmProperty<?> property,
            PrepareContext context) {
        // A null property maps to an UnboundProperty, so callers never reach createPropertyNode
        // with a null property.
        if (property == null) {
            return new UnboundProperty(propertyName);
        }

        try {
            return createPropertyNode(type, propertyName, property, context);
        } catch (ClassCastException e) {
            final Class<?> actualClass = property.getClass();
            throw new FilterPreparationException(
                    ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_PROPERTY_TYPE", propertyName, type, actualClass));
        }
    }

    /**
     * Creates a typed PropertyNode
     */
    @SuppressWarnings("unchecked")
    private static PropertyNode createPropertyNode(ValueType type, String propertyName, GmProperty<?> property,
            PrepareContext context) {
        // A null context is treated as not supporting extended property types.
        boolean supportExtendedPropertyTypes =
                context == null ? false : context.supportsExtendedPropertyTypes();
        switch (type) {
            case INTEGER:
                return new DenseIntProperty(propertyName, GmPropertyUtil.getPropertyArray(property, IntArray.class));
            case FLOAT:
                return new DenseFloatProperty(propertyName, GmPropertyUtil.getPropertyArray(property, FloatArray.class));
            case DOUBLE:
                return new DenseDoubleProperty(propertyName,
                        GmPropertyUtil.getPropertyArray(property, DoubleArray.class));
            case LONG:
                return new DenseLongProperty(propertyName, GmPropertyUtil.getPropertyArray(property, LongArray.class));
            case STRING:
                // A string property is read through its backing array when it has one, and through
                // the GmStringProperty otherwise.
                if (GmPropertyUtil.isPropertyBackedByArray(property)) {
                    return new DenseStringArray(propertyName,
                            (GenericArray<String>) GmPropertyUtil.getPropertyArray(property));
                } else {
                    return new DenseStringProperty(propertyName, (GmStringProperty) property);
                }
            case RO_STRING_SET:
                return new DenseStringSetProperty(propertyName, (GmStringSetProperty) property);
            // Vertex values are read from an IntArray and edge values from a LongArray.
            case VERTEX:
                return new DenseNodeProperty(propertyName, GmPropertyUtil.getPropertyArray(property, IntArray.class));
            case EDGE:
                return new DenseEdgeProperty(propertyName, GmPropertyUtil.getPropertyArray(property, LongArray.class));
            case BOOLEAN:
                return new DenseBooleanProperty(propertyName,
                        GmPropertyUtil.getPropertyArray(property, BooleanArray.class));
            // Temporal types are read from the primitive array matching their storage: DATE and
            // TIMESTAMP use LongArray, LOCAL_DATE and TIME use IntArray. The two timezone types
            // use a multi-byte array.
            case DATE:
                return new DenseDateArray(propertyName, GmPropertyUtil.getPropertyArray(property, LongArray.class));
            case LOCAL_DATE:
                return new DenseLocalDateArray(propertyName, GmPropertyUtil.getPropertyArray(property, IntArray.class));
            case TIME:
                return new DenseTimeArray(propertyName, GmPropertyUtil.getPropertyArray(property, IntArray.class));
            case TIMESTAMP:
                return new DenseTimestampArray(propertyName,
                        GmPropertyUtil.getPropertyArray(property, LongArray.class));
            case TIME_WITH_TIMEZONE:
                return new DenseTimeWithTimezoneArray(propertyName, GmPropertyUtil.getPropertyArray(property,
                        UnsafeMultiByteArray.class));
            case TIMESTAMP_WITH_TIMEZONE:
                return new DenseTimestampWithTimezoneArray(propertyName, GmPropertyUtil.getPropertyArray(property,
                        UnsafeMultiByteArray.class));
            case POINT2D:
                // A DensePoint2DArray is built only when the context does not report support for
                // extended property types. Otherwise POINT2D is rejected with the same message as
                // any unsupported type.
                if (supportExtendedPropertyTypes) {
                    throw new FilterPreparationException(
                            ErrorMessages.getMessage("FILTER_UNSUPPORTED_PROPERTY_TYPE", type));
                } else {
                    return new DensePoint2DArray(propertyName,
                            GmPropertyUtil.getPropertyArray(property, UnsafeMultiByteArray.class));
                }
            // Any value type not listed above cannot be read as a property in a filter.
            default:
                throw new FilterPreparationException(
                        ErrorMessages.getMessage("FILTER_UNSUPPORTED_PROPERTY_TYPE", type));
        }
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
            RefNode refNode) {
        // An id-based node first lets the visitor rewrite its id. The resulting node is wrapped in
        // a fresh UntypedPropertyNode that carries this node's tags, and the visitor then visits
        // that wrapper. The wrapper is built with both null flags false.
        if (propertyHasId) {
            return id.acceptModifier(visitor, refNode).flatMapLeft(l -> {
                IdNode newId = (IdNode) l;
                return visitor.visit(this.copyTagsInto(new UntypedPropertyNode(newId)), refNode);
            });
        } else {
            // A name-based node has no children, so the visitor sees this node directly.
            return visitor.visit(this, refNode);
        }
    }

    @Override
    public Boolean evaluateUnsureBoolean(EvaluationContext context) {
        // All evaluation entry points throw, so this node must be replaced by a typed property
        // node before any evaluation.
        throw new UnsupportedOperationException("Untyped nodes cannot be evaluated.");
    }

    @Override
    public boolean evaluateBoolean(EvaluationContext context) {
        throw new UnsupportedOperationException("Untyped nodes cannot be evaluated.");
    }

    @Override
    public boolean unsureMatches(EvaluationContext context) {
        throw new UnsupportedOperationException("Untyped nodes cannot be evaluated.");
    }

    @Override
    public ValueType getType() {
        // Callers that ask for a type must not reach this node. For example,
        // UntypedCompareExpression.createCompareExpression calls getType on both operands and
        // would throw here.
        throw new UnsupportedOperationException("This node is untyped.");
    }

    @Override
    public String getName() {
        // Returns the id's name for an id-based node and the stored string otherwise.
        return propertyHasId ? id.getName() : propertyName;
    }

    @Override
    public String dumpTree(String indent) {
        // With indent "\t" and name age, this yields "\tUntypedProperty<?>[age]".
        return indent + "UntypedProperty<?>[" + getName() + "]";
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        // Double dispatch, so the visitor's overload for this exact class is called.
        visitor.visit(this);
    }
}
