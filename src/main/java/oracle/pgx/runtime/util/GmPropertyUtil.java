/*
 * Reaches into the concrete classes behind graph properties to get the arrays that store their
 * values, and uses those arrays to copy, clone, compare and fill properties in parallel through
 * ArrayUtils. A scalar property is matched by its type tag and cast to its implementation class; a
 * property with dimension above zero is cast to the vector property class of its element type. The
 * copy, compare and fill helpers first ask isPropertyBackedByArray and fall back to the property's
 * own sequential methods for strings and for properties without a usable array. getSingleValue
 * instead scans element values with Parallel.foreach.
 */
package oracle.pgx.runtime.util;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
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
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for accessing internals of graph properties.
 *
 */
public final class GmPropertyUtil {

    private static final Logger LOG = LoggerFactory.getLogger(GmPropertyUtil.class);

    private GmPropertyUtil() { }

    /**
     * Returns null for a null property instead of throwing. A dimension above zero selects the
     * vector lookup, otherwise the scalar lookup; both throw UnsupportedOperationException for
     * types they do not handle.
     */
    public static ArrayInterface getPropertyArray(GmProperty<?> gmProperty) {
        if (gmProperty == null) {
            return null;
        } else if (gmProperty.getDimension() > 0) {
            return getVectorPropertyArray(gmProperty);
        } else {
            return getScalarPropertyArray(gmProperty);
        }
    }

    private static ArrayInterface getScalarPropertyArray(GmProperty<?> gmProperty) {
        // Each case casts to the implementation class that matches the type tag, so a property of
        // another class with the same type fails with ClassCastException rather than the
        // unsupported-type exception.
        switch (gmProperty.getType()) {
        case BOOLEAN:
            return ((BooleanProperty) gmProperty).array;
        case DATE:
            return ((DateProperty) gmProperty).array;
        case LOCAL_DATE:
            return ((LocalDateProperty) gmProperty).array;
        case TIME:
            return ((TimeProperty) gmProperty).array;
        case TIMESTAMP:
            return ((TimestampProperty) gmProperty).array;
        case TIME_WITH_TIMEZONE:
            return ((TimeWithTimezoneProperty) gmProperty).array;
        case TIMESTAMP_WITH_TIMEZONE:
            return ((TimestampWithTimezoneProperty) gmProperty).array;
        case POINT2D:
            return ((Point2DProperty) gmProperty).array;
        case DOUBLE:
            return ((DoubleProperty) gmProperty).array;
        case EDGE:
            return ((EdgeProperty) gmProperty).array;
        case FLOAT:
            return ((FloatProperty) gmProperty).array;
        case INTEGER:
            return ((IntegerProperty) gmProperty).array;
        case LONG:
            return ((LongProperty) gmProperty).array;
        case STRING:
            // Strings have three layouts: a plain string property exposes its object array, a
            // pooled one its array, and an indexed pooled one its int index array, so callers in
            // that last case get pool indices, not strings. Any other string class throws.
            if (gmProperty instanceof StringProperty) {
                return ((StringProperty) gmProperty).array;
            } else if (gmProperty instanceof PooledStringProperty) {
                return ((PooledStringProperty) gmProperty).getArray();
            } else if (gmProperty instanceof IndexedPooledStringProperty) {
                return ((IndexedPooledStringProperty) gmProperty).getIndexArray();
            } else {
                throw new UnsupportedOperationException(gmProperty.getType() + " is not backed by an array.");
            }
        case VERTEX:
            return ((NodeProperty) gmProperty).array;
        default:
            throw new UnsupportedOperationException(gmProperty.getType() + " is not backed by an array.");
        }
    }

