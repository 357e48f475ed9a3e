/*
 * Gathers the values of one vertex or edge property while a graph is being built, then turns them
 * into a fixed-size GmProperty. The static createPropertyBuilder factory picks one private
 * subclass per PropertyType, maps VERTEX to the node key type, and for string and string-set types
 * reads the static string-pool flag that init sets. A caller stores values by entity position with
 * addPropertyValue, which first grows the backing list with the default value so that gaps are
 * filled. It may reorder entities with swap, then calls finalizeProperty, optionally with the
 * entity count to pad the tail. close releases the backing list. Each finalizeProperty copies the
 * growable list into an array from the shared DataStructureFactory, using parallel foreach loops
 * whose segments write disjoint index ranges.
 */
package oracle.pgx.runtime.graphconstruction;

import static oracle.pgx.common.types.PropertyType.parseBoolean;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.Parallel.foreach;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;
import it.unimi.dsi.fastutil.objects.ObjectBigList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.ThreadPool.ForEachLong;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.collections.lists.BigBooleanSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigDoubleSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigFloatSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigPoint2DList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimeWithTimezoneList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimestampWithTimezoneList;

/**
 * Intermediate data structure used to collect property values during graph construction.
 */
public abstract class PropertyBuilder<T> implements MemoryResource {

    /**
     * Starts as the configuration field's default value and is replaced only by init. Builders
     * read it only when they are created, so any string or string-set builder created before init
     * runs follows the default.
     */
    private static boolean useStringPool = (boolean) RuntimeConfig.Field.USE_STRING_POOL.getDefaultVal();

    /**
     * Static injection hook. Because the field is static, the new setting applies to every builder
     * created afterwards in any construction, not just the caller's.
     */
    @Inject
    public static void init(RuntimeConfig runtimeConfig) {
        useStringPool = runtimeConfig.useStringPool();
    }

    /**
     * Every growable list and every final array of the subclasses is allocated through this
     * factory, so the list and the finalized property come from the same allocator.
     */
    private final DataStructureFactory dataStructureFactory;

    /**
     * Contract for all subclasses: make index position valid by padding with defaults, then store
     * the converted value there, overwriting any earlier one. Most builders map null to the
     * default and reject other unexpected classes with GmParseException. The string-set builder
     * throws IllegalArgumentException instead, and the temporal and point builders throw
     * UnsupportedOperationException for strings and nulls.
     */
    abstract void addPropertyValue(long position, Object value) throws GmParseException;

    /**
     * Converts raw text into the boxed form the builder would store, without storing anything.
     * Numeric builders let the JDK's NumberFormatException through. Several builders reject
     * parsing outright.
     */
    abstract Object getValueFor(String unparsedString) throws GmParseException;

    /**
     * Exchanges the stored values of two entities so that the property follows a reordering of
     * entity positions. Both positions must already exist, because swap does not grow the list.
     */
    abstract void swap(long position1, long position2);

    /**
     * Grows the list until maxIndex is a valid index, appending the default one element at a time,
     * and never shrinks it. Example: with size 3, maxIndex 5 appends three defaults, giving size
     * 6. With maxIndex 2 it does nothing.
     */
    abstract void adjustSize(long maxIndex);

    /**
     * Copies every collected entry into a fixed-size array and wraps it. The result has exactly as
     * many entries as the highest written or padded position plus one.
     */
    abstract GmProperty<T> finalizeProperty();

    /**
     * Pads the list so that entities that never got a value still have a default entry. Example:
     * values written up to position 6 give 7 entries. With numEntities 10, adjustSize(9) appends
     * three defaults and the property has 10 entries. With numEntities 0, adjustSize(-1) appends
     * nothing, because -1 is never at least the size.
     */
    GmProperty<T> finalizeProperty(long numEntities) {
        adjustSize(numEntities - 1);
        return finalizeProperty();
    }

    /**
     * Each subclass prints its collected, not yet finalized values, which delegates to the backing
     * list's own toString.
     */
    public abstract String toString();

    PropertyBuilder(DataStructureFactory dataStructureFactory) {
        this.dataStructureFactory = dataStructureFactory;
    }

    protected DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * Subclasses close the list they allocated through the factory. The string-set builder keeps a
     * plain heap list and does nothing here.
     */
    public abstract void close();

    /**
     * Entry point for construction code. nodeKeyType matters only for VERTEX, and dateFormat is
     * used only by the DATE builder, for text values.
     */
    static PropertyBuilder<?> createPropertyBuilder(DataStructureFactory dataStructureFactory, PropertyType type, Object presetDefault,
            IdType nodeKeyType, DateFormat dateFormat) {
        // A VERTEX property holds node keys. Example: with LONG node keys, a VERTEX property is
        // built by a LongPropertyBuilder, exactly like a LONG property.
        if (type == PropertyType.VERTEX) {
            // vertex properties are stored with the type of the node keys
            switch (nodeKeyType) {
                case INTEGER:
                    return createPropertyBuilder(dataStructureFactory, PropertyType.INTEGER, presetDefault, dateFormat);
                case LONG:
                    return createPropertyBuilder(dataStructureFactory, PropertyType.LONG, presetDefault, dateFormat);
                case STRING:
                    return createPropertyBuilder(dataStructureFactory, PropertyType.STRING, presetDefault, dateFormat);
                default:
                    // Node key types other than INTEGER, LONG and STRING have no matching builder.
                    throw new UnsupportedOperationException("Properties of type " + type + " with node ID type " + nodeKeyType
                            + " not supported.");
            }
        } else {
            // Non-vertex types ignore nodeKeyType entirely.
            return createPropertyBuilder(dataStructureFactory, type, presetDefault, dateFormat);
        }
    }

