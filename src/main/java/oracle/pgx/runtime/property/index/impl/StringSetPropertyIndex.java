/*
 * Inverted index from label string to the ids that carry it, stored in compressed-row form:
 * indexMap gives each distinct string a slot, and value holds ids grouped by slot with begin
 * marking each group's start. Building asks the property for the map, has it write into begin,
 * turns those counts into start offsets, sizes value from the total and lets the property fill it,
 * so the steps must run in that order. search then returns a read-only view of one slot's range.
 */
package oracle.pgx.runtime.property.index.impl;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.ConvertibleToCsr;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongList;
import oracle.pgx.runtime.util.collections.lists.ReadOnlyBigLongList;

/**
 * Index of a Property value stored as a String
 *
 */
public final class StringSetPropertyIndex extends AbstractSynchronizedMemoryResource implements GmLabelIndex {
    // the index for a String that does not exist in indexMap
    private static final int NON_EXISTING_STRING = -1;
    private final Object2IntMap<String> indexMap;
    /**
     * Length is the number of slots plus one, so slot i spans value from begin[i] to begin[i+1].
     */
    private final LongArray begin;
    private final LongArray value;
    private final GmSetProperty<String> prop;

    private long sizeInByte;

    private StringSetPropertyIndex(
            GmSetProperty<String> prop,
            Object2IntMap<String> indexMap,
            LongArray begin,
            LongArray value,
            long sizeInByte
    ) {
        this.prop = prop;
        this.indexMap = indexMap;
        this.begin = begin;
        this.value = value;
        this.sizeInByte = sizeInByte;
    }

    public static StringSetPropertyIndex createFromProperty(
        GmSetProperty<String> prop,
        DataStructureFactory dataStructureFactory
    ) {
        if (prop instanceof SingleValueStringSetProperty) {
            return createFromSingleValueStringSetProperty((SingleValueStringSetProperty) prop, dataStructureFactory);
        } else if (!(prop instanceof ConvertibleToCsr)) {
            // Property types that are neither single-valued nor ConvertibleToCsr yield null.
            return null;
        }

        ConvertibleToCsr convertible = (ConvertibleToCsr) prop;
        Object2IntMap<String> stringToIdxMap = buildStringToIdMap(convertible);
        LongArray begin = buildBeginArray(stringToIdxMap, convertible, dataStructureFactory);
        LongArray value = buildValueArray(stringToIdxMap, convertible, begin, dataStructureFactory);

        long sizeInBytes = 0;
        // Estimate of 8 bytes per entry of both arrays plus one per string character: 3 strings of
        // 6 characters, begin of 4 and value of 10 give 32+80+18=130.
        sizeInBytes += begin.length() * Long.BYTES;
        sizeInBytes += value.length() * Long.BYTES;
        for (String string : stringToIdxMap.keySet()) {
            sizeInBytes += string.length();
        }

        return new StringSetPropertyIndex(prop, stringToIdxMap, begin, value, sizeInBytes);
    }

    private static StringSetPropertyIndex createFromSingleValueStringSetProperty(SingleValueStringSetProperty prop, DataStructureFactory dataStructureFactory) {
        if (prop.isUsingFallback()) {
            // The fallback data is converted into a CSR-pooled property and indexed, and that
            // converted property is closed when the try block exits.
            try (CsrPooledStringSetProperty csrPooledStringSetProperty = prop.toCsrPooledStringSetProperty()) {
                return createFromProperty(csrPooledStringSetProperty, dataStructureFactory);
            }
        } else {
            // this index should not be used for a single valued string set property.
            // Use the SingleValueStringSetPropertyIndex instead.
            throw new IllegalStateException("Single valued string set should use the corresponding optimized index");
        }
    }

    private static LongArray buildValueArray(
        Object2IntMap<String> stringToIdxMap,
        ConvertibleToCsr property,
        LongArray begin,
        DataStructureFactory dataStructureFactory
    ) {
        // After the prefix sum the last offset equals the total number of ids, which sizes value.
        LongArray values = dataStructureFactory
                .allocateLongArray(begin.get(begin.length() - 1));
        property.buildValueArray(stringToIdxMap, begin, values);
        return values;
    }

    private static LongArray buildBeginArray(
        Object2IntMap<String> stringToIdxMap,
        ConvertibleToCsr property,
        DataStructureFactory dataStructureFactory
    ) {
        // Starts from zeros before the property writes into it.
        LongArray begin = dataStructureFactory.allocateLongArray(stringToIdxMap.size() + 1, Initialize.ZERO_INIT);
        property.buildBeginArray(stringToIdxMap, begin);

        // pre-fix sum
        long numElements = begin.get(0);
        // Turns the counts into start offsets, each entry becoming the sum of those before it, so
        // [2,0,3,0] becomes [0,2,2,5].
        begin.set(0, 0);
        for (long i = 1; i < begin.length(); i++) {
            long tmp = begin.get(i);
            begin.set(i, numElements);
            numElements += tmp;
        }
        return begin;
    }

    private static Object2IntMap<String> buildStringToIdMap(ConvertibleToCsr property) {
        Object2IntMap<String> result = property.getStringToIdMap();
        // Unknown strings then look up as -1 instead of the default 0, which would name a real
        // slot; this changes the map the property returned.
        result.defaultReturnValue(NON_EXISTING_STRING);
        return result;
    }

    @Override
    public BigLongList search(String property) {
        // A null label matches nothing.
        if (property == null) {
            return ReadOnlyBigLongList.emptyList();
        }
        int index = indexMap.getInt(property);
        if (index == NON_EXISTING_STRING) {
            return ReadOnlyBigLongList.emptyList();
        }

        return new ReadOnlyBigLongList(begin.get(index), begin.get(index + 1), value);
    }

    @Override
    public GmProperty<?> getProperty() {
        return prop;
    }

    @Override
    public void doFree() {
        // Releases only the two arrays; the property and the map are not closed here.
        AutoCloseableHelper.closeAll(begin, value);
    }
    
    @Override
    public long getSizeInBytes() {
        return sizeInByte;
    }
}