    private static ArrayInterface getVectorPropertyArray(GmProperty<?> gmProperty) {
        // Vector properties are handled here only for double, float, int and long elements; every
        // other type throws.
        switch (gmProperty.getType()) {
        case DOUBLE:
            return ((DoubleVectProperty) gmProperty).getBackingArray();
        case FLOAT:
            return ((FloatVectProperty) gmProperty).getBackingArray();
        case INTEGER:
            return ((IntVectProperty) gmProperty).getBackingArray();
        case LONG:
            return ((LongVectProperty) gmProperty).getBackingArray();
        default:
            throw new UnsupportedOperationException(gmProperty.getType() + " is not backed by an array.");
        }
    }

    public static boolean isPropertyBackedByArray(GmProperty<?> gmProperty) {
        // Decides whether the parallel helpers below may work on raw arrays; a property that
        // answers false is handled through its own sequential methods, the one exception being the
        // index array shortcut in setAllParallel.
        if (gmProperty.getDimension() > 0) {
            return isVectorPropertyBackedByArray(gmProperty);
        } else {
            return isScalarPropertyBackedByArray(gmProperty);
        }
    }

    private static boolean isVectorPropertyBackedByArray(GmProperty<?> gmProperty) {
        switch (gmProperty.getType()) {
        case DOUBLE:
        case FLOAT:
        case INTEGER:
        case LONG:
            return true;
        default:
            return false;
        }
    }


    private static boolean isScalarPropertyBackedByArray(GmProperty<?> gmProperty) {
        // Narrower than getScalarPropertyArray: LOCAL_DATE, TIME, TIMESTAMP, the two time zone
        // types and POINT2D return false here even though an array lookup exists for them, so the
        // parallel helpers take the sequential path for those types.
        switch (gmProperty.getType()) {
        case BOOLEAN:
        case DATE:
        case DOUBLE:
        case EDGE:
        case FLOAT:
        case INTEGER:
        case LONG:
        case VERTEX:
            return true;
        case STRING:
            // Only the plain string class counts; pooled and indexed pooled strings report false.
            return gmProperty instanceof StringProperty;
        default:
            return false;
        }
    }

    public static <T extends ArrayInterface> T getPropertyArray(GmProperty<?> gmProperty, Class<T> expected) {
        // Class.cast throws ClassCastException when the array is of another kind, for example
        // asking for a LongArray from an integer property, and lets a null result from a null
        // property pass through.
        return expected.cast(getPropertyArray(gmProperty));
    }

    public static <T, P extends GmProperty<T>> void copyPropertyParallel(P source, P target) {
        // Copies the whole source into the target starting at index 0 of both, so the target must
        // have at least source.size() elements.
        copyPropertyParallel(source, 0L, target, 0L, source.size());
    }

    /**
     * Copies elements from source property to target property in parallel. If parallel copy is not
     * possible, copy is executed sequential. Properties must have same size and type.
     */
    public static <T> void copyPropertyParallel(GmProperty<T> sourceProperty, long sourceIdx,
                                                GmProperty<T> targetProperty, long targetIdx, long size) {
        // A scalar and a vector, or two vectors of different lengths, are rejected before any
        // copying.
        if (sourceProperty.getDimension() != targetProperty.getDimension()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("VECTOR_DIMENSIONS_MISMATCH"));
        }

        int dimension = sourceProperty.getDimension();
        // Scalars have dimension 0; treating them as 1 lets the same index scaling serve both
        // kinds. With dimension 3, sourceIdx 2 and size 4, the array copy starts at entry 6 and
        // moves 12 entries, which treats each element as dimension consecutive entries.
        if (dimension == 0) {
            dimension = 1;
        }