    /**
     * Precondition: VERTEX must already have been resolved to a concrete type by the public
     * overload, as the assertion checks.
     */
    private static PropertyBuilder<?> createPropertyBuilder(DataStructureFactory dataStructureFactory, PropertyType type,
            Object presetDefault,
            DateFormat dateFormat) {
        assert type != PropertyType.VERTEX;
        // Unboxes presetDefault into the primitive or typed form that the chosen builder's
        // constructor needs. Only the getter that matches the case is called.
        final UnboxedDefaultValue unboxedDefault = new UnboxedDefaultValue(type, presetDefault);
        switch (type) {
            case INTEGER:
                return new IntegerPropertyBuilder(dataStructureFactory, unboxedDefault.getInt());
            // EDGE properties store edge ids as plain longs, so they share the LONG builder.
            case EDGE:
            case LONG:
                return new LongPropertyBuilder(dataStructureFactory, unboxedDefault.getLong());
            case FLOAT:
                return new FloatPropertyBuilder(dataStructureFactory, unboxedDefault.getFloat());
            case DOUBLE:
                return new DoublePropertyBuilder(dataStructureFactory, unboxedDefault.getDouble());
            case BOOLEAN:
                return new BooleanPropertyBuilder(dataStructureFactory, unboxedDefault.getBoolean());
            case STRING:
                // The pool flag is sampled at this moment. Changing it later does not affect
                // builders that already exist.
                if (useStringPool) {
                    return new PooledStringPropertyBuilder(dataStructureFactory, unboxedDefault.getString());
                } else {
                    return new NonPooledStringPropertyBuilder(dataStructureFactory, unboxedDefault.getString());
                }
            case DATE:
                // Only DATE values arriving as text need the format. Date objects and numbers
                // bypass it.
                return new DatePropertyBuilder(dataStructureFactory, unboxedDefault.getDate(), dateFormat);
            case LOCAL_DATE:
                return new LocalDatePropertyBuilder(dataStructureFactory, unboxedDefault.getLocalDate());
            case TIME:
                return new TimePropertyBuilder(dataStructureFactory, unboxedDefault.getTime());
            case TIMESTAMP:
                return new TimestampPropertyBuilder(dataStructureFactory, unboxedDefault.getTimestamp());
            case TIMESTAMP_WITH_TIMEZONE:
                return new TimestampWithTimezonePropertyBuilder(dataStructureFactory, unboxedDefault.getTimestampWithTimezone());
            case TIME_WITH_TIMEZONE:
                return new TimeWithTimezonePropertyBuilder(dataStructureFactory, unboxedDefault.getTimeWithTimezone());
            case POINT2D:
                return new Point2DPropertyBuilder(dataStructureFactory, unboxedDefault.getPoint());
            case RO_STRING_SET:
                if (useStringPool) {
                    return new PooledStringSetPropertyBuilder(dataStructureFactory, unboxedDefault.getStringSet());
                } else {
                    return new NonPooledStringSetPropertyBuilder(dataStructureFactory, unboxedDefault.getStringSet());
                }
            // Any type not handled above, for example one added to PropertyType later, fails here
            // instead of getting a wrong builder.
            default:
                throw new UnsupportedOperationException("Properties of type " + type + " not supported.");
        }
    }

    /**
     * Collects int values in a segmented big list. The default fills both gaps and null inputs.
     */
    private static final class IntegerPropertyBuilder extends PropertyBuilder<Integer> {

        private final BigIntSegmentList values;
        private final int defaultValue;

