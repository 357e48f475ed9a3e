/*
 * Presents values from an intermediate loading result as ArrayInterface arrays by building JDK
 * dynamic proxies, with a subclass of this class as the invocation handler. The property type
 * decides which array interface the proxy implements, and the entity type decides which handler
 * backs it. Every call on the proxy is answered by the subclass's getValue, with the call's first
 * argument used as the index.
 */
package oracle.pgx.filter.evaluation.loading;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

abstract class IntermediatePropertyArray implements InvocationHandler {

    /**
     * Indices 0 and 1 match IntermediateVertexKeyMapping.idToKey, which maps 0 to the current
     * source key and 1 to the current destination key.
     */
    public static final int SOURCE_NODE_IDX = 0;
    public static final int DEST_NODE_IDX = 1;
    public static final long EDGE_IDX = 0;

    protected final String propertyName;

    public IntermediatePropertyArray(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return getValue((Long) args[0]);
    }

    protected abstract Object getValue(long idx);

    /**
     * STRING maps to GenericArray, DATE, EDGE and LONG to LongArray, VERTEX to IntArray; any other
     * type throws.
     */
    private static final Class<? extends ArrayInterface> propertyTypeToArrayInterfaceClass(PropertyType type) {
        switch (type) {
        case BOOLEAN:
            return BooleanArray.class;
        case DATE:
            return LongArray.class;
        case DOUBLE:
            return DoubleArray.class;
        case EDGE:
            return LongArray.class;
        case FLOAT:
            return FloatArray.class;
        case INTEGER:
            return IntArray.class;
        case LONG:
            return LongArray.class;
        case STRING:
            return GenericArray.class;
        case VERTEX:
            return IntArray.class;
        default:
            throw new IllegalArgumentException();
        }
    }

    public static ArrayInterface createForIntermediateLoadingResult(PropertyType propType,
            IntermediateLoadingResult result, String propertyName, EntityType type) {
        // Runs before the entity-type switch, so an unsupported property type throws even when the
        // entity type is valid.
        Class<? extends ArrayInterface> arrayType = propertyTypeToArrayInterfaceClass(propType);

        switch (type) {
        case EDGE:
            // Edge arrays read only the parsed edge properties, while vertex arrays get both the
            // source and the destination node properties.
            return getProxy(arrayType,
                    new IntermediateEdgeProperty(result.getParsedEdgeProperties(), propertyName));
        case VERTEX:
            return getProxy(arrayType,
                    new IntermediateNodeProperty(result.getParsedSourceNodeProperties(),
                            result.getParsedDestinationNodeProperties(), propertyName));
        // Only EDGE and VERTEX are handled; any other entity type throws IllegalArgumentException.
        default:
            throw new IllegalArgumentException();
        }
    }

    private static ArrayInterface getProxy(Class<? extends ArrayInterface> type, InvocationHandler impl) {
        // The proxy implements just the single chosen interface and is loaded with this class's
        // loader; the cast to that same interface cannot fail.
        return type.cast(Proxy.newProxyInstance(IntermediatePropertyArray.class.getClassLoader(),
                new Class[]{type}, impl));
    }

}