        // Strings, even the array-backed plain class, and any side without an array go through the
        // property's own copy, which takes element indices and needs no scaling.
        if ((sourceProperty.getType() == PropertyType.STRING || targetProperty.getType() == PropertyType.STRING)
                || !isPropertyBackedByArray(sourceProperty) || !isPropertyBackedByArray(targetProperty)) {
            LOG.debug("No parallel copying possible for properties of type {} and {}. Copy sequential.",
                    sourceProperty.getType(), targetProperty.getType());
            sourceProperty.copy(sourceIdx, targetProperty, targetIdx, size);
        } else {
            ArrayInterface sourceArray = getPropertyArray(sourceProperty);
            ArrayInterface targetArray = getPropertyArray(targetProperty);

            ArrayUtils.arrayCopyParallel(sourceArray, sourceIdx * dimension, targetArray,
                    targetIdx * dimension, size * dimension);
        }
    }

    /** Creates a clone of the given source property and copies its content in parallel. */
    @SuppressWarnings("unchecked")
    public static <T, P extends GmProperty<T>> P clonePropertyParallel(DataStructureFactory allocator, P sourceProperty) {
        if ((sourceProperty instanceof GmSetProperty) || (sourceProperty instanceof GmStringProperty)) {
            // Set and string properties are cloned through their own clone method and are not
            // copied in parallel.
            return (P) sourceProperty.clone();
        }

        // The new property has the source's type, size and dimension, so the two-argument copy
        // that follows fits exactly.
        P result = (P) JavaPropertyFactory.allocatePropertyForSizeAndDimension(allocator, sourceProperty.getType(),
                sourceProperty.size(), sourceProperty.getDimension());
        copyPropertyParallel(sourceProperty, result);
        return result;
    }

    public static <T> boolean propertyEqualsParallel(GmProperty<T> prop1, GmProperty<T> prop2) {
        if (prop1 == prop2) {
            return true;
        } else if (prop1 == null || prop2 == null) {
            return false;
        }

        // Unlike the sequential comparison, differing dimensions raise IllegalArgumentException
        // instead of returning false.
        if (prop1.getDimension() != prop2.getDimension()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("VECTOR_DIMENSIONS_MISMATCH"));
        }

        if (prop1.getType() == PropertyType.STRING || prop2.getType() == PropertyType.STRING
                || !isPropertyBackedByArray(prop1) || !isPropertyBackedByArray(prop2)) {
            LOG.debug("No parallel array compare possible for properties of type {} and {}. Comparing sequential.",
                    prop1.getType(), prop2.getType());
            return propertyEqualsSequential(prop1, prop2);
        } else {
            // For array-backed properties the verdict comes entirely from comparing the two
            // backing arrays with ArrayUtils.
            ArrayInterface array1 = getPropertyArray(prop1);
            ArrayInterface array2 = getPropertyArray(prop2);

            return ArrayUtils.arrayEqualsParallel(array1, array2);
        }
    }

    public static <T> boolean propertyEqualsSequential(GmProperty<T> prop1, GmProperty<T> prop2) {
        if (prop1 == prop2) {
            return true;
        } else if (prop1 == null || prop2 == null) {
            return false;
        }

        // Type, then size, are checked first so a mismatch returns false before any element is
        // read.
        if (prop1.getType() != prop2.getType()) {
            return false;
        }

        if (prop1.size() != prop2.size()) {
            return false;
        }

        for (long i = 0; i < prop1.size(); i++) {
            // Objects.equals treats two null values as equal and avoids a NullPointerException on
            // a null first value.
            if (!Objects.equals(prop1.GET(i), prop2.GET(i))) {
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public static <T> void setAllParallel(GmProperty<T> property, long propOffset, ArrayInterface array, long arrayOffset, long size) {
        // The exact class is compared, so subclasses of the indexed pooled string property skip
        // this shortcut. The given array's values are copied straight into the index array, so
        // they are written as pool indices, not looked up as strings.
        if (property.getClass() == IndexedPooledStringProperty.class) {
            IndexedPooledStringProperty pooledStringProp = (IndexedPooledStringProperty) property;
            IntArray indexArray = pooledStringProp.getIndexArray();

            ArrayUtils.arrayCopyParallel(array, arrayOffset, indexArray, propOffset, size);
            return;
        }

        if (property.getType() == PropertyType.STRING || !isPropertyBackedByArray(property)) {
            LOG.debug("No parallel initialization possible for property of type {}. Copy sequential.",
                    property.getType());
            // Each case casts the property to its typed interface and the array to the array class
            // for that type, so an array of the wrong kind fails with ClassCastException; types
            // without a case throw UnsupportedOperationException.
            switch (property.getType()) {
                case BOOLEAN:
                    ((GmBooleanProperty) property).setAll(propOffset, (BooleanArray) array, arrayOffset, size);
                    break;
                case DATE:
                    ((GmDateProperty) property).setAll(propOffset, (LongArray) array, arrayOffset, size);
                    break;
                case LOCAL_DATE:
                    ((GmLocalDateProperty) property).setAll(propOffset, (IntArray) array, arrayOffset, size);
                    break;
                case TIME:
                    ((GmTimeProperty) property).setAll(propOffset, (IntArray) array, arrayOffset, size);
                    break;
                case TIMESTAMP:
                    ((GmTimestampProperty) property).setAll(propOffset, (LongArray) array, arrayOffset, size);
                    break;
                case TIME_WITH_TIMEZONE:
                    ((GmTimeWithTimezoneProperty) property)
                            .setAll(propOffset, (UnsafeMultiByteArray) array, arrayOffset, size);
                    break;
                case TIMESTAMP_WITH_TIMEZONE:
                    ((GmTimestampWithTimezoneProperty) property)
                            .setAll(propOffset, (UnsafeMultiByteArray) array, arrayOffset, size);
                    break;
                case POINT2D:
                    ((GmPoint2DProperty) property).setAll(propOffset, (UnsafeMultiByteArray) array, arrayOffset, size);
                    break;
                case DOUBLE:
                    ((GmDoubleProperty) property).setAll(propOffset, (DoubleArray) array, arrayOffset, size);
                    break;
                case FLOAT:
                    ((GmFloatProperty) property).setAll(propOffset, (FloatArray) array, arrayOffset, size);
                    break;
                case INTEGER:
                    ((GmIntegerProperty) property).setAll(propOffset, (IntArray) array, arrayOffset, size);
                    break;
                case LONG:
                    ((GmLongProperty) property).setAll(propOffset, (LongArray) array, arrayOffset, size);
                    break;
                case STRING:
                    ((GmStringProperty) property).setAll(propOffset, (GenericArray<String>) array, arrayOffset, size);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else {
            // Offsets and size go to the array copy unscaled, so for a vector property they count
            // backing-array entries rather than elements, unlike in copyPropertyParallel.
            ArrayInterface propertyArray = getPropertyArray(property);

            ArrayUtils.arrayCopyParallel(array, arrayOffset, propertyArray, propOffset, size);
        }
    }


    /**
     * Returns the single property value if all property values are the same, {@code Optional.empty()} otherwise.
     */
    public static <T> Optional<T> getSingleValue(GmProperty<T> property) {
        long propertySize = property.size();
        // An empty property has no value to report and yields empty.
        if (propertySize == 0) {
            return Optional.empty();
        }

        // Element 0 is the reference value that every other element is compared against.
        T singleValue = property.GET(0L);
        AtomicBoolean isSingleValue = new AtomicBoolean(true);

        Parallel.foreach(new ThreadPool.ForEachLong(propertySize) {
            @Override
            public void doSegment(long start, long end) {
                for (long i = start; i < end; i++) {
                    // Workers read the shared flag before each element, so once any segment finds
                    // a mismatch the others stop early; break ends only the current segment.
                    if (!isSingleValue.get()) {
                        return;
                    }

                    T value = property.GET(i);
                    if (!Objects.equals(singleValue, value)) {
                        isSingleValue.set(false);
                        break;
                    }
                }
            }
        });

        // Optional.ofNullable makes a property whose values are all null return empty, the same
        // result as a property with differing values.
        return isSingleValue.get() ? Optional.ofNullable(singleValue) : Optional.empty();
    }
}
