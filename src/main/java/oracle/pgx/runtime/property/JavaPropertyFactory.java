/*
 * Builds empty GmProperty instances of a requested PropertyType and length, backing each with
 * storage obtained from a DataStructureFactory. The graph-based entry point takes the length from
 * the vertex or edge count and forwards to the four-argument overload, which switches on the type.
 * The dimension-based entry point sends positive dimensions to the vector allocator instead.
 * String and string-set allocation read a static pooling flag that starts at the configuration
 * default and is replaced when init receives a RuntimeConfig, so properties allocated before init
 * follow the default.
 */
package oracle.pgx.runtime.property;

import java.util.Set;

import javax.inject.Inject;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.PooledStringVariableSetProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringVariableSetProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

public final class JavaPropertyFactory {

    /**
     * Not instantiable; every member is static.
     */
    private JavaPropertyFactory() {
    }

    /**
     * Shared by every string and string-set allocation below; the cast requires the configured
     * default of USE_STRING_POOL to be a Boolean.
     */
    private static boolean useStringPool = (Boolean) RuntimeConfig.Field.USE_STRING_POOL.getDefaultVal();

    /**
     * Static injection point: each call overwrites the flag for all later allocations, while
     * properties already created keep the representation they were built with.
     */
    @Inject
    public static void init(RuntimeConfig runtimeConfig) {
        useStringPool = runtimeConfig.useStringPool();
    }

    public static GmProperty<?> allocatePropertyForSize(GmGraph graph, PropertyType propertyType,
            EntityType entityType) {
        // Only vertex and edge properties are sized from the graph; with assertions disabled, any
        // other entity type falls through the ternary below to the edge count.
        assert entityType == EntityType.VERTEX || entityType == EntityType.EDGE : entityType;

        long size = (entityType == EntityType.VERTEX) ? graph.numNodes() : graph.numEdges();
        // Passes the graph along so VERTEX and EDGE properties can pick their multitable
        // constructors.
        return allocatePropertyForSize(graph.getArrayFactory(), graph, propertyType, size);
    }

    public static GmProperty<?> allocatePropertyForSizeAndDimension(
            DataStructureFactory dataStructureFactory,
            PropertyType type,
            long size,
            int dimension
    ) {
        // Dimension 0 means a scalar property: DOUBLE with dimension 3 yields a
        // DoubleVectProperty, DOUBLE with dimension 0 a DoubleProperty, and a negative dimension
        // is rejected before any allocation.
        if (dimension < 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
        } else if (dimension > 0) {
            return allocateVectorPropertyForSize(dataStructureFactory, type, size, dimension);
        } else {
            return allocatePropertyForSize(dataStructureFactory, type, size);
        }
    }