        private IntegerPropertyBuilder(DataStructureFactory dataStructureFactory, int defaultValue) {
            super(dataStructureFactory);
            this.values = new BigIntSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            // Returns a boxed Integer. Malformed text surfaces as NumberFormatException rather
            // than GmParseException.
            return Integer.parseInt(unparsedString);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        /**
         * Grows before setting, so set never addresses an index past the end of the list.
         */
        private void setValue(long position, int value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Text is parsed in decimal. Other Number types are narrowed with intValue, which keeps
         * the low 32 bits: Long 4294967297 becomes 1 and Double 2.9 becomes 2. Null stores the
         * default. Any other class raises GmParseException, naming Integer as the expected class
         * and the actual class.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                int intValue = Integer.parseInt((String) value);
                setValue(position, intValue);
            } else if (value instanceof Number) {
                int intValue = ((Number) value).intValue();
                setValue(position, intValue);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Integer.class, value.getClass()}));
            }
        }

        @Override
        GmProperty<Integer> finalizeProperty() {
            // The array is sized from the list, so padding must be done before this call. The
            // parallel copy is race-free because each segment writes its own index range.
            IntArray array = getDataStructureFactory().allocateIntArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeInt")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; ++i) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new IntegerProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Appends defaults until maxIndex fits. Writing far beyond the end therefore appends
            // many defaults one at a time.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Long counterpart of the integer builder. Also used for EDGE and for VERTEX properties with
     * LONG node keys.
     */
    private static final class LongPropertyBuilder extends PropertyBuilder<Long> {

        private final BigLongSegmentList values;
        private final long defaultValue;

        private LongPropertyBuilder(DataStructureFactory factory, long defaultValue) {
            super(factory);
            this.values = new BigLongSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            // Returns a boxed Long, letting NumberFormatException through on malformed text.
            return Long.parseLong(unparsedString);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, long value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Number inputs go through longValue, so fractional values are truncated toward zero:
         * Double -3.9 is stored as -3. Null stores the default, and unexpected classes raise
         * GmParseException.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                long longValue = Long.parseLong((String) value);
                setValue(position, longValue);
            } else if (value instanceof Number) {
                long longValue = ((Number) value).longValue();
                setValue(position, longValue);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Long.class, value.getClass()}));
            }
        }

        @Override
        GmProperty<Long> finalizeProperty() {
            // Copies the list into a factory-allocated long array in parallel, each segment owning
            // a disjoint range.
            final LongArray array = getDataStructureFactory().allocateLongArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeLong")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; ++i) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new LongProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the default, one append per missing index.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Collects float values. Double inputs lose precision when converted.
     */
    private static final class FloatPropertyBuilder extends PropertyBuilder<Float> {

        private final BigFloatSegmentList values;
        private final float defaultValue;

        private FloatPropertyBuilder(DataStructureFactory dataStructureFactory, float defaultValue) {
            super(dataStructureFactory);
            this.values = new BigFloatSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            return Float.parseFloat(unparsedString);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, float value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Number inputs are converted with floatValue, so a Double such as 0.1 is stored as the
         * nearest float. Large longs are rounded the same way. Null means the default.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                float floatValue = Float.parseFloat((String) value);
                setValue(position, floatValue);
            } else if (value instanceof Number) {
                float floatValue = ((Number) value).floatValue();
                setValue(position, floatValue);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Float.class, value.getClass()}));
            }
        }

        @Override
        GmProperty<Float> finalizeProperty() {
            // Exact-size float array, filled in parallel from the segment list.
            final FloatArray array = getDataStructureFactory().allocateFloatArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeFloat")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new FloatProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Gap filling with the default, as in the other primitive builders.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Collects double values. Any Number is widened or rounded through doubleValue.
     */
    private static final class DoublePropertyBuilder extends PropertyBuilder<Double> {

        private final BigDoubleSegmentList values;
        private final double defaultValue;

        private DoublePropertyBuilder(DataStructureFactory dataStructureFactory, double defaultValue) {
            super(dataStructureFactory);
            this.values = new BigDoubleSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            return Double.parseDouble(unparsedString);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, double value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Long values beyond 2^53 may be rounded by doubleValue. Strings use Double.parseDouble,
         * and null stores the default.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                double doubleValue = Double.parseDouble((String) value);
                setValue(position, doubleValue);
            } else if (value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                setValue(position, doubleValue);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Double.class, value.getClass()}));
            }
        }

        @Override
        GmProperty<Double> finalizeProperty() {
            // Parallel copy into a double array of the collected size.
            final DoubleArray array = getDataStructureFactory().allocateDoubleArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeDouble")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new DoubleProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Appends the default for each index that is not yet present.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Collects boolean values. Unlike the numeric builders, it accepts only Boolean or text.
     */
    private static final class BooleanPropertyBuilder extends PropertyBuilder<Boolean> {

        private final BigBooleanSegmentList values;
        private final boolean defaultValue;

        private BooleanPropertyBuilder(DataStructureFactory dataStructureFactory, boolean defaultValue) {
            super(dataStructureFactory);
            this.values = new BigBooleanSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            // Delegates to PropertyType.parseBoolean, the same routine addPropertyValue uses for
            // text.
            return parseBoolean(unparsedString);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, boolean value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Numbers are not accepted as booleans: an Integer 1 raises GmParseException. Text goes
         * through parseBoolean, and null stores the default.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                boolean booleanValue = parseBoolean((String) value);
                setValue(position, booleanValue);
            } else if (value instanceof Boolean) {
                setValue(position, (boolean) value);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Boolean.class, value.getClass()}));
            }
        }

        @Override
        GmProperty<Boolean> finalizeProperty() {
            // Copies the list into a boolean array in parallel, each segment writing its own
            // indices.
            final BooleanArray array = getDataStructureFactory().allocateBooleanArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeBoolean")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new BooleanProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the default boolean.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Stores dates as epoch milliseconds in a long list and never as Date objects. The DateFormat
     * is needed only for text input.
     */
    private static final class DatePropertyBuilder extends PropertyBuilder<Date> {

        private final BigLongSegmentList values;
        private final long defaultValue;
        private final DateFormat dateFormat;

        private DatePropertyBuilder(DataStructureFactory dataStructureFactory, Date defaultValue, DateFormat dateFormat) {
            super(dataStructureFactory);
            this.values = new BigLongSegmentList(getDataStructureFactory());
            this.dateFormat = dateFormat;
            // A null default becomes 0 milliseconds, which is the Unix epoch instant.
            if (defaultValue == null) {
                this.defaultValue = 0;
            } else {
                this.defaultValue = defaultValue.getTime();
            }
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) throws GmParseException {
            try {
                // Returns the parsed instant as a boxed Long of epoch milliseconds, not a Date,
                // matching what the list stores.
                return this.dateFormat.parse(unparsedString).getTime();
            } catch (ParseException e) {
                throw new GmParseException(e);
            }
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, long value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Three input forms end as epoch milliseconds. Date uses getTime, text is parsed with the
         * configured format, and a Number is taken as milliseconds directly, so Long 86400000 is
         * one day after the epoch. Parse failures are wrapped in GmParseException.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof Date) {
                long dateValue = ((Date) value).getTime();
                setValue(position, dateValue);
            } else if (value instanceof String) {
                try {
                    long dateValue = this.dateFormat.parse((String) value).getTime();
                    setValue(position, dateValue);
                } catch (ParseException e) {
                    throw new GmParseException(e);
                }
            } else if (value instanceof Number) {
                long dateValue = ((Number) value).longValue();
                setValue(position, dateValue);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Date.class, value.getClass()}));
            }
        }

        @Override
        GmDateProperty finalizeProperty() {
            // DateProperty is built on the same long representation, so finalizing is a plain
            // parallel copy.
            final LongArray array = getDataStructureFactory().allocateLongArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeDate")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new DateProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the default instant in milliseconds, computed once in the constructor.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Stores LocalDate values as their epoch-day count in an int list. For example, 1970-01-11 is
     * stored as 10.
     */
    private static final class LocalDatePropertyBuilder extends PropertyBuilder<LocalDate> {

        private final BigIntSegmentList values;
        private final int defaultValue;

        private LocalDatePropertyBuilder(DataStructureFactory dataStructureFactory, LocalDate defVal) {
            super(dataStructureFactory);
            this.values = new BigIntSegmentList(getDataStructureFactory());
            // Converts the default once. The int cast narrows the epoch day, which only matters
            // for dates hundreds of millions of years away.
            this.defaultValue = (int) defVal.getLong(ChronoField.EPOCH_DAY);
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, int value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Only LocalDate objects are accepted here. Text and null both throw
         * UnsupportedOperationException, so the default reaches the list only through padding.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof LocalDate) {
                int value = (int) ((LocalDate) o).getLong(ChronoField.EPOCH_DAY);
                setValue(position, value);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{LocalDate.class, o.getClass()}));
            }
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmLocalDateProperty finalizeProperty() {
            // Parallel copy of the epoch-day ints into an int array.
            final IntArray array = getDataStructureFactory().allocateIntArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeLocalDate")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new LocalDateProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Gaps receive the default epoch day derived in the constructor.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Stores LocalTime values as milliseconds since midnight in an int list. Sub-millisecond
     * digits are dropped.
     */
    private static final class TimePropertyBuilder extends PropertyBuilder<LocalTime> {

        private final BigIntSegmentList values;
        private final int defaultValue;

        private TimePropertyBuilder(DataStructureFactory dataStructureFactory, LocalTime defVal) {
            super(dataStructureFactory);
            this.values = new BigIntSegmentList(getDataStructureFactory());
            // Example: a default of 01:00:00.250 becomes 3600250.
            this.defaultValue = defVal.get(ChronoField.MILLI_OF_DAY);
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, int value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Accepts only LocalTime objects. MILLI_OF_DAY discards any nanoseconds below one
         * millisecond. Text and null are rejected with UnsupportedOperationException.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof LocalTime) {
                int value = ((LocalTime) o).get(ChronoField.MILLI_OF_DAY);
                setValue(position, value);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{LocalTime.class, o.getClass()}));
            }
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmTimeProperty finalizeProperty() {
            // Copies the milliseconds-of-day values into an int array in parallel.
            final IntArray array = getDataStructureFactory().allocateIntArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeTime")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new TimeProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the constructor's default time of day.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Stores LocalDateTime values as longs produced by TemporalTypeUtils.getMillisFromTimestamp,
     * the same conversion for both the default and the inputs.
     */
    private static final class TimestampPropertyBuilder extends PropertyBuilder<LocalDateTime> {

        private final BigLongSegmentList values;
        private final long defaultValue;

        private TimestampPropertyBuilder(DataStructureFactory dataStructureFactory, LocalDateTime defVal) {
            super(dataStructureFactory);
            this.values = new BigLongSegmentList(getDataStructureFactory());
            this.defaultValue = TemporalTypeUtils.getMillisFromTimestamp(defVal);
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private void setValue(long position, long value) {
            adjustSize(position);
            values.set(position, value);
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Only LocalDateTime objects are converted and stored. Text and null throw
         * UnsupportedOperationException.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof LocalDateTime) {
                long value = TemporalTypeUtils.getMillisFromTimestamp((LocalDateTime) o);
                setValue(position, value);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{LocalDateTime.class, o.getClass()}));
            }
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmTimestampProperty finalizeProperty() {
            // The long array has the layout TimestampProperty is constructed from, filled in
            // parallel.
            final LongArray array = getDataStructureFactory().allocateLongArray(values.size());
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeTimestamp")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return new TimestampProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the converted default timestamp.
            while (maxIndex >= values.size()) {
                values.add(defaultValue);
            }
        }
    }

    /**
     * Keeps each OffsetDateTime as two parallel entries: the local date-time converted to a long,
     * and the zone offset in seconds. Both lists must stay the same length and aligned by
     * position.
     */
    private static final class TimestampWithTimezonePropertyBuilder extends PropertyBuilder<OffsetDateTime> {

        private final TwoListBigTimestampWithTimezoneList values;
        private final long defaultTimestampValue;
        private final int defaultOffsetValue;

        private TimestampWithTimezonePropertyBuilder(DataStructureFactory dataStructureFactory, OffsetDateTime defVal) {
            super(dataStructureFactory);
            this.values = new TwoListBigTimestampWithTimezoneList(getDataStructureFactory());
            this.defaultTimestampValue = TemporalTypeUtils.getMillisFromTimestamp(defVal.toLocalDateTime());
            // The offset is stored as total seconds, for example +05:30 becomes 19800.
            this.defaultOffsetValue = defVal.getOffset().getTotalSeconds();
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        /**
         * Grows both halves first, then writes both. Writing only one half would mix two entities'
         * values.
         */
        private void setValue(long position, long timestampValue, int offsetValue) {
            adjustSize(position);
            values.setTimestamp(position, timestampValue);
            values.setOffset(position, offsetValue);
        }

        /**
         * Both halves must be swapped together, otherwise an entity would keep another entity's
         * offset.
         */
        @Override
        void swap(long position1, long position2) {
            values.getTimestampWithTimezoneOffsetPartSolutions().swap(position1, position2);
            values.getTimestampWithTimezoneTimestampPartSolutions().swap(position1, position2);
        }

        /**
         * The local date-time part is converted without applying the offset, and the offset is
         * kept separately. The instant can therefore be rebuilt only from both parts. Text and
         * null throw UnsupportedOperationException.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof OffsetDateTime) {
                long timestampValue = TemporalTypeUtils.getMillisFromTimestamp(((OffsetDateTime) o).toLocalDateTime());
                int offsetValue = ((OffsetDateTime) o).getOffset().getTotalSeconds();
                setValue(position, timestampValue, offsetValue);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{OffsetDateTime.class, o.getClass()}));
            }
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmTimestampWithTimezoneProperty finalizeProperty() {
            // Each entry is a fixed-size byte record, with the long timestamp at byte offset 0 and
            // the int offset at TIMEZONE_PART_OFFSET, as TimestampWithTimezoneProperty expects.
            final MultiByteArray array =
                    getDataStructureFactory().allocateMultiByteArray(values.size(),
                            TimestampWithTimezoneProperty.TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE);
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeTimestampWithTimezone")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.setLong(i, 0, values.getTimestamp(i));
                        array.setInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, values.getOffset(i));
                    }
                }
            });
            return new TimestampWithTimezoneProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Appends to both halves in the same iteration, so their sizes stay equal after
            // padding.
            while (maxIndex >= values.size()) {
                values.addTimestamp(defaultTimestampValue);
                values.addOffset(defaultOffsetValue);
            }
        }
    }

    /**
     * Keeps each OffsetTime as a pair of ints: milliseconds of the local time of day and the
     * offset in seconds, held in parallel lists aligned by position.
     */
    private static final class TimeWithTimezonePropertyBuilder extends PropertyBuilder<OffsetTime> {

        private final TwoListBigTimeWithTimezoneList values;
        private final int defaultTimeValue;
        private final int defaultOffsetValue;

        private TimeWithTimezonePropertyBuilder(DataStructureFactory dataStructureFactory, OffsetTime defVal) {
            super(dataStructureFactory);
            this.values = new TwoListBigTimeWithTimezoneList(getDataStructureFactory());
            this.defaultTimeValue = getTimeInMs(defVal);
            this.defaultOffsetValue = defVal.getOffset().getTotalSeconds();
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        /**
         * Both halves are written after growing, so the pair at a position always belongs to one
         * entity.
         */
        private void setValue(long position, int timeValue, int offsetValue) {
            adjustSize(position);
            values.setTime(position, timeValue);
            values.setOffset(position, offsetValue);
        }

        /**
         * Swaps the time and offset halves together to keep each pair intact.
         */
        @Override
        void swap(long position1, long position2) {
            values.getTimeWithTimezoneTimePartSolutions().swap(position1, position2);
            values.getTimeWithTimezoneOffsetPartSolutions().swap(position1, position2);
        }

        /**
         * Only OffsetTime objects are accepted. The time part is reduced to milliseconds and the
         * offset to seconds. Text and null throw UnsupportedOperationException.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof OffsetTime) {
                int timeValue = getTimeInMs((OffsetTime) o);
                int offsetValue = ((OffsetTime) o).getOffset().getTotalSeconds();
                setValue(position, timeValue, offsetValue);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{OffsetTime.class, o.getClass()}));
            }
        }

        /**
         * Truncates nanoseconds of day to milliseconds. Example: 12:00:00.0009 is
         * 43,200,000,900,000 ns, which becomes 43,200,000 ms. The largest result, 86,399,999, fits
         * an int, so the cast is lossless.
         */
        private int getTimeInMs(OffsetTime offsetTime) {
            final long nanosOfDay = offsetTime.toLocalTime().toNanoOfDay();
            return (int) TimeUnit.NANOSECONDS.toMillis(nanosOfDay);
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmTimeWithTimezoneProperty finalizeProperty() {
            // Packs each pair into a fixed-size record, with the time at byte 0 and the offset at
            // TIMEZONE_PART_OFFSET.
            final MultiByteArray array =
                    getDataStructureFactory().allocateMultiByteArray(values.size(),
                            TimeWithTimezoneProperty.TIME_WITH_TIMEZONE_ENTRY_SIZE);
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeTimeWithTimezone")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.setInt(i, 0, values.getTime(i));
                        array.setInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, values.getOffset(i));
                    }
                }
            });
            return new TimeWithTimezoneProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads both halves in step with the default time and offset.
            while (maxIndex >= values.size()) {
                values.addTime(defaultTimeValue);
                values.addOffset(defaultOffsetValue);
            }
        }
    }

    /**
     * Keeps each Point2D as two double lists, with x stored as longitude and y as latitude,
     * aligned by position.
     */
    private static final class Point2DPropertyBuilder extends PropertyBuilder<Point2D> {

        private final TwoListBigPoint2DList values;
        private final double defaultXValue;
        private final double defaultYValue;

        private Point2DPropertyBuilder(DataStructureFactory dataStructureFactory, Point2D defVal) {
            super(dataStructureFactory);
            this.values = new TwoListBigPoint2DList(getDataStructureFactory());
            this.defaultXValue = defVal.getX();
            this.defaultYValue = defVal.getY();
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        /**
         * Grows first, then writes x and y into their respective lists at the same index.
         */
        private void setValue(long position, double x, double y) {
            adjustSize(position);
            values.setLongitude(position, x);
            values.setLatitude(position, y);
        }

        /**
         * Swaps longitude and latitude together so that a point's coordinates never separate.
         */
        @Override
        void swap(long position1, long position2) {
            values.getLongitudeSolutions().swap(position1, position2);
            values.getLatitudeSolutions().swap(position1, position2);
        }

        /**
         * Only Point2D objects are stored. Text and null throw UnsupportedOperationException.
         */
        @Override
        void addPropertyValue(long position, Object o) throws GmParseException {
            if (o instanceof Point2D) {
                Point2D pointObj = (Point2D) o;
                double x = pointObj.getX();
                double y = pointObj.getY();
                setValue(position, x, y);
            } else if (o instanceof String) {
                throw new UnsupportedOperationException("Parsing not supported");
            } else if (o == null) {
                throw new UnsupportedOperationException("Default values not supported");
            } else {
                throw new GmParseException(getMessage("UNEXPECTED_TYPE", new Object[]{Point2D.class, o.getClass()}));
            }
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("Parsing not supported");
        }

        @Override
        GmPoint2DProperty finalizeProperty() {
            // Each record holds two doubles, longitude at byte 0 and latitude at LATITUDE_OFFSET,
            // the layout Point2DProperty reads.
            final MultiByteArray array =
                    getDataStructureFactory().allocateMultiByteArray(values.size(), Point2DProperty.POINT2D_ENTRY_SIZE);
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizePoint2D")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.setDouble(i, 0, values.getLongitude(i));
                        array.setDouble(i, Point2DProperty.LATITUDE_OFFSET, values.getLatitude(i));
                    }
                }
            });
            return new Point2DProperty(array);
        }

        @Override
        void adjustSize(long maxIndex) {
            // Pads with the default point's coordinates, one per list.
            while (maxIndex >= values.size()) {
                values.addLongitude(defaultXValue);
                values.addLatitude(defaultYValue);
            }
        }
    }

    /**
     * Shared logic for string properties. Subclasses decide, through processToken, what string
     * instance is stored, and through createProperty, which property class wraps the array.
     */
    private abstract static class StringPropertyBuilder extends PropertyBuilder<String> {

        protected final BigStringList values;
        protected final String defaultValue;

        protected StringPropertyBuilder(DataStructureFactory dataStructureFactory, String defaultValue) {
            super(dataStructureFactory);
            this.values = new BigStringSegmentList(getDataStructureFactory());
            this.defaultValue = defaultValue;
        }

        @Override
        public void close() {
            values.close();
        }

        @Override
        public Object getValueFor(String unparsedString) {
            return unparsedString;
        }

        @Override
        public final String toString() {
            return values.toString();
        }

        /**
         * Applied to every stored string, including each padded default, so pooled builders store
         * only strings returned by their pool.
         */
        protected abstract String processToken(String token);

        /**
         * Receives the filled array and must return the final property for it.
         */
        protected abstract GmProperty<String> createProperty(GenericArray<String> values);

        /**
         * Final, so the pooled and non-pooled variants differ only in the token hook and the
         * wrapping. The copy is parallel and race-free because ranges are disjoint.
         */
        @Override
        final GmProperty<String> finalizeProperty() {
            final GenericArray<String> array = getDataStructureFactory().allocateGenericArray(values.size(), String.class);
            foreach(new ForEachLong(values.size()) {
                @LoopName("FinalizeString")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        array.set(i, values.get(i));
                    }
                }
            });
            return createProperty(array);
        }

        private void setValue(long position, String value) {
            adjustSize(position);
            values.set(position, processToken(value));
        }

        @Override
        void swap(long position1, long position2) {
            values.swap(position1, position2);
        }

        /**
         * Text is stored as given. Null becomes the default, and any other object is stored as its
         * toString, so Integer 42 becomes "42". This builder therefore never raises
         * GmParseException.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value instanceof String) {
                setValue(position, (String) value);
            } else if (value == null) {
                setValue(position, this.defaultValue);
            } else {
                setValue(position, value.toString());
            }
        }

        @Override
        void adjustSize(long maxIndex) {
            // processToken runs once per padded index, which lets the pool hand back its stored
            // instance for each default.
            while (maxIndex >= values.size()) {
                values.add(processToken(this.defaultValue));
            }
        }
    }

    /**
     * Stores strings exactly as received. Each index holds whatever reference was passed in.
     */
    private static final class NonPooledStringPropertyBuilder extends StringPropertyBuilder {

        private NonPooledStringPropertyBuilder(DataStructureFactory dataStructureFactory, String defaultValue) {
            super(dataStructureFactory, defaultValue);
        }

        @Override
        protected GmProperty<String> createProperty(GenericArray<String> values) {
            return new StringProperty(values);
        }

        @Override
        protected String processToken(String token) {
            return token;
        }
    }

    /**
     * Routes each string through a pool created per builder. The same pool is handed to the
     * resulting property, so the stored references and the pool stay together.
     */
    private static final class PooledStringPropertyBuilder extends StringPropertyBuilder {

        private final StringPool pool;

        private PooledStringPropertyBuilder(DataStructureFactory dataStructureFactory, String defaultValue) {
            super(dataStructureFactory, defaultValue);
            // A fresh pool per builder means two properties never share pooled instances.
            this.pool = StringPool.createPoolAllStringPool();
        }

        @Override
        protected GmProperty<String> createProperty(GenericArray<String> values) {
            return new PooledStringProperty(values, this.pool);
        }

        @Override
        protected String processToken(String token) {
            // The list keeps the reference returned by store, not the caller's string.
            return this.pool.store(token);
        }
    }

    /**
     * Collects one string set per position in an ordinary heap big list. At finalization it
     * flattens them into a begin-offset array plus one value array, a compressed layout in which
     * set i occupies values[begin[i]] to values[begin[i+1]-1].
     */
    private abstract static class StringSetPropertyBuilder extends PropertyBuilder<Set<String>> {

        protected final ObjectBigList<Set<String>> flexibleValues;
        protected final Set<String> defaultValue;

        protected StringSetPropertyBuilder(DataStructureFactory dataStructureFactory, Set<String> defaultValue) {
            super(dataStructureFactory);
            // Unlike the other builders, this list is created directly instead of through the
            // factory, which is why close has nothing to release.
            flexibleValues = new ObjectBigArrayBigList<>();
            this.defaultValue = defaultValue;
        }

        protected abstract GmSetProperty<String> createProperty(LongArray begin, GenericArray<String> values);

        /**
         * Hook applied to every stored set, including each padded default. It returns the set that
         * is actually kept.
         */
        protected abstract Set<String> processValue(Set<String> value);

        @Override
        public void close() {
        }

        @Override
        public Object getValueFor(String unparsedString) {
            throw new UnsupportedOperationException("parsing from a string is not supported");
        }

        @Override
        public final String toString() {
            return flexibleValues.toString();
        }

        @Override
        final GmSetProperty<String> finalizeProperty() {
            // begin has one slot more than there are sets, so that begin[n] ends up as the total
            // number of strings.
            final LongArray begin = getDataStructureFactory().allocateLongArray(flexibleValues.size64() + 1);
            // Collects the string total across parallel segments. Each segment adds its local sum
            // once to keep contention low.
            final AtomicLong totalValues = new AtomicLong(0);
            begin.set(0, 0);
            // Go over all sets and mark in begin[i+1] their size.

            foreach(new ForEachLong(flexibleValues.size64()) {
                @LoopName("FinalizeStringSet-1")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    long localValues = 0;
                    for (long i = from; i < to; i++) {
                        long setSize = flexibleValues.get(i).size();
                        begin.set(i + 1, setSize);
                        localValues += setSize;
                    }
                    totalValues.addAndGet(localValues);

                }
            });
            // Serial prefix sum turns the set sizes into the start offset of each set.
            for (long i = 1; i < begin.length(); i++) {
                begin.set(i, begin.get(i - 1) + begin.get(i));
            }
            // Example: set sizes 2, 0 and 3 give begin [0,2,0,3] before the prefix sum and
            // [0,2,2,5] after it, so values has length 5. With no sets, begin is [0] and values is
            // empty.
            GenericArray<String> values = getDataStructureFactory().allocateGenericArray(totalValues.get(), String.class);
            // Safe to run in parallel because each set writes only its own range, beginning at
            // begin[i]. Strings appear in the set's iteration order.
            foreach(new ForEachLong(begin.length() - 1) {
                @LoopName("FinalizeStringSet-2")
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        long j = 0;
                        for (String string : flexibleValues.get(i)) {
                            values.set(begin.get(i) + j, string);
                            j++;
                        }
                    }
                }
            });
            return createProperty(begin, values);
        }

        /**
         * Pads first, then stores the result of processValue, which for pooled builders is a new
         * set.
         */
        private void setValue(long position, Set<String> value) {
            adjustSize(position);
            flexibleValues.set(position, processValue(value));
        }

        /**
         * Exchanges the two set references through a temporary. The sets themselves are not
         * copied.
         */
        @Override
        void swap(long position1, long position2) {
            Set<String> tmp = flexibleValues.get(position1);
            flexibleValues.set(position1, flexibleValues.get(position2));
            flexibleValues.set(position2, tmp);
        }

        /**
         * Null stores the default set. Any Set is accepted without checking its elements here.
         * Other classes raise IllegalArgumentException rather than GmParseException.
         */
        @Override
        void addPropertyValue(long position, Object value) throws GmParseException {
            if (value == null) {
                setValue(position, this.defaultValue);
            } else if (value instanceof Set) {
                setValue(position, (Set<String>) value);
            } else {
                throw new IllegalArgumentException("value type should be Set<String>");
            }
        }

        @Override
        void adjustSize(long maxIndex) {
            // Calls processValue once per gap. In the non-pooled builder every gap holds the same
            // default set object, while in the pooled builder each gap gets its own copy.
            while (maxIndex >= flexibleValues.size64()) {
                flexibleValues.add(processValue(defaultValue));
            }
        }
    }

    /**
     * Keeps the caller's sets as they are. The final property copies their strings into the flat
     * array.
     */
    private static class NonPooledStringSetPropertyBuilder extends StringSetPropertyBuilder {

        protected NonPooledStringSetPropertyBuilder(DataStructureFactory dataStructureFactory, Set<String> defaultValue) {
            super(dataStructureFactory, defaultValue);
        }

        @Override
        protected GmSetProperty<String> createProperty(LongArray begin, GenericArray<String> values) {
            return new StringSetProperty(begin, values);
        }

        @Override
        protected Set<String> processValue(Set<String> value) {
            // Identity: the stored reference is the caller's set, so later changes to that set
            // before finalization are reflected.
            return value;
        }
    }

    /**
     * Replaces every stored set with a pooled copy. The same pool is passed to the finalized set
     * property.
     */
    private static class PooledStringSetPropertyBuilder extends StringSetPropertyBuilder {

        private final StringPool stringPool;

        protected PooledStringSetPropertyBuilder(DataStructureFactory dataStructureFactory, Set<String> defaultValue) {
            super(dataStructureFactory, defaultValue);
            this.stringPool = StringPool.createPoolAllStringPool();
        }

        @Override
        protected GmSetProperty<String> createProperty(LongArray begin, GenericArray<String> values) {
            return new CsrPooledStringSetProperty(begin, values, this.stringPool, false);
        }

        @Override
        protected Set<String> processValue(Set<String> value) {
            // Builds a new hash set holding the pool's instance of each string, leaving the
            // caller's set untouched. Duplicates cannot arise, because the input is already a set
            // of the same strings.
            Set<String> pooledStringSet = new ObjectOpenHashSet<>();
            for (String string : value) {
                pooledStringSet.add(stringPool.store(string));
            }
            return pooledStringSet;
        }
    }
}
