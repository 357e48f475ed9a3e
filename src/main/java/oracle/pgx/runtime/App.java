/*
 * Base class for generated graph tasks: it holds the task's context, random source, runtime
 * configuration, data-structure factory and a collection of resources, and offers static helpers
 * that generated code calls for comparisons, label checks, date parsing and date arithmetic. Spin
 * locks are created lazily by initSpinlocks from the runtime configuration and then picked by an
 * index modulo their count, so many elements share a fixed pool of locks. Printed output goes
 * through a buffered PrintHelper that logs whole lines. cleanup or close closes the registered
 * resources and the factory, and flushes pending output last in every case.
 */
package oracle.pgx.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.MemoryResourceCollection;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.locks.ExplicitSpinLock;
import oracle.pgx.runtime.locks.JvmSpinLock;
import oracle.pgx.runtime.locks.SpinLock;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.util.PgxRandom;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.UnsafeAllocationWrapper;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public abstract class App implements MemoryResource {

    private static final Logger LOG = LoggerFactory.getLogger(App.class);
    protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * May be null; then runtimeConfig and random are null too, so spin-lock setup, rndLockIdx,
     * uniform and rand need a non-null context.
     */
    private final TaskContext origin;
    private final PgxRandom random;

    /**
     * The runtime configured used for this new task. If {@code origin} is null, then no
     * {@code RuntimeConfig} will be available.
     */
    private final RuntimeConfig runtimeConfig;
    /**
     * Factory to be used to create any persistent data structures. These will be closed
     * automatically when the task completes.
     */
    private final UnsafeAllocationWrapper dataStructureFactory;
    /**
     * Holds what addResource registers; closed together with the data-structure factory in cleanup
     * and close.
     */
    private final MemoryResourceCollection resources = new MemoryResourceCollection();

    /**
     * The logger is named after the concrete subclass via this.getClass(), so printed output
     * appears under the generated app's class rather than App.
     */
    private final PrintHelper printHelper = new PrintHelper(LoggerFactory.getLogger(this.getClass()));

    /**
     * Null until initSpinlocks runs; afterwards its length is the pool size that every lock lookup
     * divides by.
     */
    private SpinLock[] spinLocks;

    public App(TaskContext origin) {
        this.origin = origin;
        // The wrapper is created in both branches, with or without a context, and is closed after
        // the registered resources.
        this.dataStructureFactory = new UnsafeAllocationWrapper(DataStructureFactoryUtils.getDataStructureFactory());
        if (origin != null) {
            this.runtimeConfig = origin.getRuntimeConfig();
            this.random = PgxRandom.createRandom(runtimeConfig);
        } else {
            this.runtimeConfig = null;
            this.random = null;
        }
    }

    protected final void initSpinlocks() {
        // must be called by every graph app before using spin-locks
        if (spinLocks == null) {
            // The unsynchronized check lets later calls skip the monitor; the synchronized method
            // checks again because two threads can both see null here.
            initSpinlocksProtected();
        }
    }

    private synchronized void initSpinlocksProtected() {
        if (spinLocks == null) {
            // Pool size and lock kind both come from the runtime configuration, which exists only
            // when a context was given.
            int numSpinLocks = runtimeConfig.getNumSpinLocks();
            boolean explicitSpinLock = runtimeConfig.isExplicitSpinLocks();
            SpinLock[] init = new SpinLock[numSpinLocks];
            for (int i = 0; i < numSpinLocks; i++) {
                init[i] = explicitSpinLock ? new ExplicitSpinLock() : new JvmSpinLock();
            }
            // The array is filled in a local and stored in the field only at the end, so the field
            // goes straight from null to a filled array.
            this.spinLocks = init;
        }
    }

    // Avoids creating print gm_arg
    protected final PrintHelper getPrintHelper() {
        return printHelper;
    }

    protected final int rndLockIdx() {
        // Uses the pool size as the bound for the random source; needs both a context and
        // initialized spin locks.
        return random.rand(numSpinLocks());
    }

    protected final boolean tryAcquireSpinLockFor(int idx) {
        return getSpinLockFor(idx).tryLock();
    }

    /**
     * Long counterpart of the int variant; two indices share a lock whenever they agree modulo the
     * pool size, so unrelated elements may contend.
     */
    protected final boolean tryAqcuireSpinLockFor(long idx) {
        return getSpinLockFor(idx).tryLock();
    }

    /**
     * Acquire and release must be given the same index, or one equal modulo the pool size, so that
     * the lock taken is the one released.
     */
    protected final void acquireSpinLockFor(int idx) {
        getSpinLockFor(idx).lock();
    }

    protected final void releaseSpinLockFor(int idx) {
        getSpinLockFor(idx).unlock();
    }

    protected final void acquireSpinLockFor(long idx) {
        getSpinLockFor(idx).lock();
    }

    protected final void releaseSpinLockFor(long idx) {
        getSpinLockFor(idx).unlock();
    }

    private SpinLock getSpinLockFor(int idx) {
        // Java's remainder keeps the sign of idx, so abs folds negatives into range: with 4 locks,
        // idx -7 gives -3 and then lock 3, the same lock as idx 7.
        return spinLocks[Math.abs(idx % numSpinLocks())];
    }

    private SpinLock getSpinLockFor(long idx) {
        // The remainder is taken in long arithmetic, so it already lies strictly between minus and
        // plus the pool size before the int cast; e.g. idx 10000000000 with 1024 locks gives lock
        // 0.
        return spinLocks[Math.abs((int) (idx % numSpinLocks()))];
    }

    private int numSpinLocks() {
        return spinLocks.length;
    }

    protected final double uniform() {
        return random.uniform();
    }

    /**
     * Generates a random int value between 0 and max (both inclusive).
     *
     * @param max
     *            the maximum value (inclusive).
     * @return a random integer.
     */
    protected final int rand(int max) {
        // Passes max + 1 as the bound so that max itself is a possible result, as documented; e.g.
        // rand(5) asks the random source for rand(6).
        return random.rand(max + 1);
    }

    protected static int compare(GmGraphWithProperties graph, GmVertexTableWithProperties table1, int offset1,
            GmVertexTableWithProperties table2, int offset2) {
        // These overloads reduce each side to a (table, offset) pair and delegate to the graph's
        // comparison; vertex offsets are int, edge offsets long.
        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, NodeProperty col1, long iter,
            GmVertexTableWithProperties table2, int offset2) {
        // The column is read at the iteration position as one encoded value, from which both the
        // owning table and the row offset inside that table are extracted.
        long col1encIdx = col1.getEncodedTableAndIndex(iter);
        int offset1 = col1.getIndexFromEncodedIndex(col1encIdx);
        GmVertexTableWithProperties table1 = col1.getTableWithPropertiesFromEncodedIndex(col1encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, GmVertexTableWithProperties table1, int offset1,
            NodeProperty col2, long iter) {
        long col2encIdx = col2.getEncodedTableAndIndex(iter);
        int offset2 = col2.getIndexFromEncodedIndex(col2encIdx);
        GmVertexTableWithProperties table2 = col2.getTableWithPropertiesFromEncodedIndex(col2encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, NodeProperty col1, long iter1, NodeProperty col2,
            long iter2) {
        long col1encIdx = col1.getEncodedTableAndIndex(iter1);
        int offset1 = col1.getIndexFromEncodedIndex(col1encIdx);
        GmVertexTableWithProperties table1 = col1.getTableWithPropertiesFromEncodedIndex(col1encIdx);

        long col2encIdx = col2.getEncodedTableAndIndex(iter2);
        int offset2 = col2.getIndexFromEncodedIndex(col2encIdx);
        GmVertexTableWithProperties table2 = col2.getTableWithPropertiesFromEncodedIndex(col2encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, GmEdgeTableWithProperties table1, long offset1,
            GmEdgeTableWithProperties table2, long offset2) {
        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, EdgeProperty col1, long iter,
            GmEdgeTableWithProperties table2, long offset2) {
        long col1encIdx = col1.getEncodedTableAndIndex(iter);
        long offset1 = col1.getIndexFromEncodedIndex(col1encIdx);
        GmEdgeTableWithProperties table1 = col1.getTableWithPropertiesFromEncodedIndex(col1encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, GmEdgeTableWithProperties table1, long offset1,
            EdgeProperty col2, long iter) {
        long col2encIdx = col2.getEncodedTableAndIndex(iter);
        long offset2 = col2.getIndexFromEncodedIndex(col2encIdx);
        GmEdgeTableWithProperties table2 = col2.getTableWithPropertiesFromEncodedIndex(col2encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static int compare(GmGraphWithProperties graph, EdgeProperty col1, long iter1, EdgeProperty col2,
            long iter2) {
        long col1encIdx = col1.getEncodedTableAndIndex(iter1);
        long offset1 = col1.getIndexFromEncodedIndex(col1encIdx);
        GmEdgeTableWithProperties table1 = col1.getTableWithPropertiesFromEncodedIndex(col1encIdx);

        long col2encIdx = col2.getEncodedTableAndIndex(iter2);
        long offset2 = col2.getIndexFromEncodedIndex(col2encIdx);
        GmEdgeTableWithProperties table2 = col2.getTableWithPropertiesFromEncodedIndex(col2encIdx);

        return graph.compare(table1, offset1, table2, offset2);
    }

    protected static boolean checkHasLabel(@Nullable GmSetProperty<String> labels, int elem, String labelName) {
        // A missing label property is treated as the element having no labels, so the check
        // returns false instead of failing.
        return labels != null && labels.contains(elem, labelName);
    }

    protected static boolean checkHasLabel(@Nullable GmStringProperty labels, long elem, String labelName) {
        // A single-string label matches only by exact, case-sensitive equality with the whole
        // stored value.
        return labels != null && labels.get(elem).equals(labelName);
    }

    protected static long parseDate(String dateString) {
        try {
            // Parses with the shared default date format and returns epoch milliseconds; a parse
            // error becomes an IllegalArgumentException naming the offending string.
            return PropertyType.getDefaultDateFormat().parse(dateString).getTime();
        } catch (ParseException pe) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_DATE_STRING", dateString));
        }
    }

    protected static long parseDate(String dateString, String simpleDatePattern) {
        try {
            // A new formatter is built on each call from the caller's pattern, so no instance is
            // shared between calls; a failure reports both the string and the pattern.
            return new SimpleDateFormat(simpleDatePattern).parse(dateString).getTime();
        } catch (ParseException pe) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_DATE_STRING_FORMAT", dateString,
                    simpleDatePattern));
        }
    }

    private static TimeUnit toTimeUnit(String timeUnitString) {
        // Matching is case-insensitive, so "MS" and "ms" both mean milliseconds; "m" means
        // minutes, and microseconds have no short alias. Any other string throws
        // IllegalArgumentException.
        switch (timeUnitString.toLowerCase()) { // $NON-NLS-1$
            case "ns": // $NON-NLS-1$
            case "nanos": // $NON-NLS-1$
            case "nanoseconds": // $NON-NLS-1$
                return TimeUnit.NANOSECONDS;
            case "micros": // $NON-NLS-1$
            case "microseconds": // $NON-NLS-1$
                return TimeUnit.MICROSECONDS;
            case "ms": // $NON-NLS-1$
            case "millis": // $NON-NLS-1$
            case "milliseconds": // $NON-NLS-1$
                return TimeUnit.MILLISECONDS;
            case "s": // $NON-NLS-1$
            case "sec": // $NON-NLS-1$
            case "seconds": // $NON-NLS-1$
                return TimeUnit.SECONDS;
            case "m": // $NON-NLS-1$
            case "min": // $NON-NLS-1$
            case "minutes": // $NON-NLS-1$
                return TimeUnit.MINUTES;
            case "h": // $NON-NLS-1$
            case "hours": // $NON-NLS-1$
                return TimeUnit.HOURS;
            case "d": // $NON-NLS-1$
            case "days": // $NON-NLS-1$
                return TimeUnit.DAYS;
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_TIME_UNIT", timeUnitString));
        }
    }

    protected static double getDateDifference(long dateFirst, long dateSecond, String unitString) {
        // Converts the millisecond gap with TimeUnit.convert, which truncates toward zero: from 0
        // to 90000 ms in "min" gives 1, not 1.5, and a reversed pair gives a negative result.
        return toTimeUnit(unitString).convert(dateSecond - dateFirst, TimeUnit.MILLISECONDS);
    }

    protected static int extractDateComponent(long date, String unitString) {
        // Splits epoch milliseconds by division and remainder; e.g. 90061001 ms gives millisecond
        // 1, second 1, minute 1, hour 1 and day 1, where day is the whole count of days since the
        // epoch, not a day of month. Units finer than milliseconds give 0, and dates before the
        // epoch give negative components because the remainder keeps the sign.
        switch (toTimeUnit(unitString)) {
            case NANOSECONDS:
            case MICROSECONDS:
                return 0;
            case MILLISECONDS:
                return (int) (date % 1000);
            case SECONDS:
                return (int) ((date / 1000) % 60);
            case MINUTES:
                return (int) ((date / 1000 / 60) % 60);
            case HOURS:
                return (int) ((date / 1000 / 60 / 60) % 24);
            case DAYS:
                return (int) TimeUnit.MILLISECONDS.toDays(date);
            default:
                return -1;
        }
    }

    public abstract boolean isOutArg(String varName, int iter);

    /**
     * The public API. It is very similar to PrintWriter.
     */
    protected static final class PrintHelper { // public API
        // prevents Java from unnecessarily creating extra StringBuilder objects in the
        // byte-code. This way, appending a value to the buffer is surely faster.
        private final StringBuilder buffer = new StringBuilder();

        /**
         * Every flushed buffer is sent to this logger as one info message.
         */
        private final Logger logger;

        PrintHelper(Logger logger) {
            this.logger = logger;
        }

        @Deprecated
        public void print(String format, Object... args) {
            // Text is only buffered until a line is complete; only the format is checked for the
            // platform line separator, so a separator inside an argument does not trigger a flush.
            String output = insertArguments(format, args);
            buffer.append(output);
            if (format.contains(System.lineSeparator())) {
                flush();
            }
        }

        @Deprecated
        public void println(String format, Object... args) {
            // The separator is appended to the format before argument insertion, so println always
            // flushes.
            print(format + System.lineSeparator(), args);
        }

        @Deprecated
        public void println() {
            // With no arguments the separator passes through insertArguments unchanged, so this
            // ends and flushes the current line.
            print(System.lineSeparator());
        }

        private void printRaw(Object[] args, boolean newLine) {
            for (Object arg : args) {
                // Unlike print, arguments are appended as their toString with no placeholder
                // processing or unescaping.
                String rawString = arg.toString(); // throws NPE when encountering null
                buffer.append(rawString);
                // Flushes as soon as one piece holds a separator, so the logged message can
                // include text after that separator within the same piece.
                if (rawString.contains(System.lineSeparator())) {
                    flush();
                }
            }
            if (newLine) {
                // The newline variant always ends the line and flushes, even when args is empty.
                buffer.append(System.lineSeparator());
                flush();
            }
        }

        public void printRaw(Object... args) { // public API
            printRaw(args, false);
        }

        public void printlnRaw(Object... args) { // public API
            printRaw(args, true);
        }

        public void flush() {
            // An empty buffer logs nothing, so repeated flushes, such as the one in cleanup after
            // a println, emit no blank messages.
            if (buffer.length() != 0) {
                logger.info(buffer.toString());
                buffer.setLength(0);
            }
        }

        /**
         * Matches {} together with what precedes it: line start or a non-backslash character,
         * followed by zero or more backslash pairs. An odd number of backslashes before {} marks
         * it as escaped and it is not matched; part1 keeps the prefix so only the braces are
         * replaced.
         */
        private final Pattern pattern = Pattern.compile("(?<part1>((^|[^\\\\])(\\\\\\\\)*))(\\{\\})");// $NON-NLS-1$

        protected String insertArguments(String format, Object[] args) {
            /*
             * Inserts arguments into a format String. A simple {} (not escaped by \\) in format
             * String will be replaced by corresponding args.
             */

            Matcher m = pattern.matcher(format);
            // i counts consumed arguments and the loop stops when either placeholders or arguments
            // run out, so surplus placeholders stay as {} and surplus arguments are dropped; e.g.
            // the format a={} b=\{} with args [5] yields a=5 b={}.
            int i = 0;
            while (m.find() && i < args.length) {
                // The argument is quoted so that $ and backslashes in it are taken literally.
                format = m.replaceFirst("${part1}" + Matcher.quoteReplacement(String.valueOf(args[i])));
                // The format string has changed, so a new matcher over the updated text is needed
                // before searching for the next placeholder.
                m = pattern.matcher(format);
                i++;
            }

            // replace all escaped braces
            format = format.replace("\\{}", "{}");
            // replace all escaped backslashes
            format = format.replace("\\\\", "\\");

            return format;
        }
    }

    /* **************************************************
     * *** Public API to be used in generated queries ***
     * **************************************************
     */

    protected static long getAvailableOffHeapMemory() {
        return UnsafeUtils.getAvailableOffHeapMemory();
    }

    /**
     * Lazy-loadable input property annotation.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.SOURCE)
    protected @interface MergedProperty {
        /**
         * SOURCE retention drops the annotation at compilation, so it is visible only to
         * source-level processing, never through reflection at runtime.
         */
        String[] value();
    }

    @Deprecated
    protected DataStructureFactory getArrayFactory() {
        // Deprecated alias that returns the same wrapped factory.
        return getDataStructureFactory();
    }

    protected DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * Releases all resources used during the execution of the algo.
     */
    public void cleanup() {
        try {
            // Resources close before the factory; the finally flushes buffered print output even
            // when closing throws.
            AutoCloseableHelper.closeAll(resources, dataStructureFactory);
        } finally {
            printHelper.flush();
        }
    }

    /**
     * Throws an {@link InterruptedException} if canceled.
     *
     * @throws InterruptedException
     *             if canceled
     */
    @Deprecated
    protected final void checkCancellation() throws InterruptedException {
        // Uses the stored context; when none was given this never throws.
        checkCancellation(this.origin);
    }

    /**
     * Throws an {@link InterruptedException} if canceled.
     *
     * @throws InterruptedException
     *             if canceled
     */
    protected static void checkCancellation(@Nullable TaskContext origin) throws InterruptedException {
        // A null context means the task cannot be cancelled; otherwise a cancelled task surfaces
        // as a checked InterruptedException that callers must propagate.
        if (origin != null) {
            boolean canceled = origin.isCancelled();
            LOG.trace("canceled = {}", canceled);
            if (canceled) {
                throw new InterruptedException();
            }
        }
    }

    protected final TaskContext getOrigin() {
        return origin;
    }

    protected RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Registers the {@link MemoryResource} so that it is closed when the task is completed. The
     * only exception from this rule are the {@code dataStructureFactory} and {@code resources}
     * themselves, which have to be created during construction because the rest need it.
     *
     * @param resource
     *            the resource to close after the task is completed
     */
    protected final void addResource(MemoryResource resource) {
        // Registered resources are closed in cleanup or close, before the data-structure factory.
        this.resources.add(resource);
    }

    @Override
    public void close() {
        try {
            // Identical to cleanup, so either call releases the same resources and flushes the
            // same buffer.
            AutoCloseableHelper.closeAll(resources, dataStructureFactory);
        } finally {
            printHelper.flush();
        }
    }

    /**
     * A dummy graph property access subclass that enables allocating the an extra graph property
     * access objects for every property that is lazy loaded and locks space in the size of the
     * resulting merged lazy-loadable property access.
     */
    protected abstract static class AbstractMergedProperty implements GmProperty<Void> {

        /**
         * Each method overridden here throws UnsupportedOperationException, so an instance only
         * reserves a merged property's place and must never be read, written, locked, copied or
         * freed.
         */
        @Override
        public long getSizeInBytes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void lock() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unlock() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void GET(long index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void SET(long index, Void value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void fill(Void defaultValue, long startIndex, long endIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void copy(long srcIndex, GmProperty<Void> dst, long dstIndex, long length) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PropertyType getType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public GmProperty<Void> clone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void free() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isAllocated() {
            throw new UnsupportedOperationException();
        }
    }

    protected abstract static class AbstractCommonNeighborContext implements CommonNeighborContext {

        /**
         * The helper is passed in, so the context prints into the same buffered output as the app
         * that created it.
         */
        private final PrintHelper printHelper;

        protected AbstractCommonNeighborContext(PrintHelper printHelper) {
            this.printHelper = printHelper;
        }

        @Override
        public void next(int dstNode) {
            // Always throws, so any code path that reaches next(int) fails at once.
            throw new NotImplementedException("this method should not be used in generated code");
        }

        protected final PrintHelper getPrintHelper() {
            return printHelper;
        }
    }

}