    public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory, PropertyType type, long size) {
        // Graph-less variant: passing a null graph makes VERTEX and EDGE use their single-table
        // constructors.
        return allocatePropertyForSize(dataStructureFactory, null, type, size);
    }

    public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory, GmGraph graph, PropertyType type, long size) {
        // graph may be null and is consulted only for VERTEX and EDGE; any type without a case
        // here reaches the default and throws IllegalArgumentException.
        switch (type) {
            case BOOLEAN:
                return new BooleanProperty(dataStructureFactory.allocateBooleanArray(size));
            case DATE:
                return new DateProperty(dataStructureFactory.allocateLongArray(size));
            case LOCAL_DATE:
                return new LocalDateProperty(dataStructureFactory.allocateIntArray(size));
            case TIME:
                return new TimeProperty(dataStructureFactory.allocateIntArray(size));
            case TIMESTAMP:
                return new TimestampProperty(dataStructureFactory.allocateLongArray(size));
            case TIME_WITH_TIMEZONE:
                // Zoned times, zoned timestamps and points use fixed-width multi-byte entries,
                // with the width taken from a constant on each property class.
                return new TimeWithTimezoneProperty(
                        dataStructureFactory.allocateMultiByteArray(size, TimeWithTimezoneProperty.TIME_WITH_TIMEZONE_ENTRY_SIZE));
            case TIMESTAMP_WITH_TIMEZONE:
                return new TimestampWithTimezoneProperty(
                        dataStructureFactory.allocateMultiByteArray(size, TimestampWithTimezoneProperty.TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE));
            case POINT2D:
                return new Point2DProperty(dataStructureFactory.allocateMultiByteArray(size, Point2DProperty.POINT2D_ENTRY_SIZE));
            case DOUBLE:
                return new DoubleProperty(dataStructureFactory.allocateDoubleArray(size));
            case EDGE:
                if (graph != null && graph.isMultitable()) {
                    return new EdgeProperty(dataStructureFactory, graph, size);
                }
                return new EdgeProperty(dataStructureFactory, size);
            case FLOAT:
                return new FloatProperty(dataStructureFactory.allocateFloatArray(size));
            case INTEGER:
                return new IntegerProperty(dataStructureFactory.allocateIntArray(size));
            case LONG:
                return new LongProperty(dataStructureFactory.allocateLongArray(size));
            case VERTEX:
                if (graph != null && graph.isMultitable()) {
                    return new NodeProperty(dataStructureFactory, graph, size);
                }
                return new NodeProperty(dataStructureFactory, size);
            case STRING:
                // The cast selects the StringPool overload over the IndexedStringPool one, which a
                // bare null would leave ambiguous; with no pool and no forcing, only the static
                // flag decides pooled or plain.
                return allocateStringProperty(dataStructureFactory, size, (StringPool) null, false);
            case RO_STRING_SET:
                // RO_STRING_SET always gets the non-pooled set here, whatever the static flag
                // says, unlike allocateStringSetProperty.
                return new StringVariableSetProperty(size);
            default:
                throw new IllegalArgumentException("unknown property type: " + type);
        }
    }

    /**
     * Returns an empty string property of given size.
     *
     * @param dataStructureFactory where the property data will be allocated
     * @param size                 of the property to be created
     * @param stringPool           the pool used to pool the strings
     * @param forceUseNonPooled    if true then the property will not be pooled
     */
    public static GmProperty<String> allocateStringProperty(DataStructureFactory dataStructureFactory, long size, StringPool stringPool, boolean forceUseNonPooled) {
        // Allocated before the branch because both the pooled and the plain path wrap this same
        // array.
        GenericArray<String> stringArray = dataStructureFactory.allocateGenericArray(size, String.class);

        // Pooling applies only when the global flag is on and the caller did not force plain
        // strings; a null pool selects the constructor without an explicit pool.
        if (useStringPool && !forceUseNonPooled) {
            if (stringPool != null) {
                return new PooledStringProperty(stringArray, stringPool);
            }
            return new PooledStringProperty(stringArray);
        }
        // Only the plain path pre-fills [0, size) with empty strings, so its entries start as ""
        // rather than null.
        ArrayUtils.fillSequential(stringArray, "", 0, size);
        return new StringProperty(stringArray);
    }

    /**
     * Returns an empty string property of given size.
     *
     * @param dataStructureFactory where the property data will be allocated
     * @param size                 of the property to be created
     * @param stringPool           the pool used to pool the strings
     * @param forceUseNonPooled    if true then the property will not be pooled
     */
    public static GmProperty<String> allocateStringProperty(DataStructureFactory dataStructureFactory, long size, IndexedStringPool stringPool, boolean forceUseNonPooled) {

        // Same decision as the StringPool overload, but the indexed pooled property allocates its
        // own storage from the factory, so the generic array is created only on the plain path.
        if (useStringPool && !forceUseNonPooled) {
            if (stringPool != null) {
                return new IndexedPooledStringProperty(dataStructureFactory, size, stringPool);
            } else {
                return new IndexedPooledStringProperty(dataStructureFactory, size);
            }
        } else {
            GenericArray<String> stringArray = dataStructureFactory.allocateGenericArray(size, String.class);
            ArrayUtils.fillSequential(stringArray, "", 0, size);
            return new StringProperty(stringArray);
        }
    }

    /**
     * Returns an empty string set property of given size.
     *
     * @param size              of the property to be created
     * @param stringPool        the pool used to pool the strings
     * @param forceUseNonPooled if true then the property will not be pooled
     */
    public static GmProperty<Set<String>> allocateStringSetProperty(long size, StringPool stringPool, boolean forceUseNonPooled) {
        // Same pooling rule as for single strings; the non-pooled set is built from the size
        // alone, with no data structure factory involved.
        if (useStringPool && !forceUseNonPooled) {
            if (stringPool != null) {
                return new PooledStringVariableSetProperty(size, stringPool);
            }
            return new PooledStringVariableSetProperty(size);
        } else {
            return new StringVariableSetProperty(size);
        }
    }

    public static GmProperty<?> allocateVectorPropertyForSize(
            DataStructureFactory dataStructureFactory,
            PropertyType type,
            long size,
            int dimension
    ) {
        // Only the four numeric types have vector forms; any other type, such as BOOLEAN, throws
        // UnsupportedOperationException, not the IllegalArgumentException used by the scalar
        // allocator.
        switch (type) {
            case DOUBLE:
                return new DoubleVectProperty(dataStructureFactory, size, dimension);
            case FLOAT:
                return new FloatVectProperty(dataStructureFactory, size, dimension);
            case INTEGER:
                return new IntVectProperty(dataStructureFactory, size, dimension);
            case LONG:
                return new LongVectProperty(dataStructureFactory, size, dimension);
            default:
                throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_VECTOR_TYPE", type));
        }
    }
}
