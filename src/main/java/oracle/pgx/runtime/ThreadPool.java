package oracle.pgx.runtime;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import javax.inject.Inject;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.runtime.collection.BooleanCollection;
import oracle.pgx.runtime.collection.DoubleCollection;
import oracle.pgx.runtime.collection.FloatCollection;
import oracle.pgx.runtime.collection.GenericCollection;
import oracle.pgx.runtime.collection.IntCollection;
import oracle.pgx.runtime.collection.LongCollection;
import oracle.pgx.runtime.parallel.LoopNameExtractor;
import oracle.pgx.runtime.parallel.ParallelConsumer;
import oracle.pgx.runtime.parallel.RtsStrategy;
import oracle.pgx.runtime.parallel.Strategy;
import oracle.pgx.runtime.parallel.TaskStealingCountedStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton thread pool.
 */
public class ThreadPool {
  private static final Logger LOG = LoggerFactory.getLogger(ThreadPool.class);
  /**
   * Holds the pool set by init and cleared by reset; get throws until init has run, and init
   * throws while a pool is still held.
   */
  private static ThreadPool instance = null;

  /**
   * These four settings are read once from the runtime config and never change afterwards. The
   * live thread count comes from the strategy instead.
   */
  private final int initialParallelism;
  private final SchedulerStrategy mode;
  private final int defaultTaskLength;
  private final int smallTaskLength;
  private final Strategy strategy;


  /**
   * Creates and initializes a new thread pool using the parallelism, scheduler and task lengths of
   * the given runtime config.
   *
   * @param runtimeConfig
   *          runtime config
   */
  public ThreadPool(RuntimeConfig runtimeConfig) {
    this.initialParallelism = runtimeConfig.getParallelism();
    this.mode = runtimeConfig.getScheduler();
    this.defaultTaskLength = runtimeConfig.getTaskLength();
    this.smallTaskLength = runtimeConfig.getSmallTaskLength();

    // The scheduler mode picks the strategy. Every branch must assign the final field or throw, so
    // a new scheduler value needs its own case here.
    switch (mode) {
      case BASIC_SCHEDULER:
        this.strategy = new TaskStealingCountedStrategy(this);
        break;
      case ENTERPRISE_SCHEDULER:
        this.strategy = new RtsStrategy(this);
        break;
      // Any scheduler value without a case ends construction here, so no pool exists for it.
      default:
        throw new IllegalArgumentException("unknown strategy: " + mode);
    }
    // Logged only after the strategy was built, so a failing constructor logs nothing.
    LOG.info("Using strategy: {}", mode);
  }

  /**
   * Initializes the thread pool.
   *
   * @param runtimeConfig runtime config
   * @return the thread pool
   */
  @Inject
  public static ThreadPool init(RuntimeConfig runtimeConfig) {
    // A second init without reset is rejected rather than replacing the running pool, which would
    // lose the old strategy without shutting it down.
    if (instance != null) {
      throw new IllegalStateException(
          "Thread pool already initialized. Please shut down thread pool first!");
    }
    instance = new ThreadPool(runtimeConfig);
    return instance;
  }

  /**
   * Returns the singleton.
   *
   * @return single instance of this class
   */
  public static ThreadPool get() {
    if (instance == null) {
      throw new IllegalStateException("Thread pool not initialized");
    }
    return instance;
  }

  /**
   * Resets the thread pool.
   */
  public static void reset() {
    // The strategy is shut down before the reference is dropped, so the next init builds a fresh
    // strategy. Calling reset with no pool only clears the field.
    if (instance != null) {
      instance.shutdown();
    }
    instance = null;
  }

  /**
   * Returns the default task length.
   *
   * @return Maximum length of tasks in thread pool
   */
  public int getDefaultTaskLength() {
    return defaultTaskLength;
  }

  /**
   * Returns the task length of small tasks.
   *
   * @return the small task length
   */
  public int getSmallTaskLength() {
    return smallTaskLength;
  }

  /**
   * Returns number of initial threads.
   *
   * @return number of initial threads
   */
  public int getInitialParallelism() {
    return initialParallelism;
  }

  /**
   * Returns the strategy mode.
   *
   * @return the strategy mode
   */
  public SchedulerStrategy getMode() {
    return mode;
  }

  public Strategy getStrategy() {
    return strategy;
  }

  /**
   * Checks if thread pool is single threaded mode.
   *
   * @return {@code true} if executed by a single thread
   */
  public final boolean isSingleThreaded() {
    // Asks the strategy for its current thread count, not initialParallelism, so the two answers
    // can differ.
    return getParallelism() == 1;
  }

  /**
   * Returns current number of threads in thread pool.
   *
   * @return number of threads
   */
  public final int getParallelism() {
    return strategy.getParallelism();
  }

  public final void allForEachIntLoops(List<ForEachIntWithState<?>> forEachLoops)
      throws InterruptedException {
    // A list of exactly one loop goes through the plain execute path. Any other size, including an
    // empty list, goes to the batch call, and a null list fails on size().
    if (forEachLoops.size() == 1) {
      strategy.execute(forEachLoops.get(0));
    } else {
      strategy.executeAllForEachIntLoops(forEachLoops);
    }
  }

  public final void allForEachLongLoops(List<ForEachLongWithState<?>> forEachLoops)
      throws InterruptedException {
    // Same routing as for int loops: exactly one loop runs alone, any other size is handed over as
    // a batch.
    if (forEachLoops.size() == 1) {
      strategy.execute(forEachLoops.get(0));
    } else {
      strategy.executeAllForEachLongLoops(forEachLoops);
    }
  }

  /**
   * Executes parallel foreach loop. The in- and output of this function must be normalized.
   *
   * @param <T>
   *          type of thread data
   * @param foreach
   *          parallel foreach loop
   * @throws InterruptedException
   *           the thread was interrupted
   */
  public final <T> void foreach(ForEachIntWithState<T> foreach) throws InterruptedException {
    strategy.execute(foreach);
  }

  public final <T> void foreach(ForEachLongWithState<T> foreach) throws InterruptedException {
    strategy.execute(foreach);
  }

  /**
   * Executes parallel foreach loop using spliterators. The in- and output of this function must be
   * normalized.
   *
   * @param forEach
   *          parallel foreach loop
   * @throws InterruptedException
   *           the thread was interrupted
   */
  public final void foreach(ForEachElement forEach) throws InterruptedException {
    strategy.execute(forEach);
  }

  /**
   * Execute tasks in parallel.
   *
   * @param taskList
   *          list of tasks
   * @param <T>
   *          result type
   */
  public final <T> void executeParallel(
      List<? extends Callable<? extends T>> taskList) {
    // Each task's result type is not kept; the method only hands the list to the strategy.
    strategy.executeParallel(taskList);
  }

  /**
   * Shuts down the thread pool.
   */
  public final void shutdown() {
    strategy.shutdown();
  }


  /**
   * Base class to represent a parallel for loop with an integer iterator and some context state
   * (such as thread-local data) which is initialized for each thread before executing a part of the
   * foreach. The context is an argument that is maintained in the phase.
   *
   * @param <T>
   *          type of context state
   */
  public abstract static class ForEachIntWithState<T> implements ForEach<T> {
    public int from;
    public int to;
    public Integer taskLen;

    /**
     * Creates a for loop over integers.
     *
     * @param from
     *          iteration start (inclusive)
     * @param to
     *          iteration end (exclusive)
     * @param taskLen
     *          optional length of a single sequential piece of work, use default depending on
     *          number of nodes and number of threads if null
     */
    public ForEachIntWithState(int from, int to, Integer taskLen) {
      this.from = from;
      this.to = to;
      this.taskLen = taskLen;
    }

    public ForEachIntWithState(int to) {
      this(0, to, null);
    }

    public ForEachIntWithState() {
      this(0, 0, null);
    }

    @Override
    public long getTotalIterations() {
      // Number of iterations of the half-open range; from = 3, to = 10 gives 7.
      return to - from;
    }

    @Override
    public final long from() {
      return from;
    }

    @Override
    public final long to() {
      return to;
    }

    @Override
    public final Long getTaskLen() {
      // Widens to Long for the shared ForEach interface. Null stays null, which means the strategy
      // picks the length.
      return taskLen == null ? null : Long.valueOf(taskLen.longValue());
    }

    @Override
    public void setTaskLen(Long len) {
      // Needs a non-null len. intValue() keeps only the low 32 bits, so the value must fit in an
      // int.
      taskLen = len.intValue();
    }



    @Override
    public void executeSingleThreaded() throws InterruptedException {
      // An empty range returns before threadInit, so neither threadInit nor threadEnd runs for it.
      if (from == to) {
        return;
      }
      // Runs init, the whole range, then end in this order. If doSegment throws, threadEnd is
      // skipped.
      T threadState = threadInit();
      doSegment(from, to, threadState);
      threadEnd(threadState);
    }


    @Override
    public T threadInit() throws InterruptedException {
      // The default gives no state. Subclasses that keep per-thread data override this.
      return null;
    }

    /**
     * Executes a segment of the foreach loop.
     *
     * @param start
     *          start of the segment (inclusive), lies in the interval [from, to)
     * @param end
     *          end of the segment (exclusive), lies in the interval (from, to]
     * @param threadState
     *          context argument of the phase
     * @throws InterruptedException
     *          the thread was interrupted
     */
    public abstract void doSegment(int start, int end, T threadState)
        throws InterruptedException;

    @Override
    public void threadEnd(T threadState) throws InterruptedException {
    }
  }

  /**
   * Base class to represent a parallel for loop with an integer iterator.
   */
  public abstract static class ForEachInt extends ForEachIntWithState<java.lang.Void> {
    /**
     * Creates a for loop over integers.
     *
     * @param from
     *          iteration start (inclusive)
     * @param to
     *          iteration end (exclusive)
     * @param taskLen
     *          optional length of a single sequential piece of work, use default depending on
     *          number of nodes and number of threads if null
     */
    public ForEachInt(int from, int to, Integer taskLen) {
      super(from, to, taskLen);
    }

    public ForEachInt(int to) {
      this(0, to, null);
    }

    public ForEachInt() {
      this(0, 0, null);
    }

    @Override
    public Method getExecutionMethod() {
      try {
        // Looks up the two-argument doSegment that subclasses implement, not the final
        // three-argument adapter. The method is public and declared in this class, so the lookup
        // should not fail.
        return getClass().getMethod("doSegment", int.class, int.class);
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    // no thread state is used, so init returns null and end does nothing
    @Override
    public final java.lang.Void threadInit() throws InterruptedException {
      return null;
    }

    /**
     * Adapter that lets the strategy call the stateful form. threadState is always null here.
     */
    public final void doSegment(int start, int end, java.lang.Void threadState)
        throws InterruptedException {
      doSegment(start, end);
    }

    /**
     * Executes a segment of the foreach loop.
     *
     * @param start
     *          start of the segment (inclusive), lies in the interval [from, to)
     * @param end
     *          end of the segment (exclusive), lies in the interval (from, to]
     * @throws InterruptedException
     *          the thread was interrupted
     */
    public abstract void doSegment(int start, int end) throws InterruptedException;

    @Override
    public final void threadEnd(java.lang.Void threadState) throws InterruptedException {
    }
  }

  /**
   * Base class to represent a parallel for loop with an long iterator and some context state (such
   * as thread-local data) which is initialized for each thread before executing a part of the
   * foreach. The context is an argument that is maintained in the phase.
   *
   * @param <T>
   *          type of context state
   */
  public abstract static class ForEachLongWithState<T> implements ForEach<T> {
    /**
     * Same contract as the int loop, but with long bounds and a Long task length that needs no
     * conversion.
     */
    public long from;
    public long to;
    public Long taskLen;

    /**
     * Creates a for loop over long integers.
     *
     * @param from
     *          iteration start (inclusive)
     * @param to
     *          iteration end (exclusive)
     * @param taskLen
     *          optional length of a single sequential piece of work, use default depending on
     *          number of nodes and number of threads if null
     */
    public ForEachLongWithState(long from, long to, Long taskLen) {
      this.from = from;
      this.to = to;
      this.taskLen = taskLen;
    }

    public ForEachLongWithState(long to) {
      this(0L, to, null);
    }

    public ForEachLongWithState() {
      this(0L, 0L, null);
    }

    @Override
    public long getTotalIterations() {
      return to - from;
    }

    @Override
    public final long from() {
      return from;
    }

    @Override
    public final long to() {
      return to;
    }

    @Override
    public final Long getTaskLen() {
      // Returned as stored; null means the strategy chooses the task length.
      return taskLen;
    }

    @Override
    public void setTaskLen(Long taskLen) {
      // Unlike the int variant, null is accepted here and resets to the strategy default.
      this.taskLen = taskLen;
    }

    @Override
    public void executeSingleThreaded() throws InterruptedException {
      // An empty range skips threadInit and threadEnd entirely.
      if (from == to) {
        return;
      }
      // Init, whole range, end, in this order. An exception from doSegment skips threadEnd.
      T threadState = threadInit();
      doSegment(from, to, threadState);
      threadEnd(threadState);
    }

    @Override
    public T threadInit() throws InterruptedException {
      return null;
    }

    /**
     * Executes a segment of the for loop.
     *
     * @param start
     *          start of the segment (inclusive), lies in the interval [from, to)
     * @param end
     *          end of the segment (exclusive), lies in the interval (from, to]
     * @param threadState
     *          object returned by {@link #threadInit()}
     * @throws InterruptedException
     *           the thread was interrupted
     */
    public abstract void doSegment(long start, long end, T threadState)
        throws InterruptedException;

    @Override
    public void threadEnd(T threadState) throws InterruptedException {
    }
  }

  /**
   * Base class to represent a parallel for loop with a long iterator.
   */
  public abstract static class ForEachLong extends ForEachLongWithState<java.lang.Void> {
    /**
     * Creates a for loop over long integers.
     *
     * @param from
     *          iteration start (inclusive)
     * @param to
     *          iteration end (exclusive)
     * @param taskLen
     *          optional length of a single sequential piece of work, use default depending on
     *          number of nodes and number of threads if null
     */
    public ForEachLong(long from, long to, Long taskLen) {
      super(from, to, taskLen);
    }

    public ForEachLong(long to) {
      this(0L, to, null);
    }

    public ForEachLong() {
      this(0L, 0L, null);
    }

    @Override
    public Method getExecutionMethod() {
      try {
        // Points at the two-argument long doSegment implemented by subclasses, not the final
        // adapter.
        return getClass().getMethod("doSegment", long.class, long.class);
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public final java.lang.Void threadInit() throws InterruptedException {
      return null;
    }

    /**
     * Adapter for the stateful call path; the state argument is always null.
     */
    public final void doSegment(long start, long end, java.lang.Void threadState)
        throws InterruptedException {
      doSegment(start, end);
    }

    /**
     * Executes a segment of the for loop.
     *
     * @param start
     *          start of the segment (inclusive), lies in the interval [from, to)
     * @param end
     *          end of the segment (exclusive), lies in the interval (from, to]
     * @throws InterruptedException
     *          the thread was interrupted
     */
    public abstract void doSegment(long start, long end) throws InterruptedException;

    @Override
    public final void threadEnd(java.lang.Void threadState) throws InterruptedException {
    }
  }

  /**
   * Per-thread lifecycle shared by range loops and element loops. The object from threadInit is
   * passed to that thread's work and then to threadEnd.
   */
  interface StatefulExecution<T> {
    /**
     * Called once for each thread, before that thread starts executing the phase. Initializes
     * said thread state.
     *
     * @return initialized thread state object
     * @throws InterruptedException thread was interrupted
     */
    T threadInit() throws InterruptedException;

    /**
     * Called once for each thread, after finishing the phase.
     *
     * @param threadState
     *          object to tear down
     * @throws InterruptedException thread was interrupted
     */
    default void threadEnd(T threadState) throws InterruptedException {
    }
  }

  public interface NamedForEach {
    /**
     * Prefers the loop's own name. It falls back to the extractor only when getLoopName was
     * overridden to return null.
     */
    static String getLoopName(NamedForEach forEach) {
      String loopName = forEach.getLoopName();
      if (loopName == null) {
        loopName = LoopNameExtractor.getLoopName(forEach);
      }
      return loopName;
    }

    default String getLoopName() {
      return LoopNameExtractor.getLoopName(this);
    }

    /**
     * Method that executes the foreach within one thread.
     *
     * @return execution method
     */
    Method getExecutionMethod();

    /**
     * Returns the first public method with that name. Class.getMethods gives no fixed order, so
     * with overloads of that name any one of them may come back. When none is found, the checked
     * exception is wrapped as IllegalStateException.
     */
    static Method findMethodByName(Class<? extends NamedForEach> clazz, String methodName) {
      try {
        Method[] allMethods = clazz.getMethods();
        return Stream.of(allMethods)
            .filter(m -> m.getName().equals(methodName))
            .findFirst()
            .orElseThrow(() -> new NoSuchMethodException(clazz + "#" + methodName));
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Interface representing a parallel for loop that iterates over a dense range of primitive
   * integer or long values.
   *
   * @param <T>
   *          the type of a thread state, when not needed, use {@link java.lang.Void}
   */
  public interface ForEach<T> extends StatefulExecution<T>, NamedForEach {
    /**
     * Returns the lower bound of the dense range to iterate over (inclusive).
     *
     * @return start value
     */
    long from();

    /**
     * Returns the upper bound of the dense range to iterate over (exclusive).
     *
     * @return end value
     */
    long to();

    /**
     * Returns the task length.
     *
     * @return dynamic task length, if null, task length is determined dynamically at run-time.
     */
    Long getTaskLen();

    /**
     * Dynamic setting of task length.
     *
     * @param len
     *          dynamic task length
     */
    void setTaskLen(Long len);


    /**
     * Returns the total number of iterations of this loop. For sequential data structures this
     * number is the same as the range {@code to()-from()}. For sparse, non sequential data
     * structures it may differ.
     *
     * @return the number of iterations
     */
    long getTotalIterations();

    /**
     * Generic lookup by name. ForEachInt and ForEachLong override it with an exact parameter list.
     */
    default Method getExecutionMethod() {
      return NamedForEach.findMethodByName(getClass(), "doSegment");
    }

    /**
     * Executes the parallel foreach loop within a single thread, mostly to reach sequential
     * performance.
     *
     * @throws InterruptedException
     *           the thread was interrupted
     */
    void executeSingleThreaded() throws InterruptedException;
  }

  /**
   * Executes task asynchronously.
   *
   * @param runnable
   *          task to execute
   * @return the result encapsulated by a future
   */
  public Future<?> executeAsyncFuture(Runnable runnable) {
    // Rejects null here, so the strategy never receives it.
    if (runnable == null) {
      throw new IllegalArgumentException("runnable cannot be null");
    }
    return strategy.executeAsyncFuture(runnable);
  }

  /**
   * Interface to support executing of stream pipelines on a thread pool.
   * Parallel computations can be described by stream elements, a consumer, and context initialized
   * for each thread.
   *
   * @param <StateType>
   *          the type of the context
   */
  public interface ForEachElement<StateType> extends StatefulExecution<StateType>,
      NamedForEach {

    @Override
    default Method getExecutionMethod() {
      // Element loops are identified by their processElement method, found by name.
      return NamedForEach.findMethodByName(getClass(), "processElement");
    }
  }

  /**
   * Base class for executing stream of reference types.
   *
   * @param <T>
   *          the element type of the stream
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachGenericElementWithState<T, StateType>
      implements ForEachObjectElement<T, StateType> {
    /**
     * Keeps the caller's collection reference. A new spliterator is taken from it on every
     * getSpliterator call.
     */
    private final Collection<T> collection;

    /**
     * Instantiates this consumer with a collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachGenericElementWithState(Collection<T> collection) {
      this.collection = collection;
    }

    @Override
    public Spliterator<T> getSpliterator() {
      // Each call starts a fresh traversal over the current contents of the collection.
      return collection.spliterator();
    }
  }

  /**
   * Base class for executing stream of reference types.
   * @param <T> the element type of the stream
   */
  public abstract static class ForEachGenericElement<T>
      extends ForEachGenericElementWithState<T, java.lang.Void> {
    /**
     * Instantiates this consumer with a collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachGenericElement(Collection<T> collection) {
      super(collection);
    }

    public abstract void processElement(T element) throws InterruptedException;

    /**
     * Adapter from the stateful form; the thread state is always null here.
     */
    @Override
    public final void processElement(T element,
        java.lang.Void threadState) throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Base class for executing stream of integers.
   *
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachIntElementWithState<StateType>
      implements
      ForEachPrimitiveElement<StateType, Integer, IntConsumer, Spliterator.OfInt> {
    /**
     * The strategy splits the int spliterator and feeds each part to a consumer made by
     * getConsumer.
     */
    private final IntCollection collection;

    /**
     * Instantiates this consumer with an integer collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachIntElementWithState(IntCollection collection) {
      this.collection = collection;
    }

    public abstract void processElement(int element, StateType threadState)
        throws InterruptedException;

    @Override
    public Spliterator.OfInt getSpliterator() {
      return collection.spliterator();
    }

    @Override
    public ParallelConsumer.ParallelIntConsumer getConsumer(StateType threadState) {
      // The lambda captures this thread's state, so each consumer carries the object from that
      // thread's threadInit.
      return (int element) -> processElement(element, threadState);
    }
  }

  /**
   * Base class for executing stream of integers.
   */
  public abstract static class ForEachIntElement
      extends ForEachIntElementWithState<java.lang.Void> {
    /**
     * Instantiates this consumer with an integer collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachIntElement(IntCollection collection) {
      super(collection);
    }

    public abstract void processElement(int element) throws InterruptedException;

    @Override
    public final void processElement(int element,
        java.lang.Void threadState) throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Base class for executing stream of longs.
   *
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachLongElementWithState<StateType>
      implements ForEachPrimitiveElement<StateType, Long, LongConsumer, Spliterator.OfLong> {
    private final LongCollection collection;

    /**
     * Instantiates this consumer with a long collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachLongElementWithState(LongCollection collection) {
      this.collection = collection;
    }

    public abstract void processElement(long element, StateType threadState)
        throws InterruptedException;

    @Override
    public Spliterator.OfLong getSpliterator() {
      return collection.spliterator();
    }

    @Override
    public ParallelConsumer.ParallelLongConsumer getConsumer(StateType threadState) {
      // Binds the element callback to the calling thread's state object.
      return (long element) -> processElement(element, threadState);
    }
  }

  /**
   * Base class for executing stream of longs.
   */
  public abstract static class ForEachLongElement
      extends ForEachLongElementWithState<java.lang.Void> {
    /**
     * Instantiates this consumer with a long collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachLongElement(LongCollection collection) {
      super(collection);
    }

    public abstract void processElement(long element) throws InterruptedException;

    @Override
    public final void processElement(long element,
        java.lang.Void threadState) throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Base class for executing stream of doubles.
   *
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachDoubleElementWithState<StateType>
      implements ForEachPrimitiveElement<StateType, Double, DoubleConsumer,
                            Spliterator.OfDouble> {
    private final DoubleCollection collection;

    /**
     * Instantiates this consumer with a double collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachDoubleElementWithState(DoubleCollection collection) {
      this.collection = collection;
    }

    public abstract void processElement(double element, StateType threadState)
        throws InterruptedException;

    @Override
    public Spliterator.OfDouble getSpliterator() {
      return collection.spliterator();
    }

    @Override
    public ParallelConsumer.ParallelDoubleConsumer getConsumer(StateType threadState) {
      // Binds the element callback to the calling thread's state object.
      return (double element) -> processElement(element, threadState);
    }
  }

  /**
   * Base class for executing stream of doubles.
   */
  public abstract static class ForEachDoubleElement
      extends ForEachDoubleElementWithState<java.lang.Void> {
    /**
     * Instantiates this consumer with a double collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachDoubleElement(DoubleCollection collection) {
      super(collection);
    }

    public abstract void processElement(double element) throws InterruptedException;

    @Override
    public final void processElement(double element, java.lang.Void threadState)
        throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Base class for executing stream of floats.
   *
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachFloatElementWithState<StateType>
      implements ForEachObjectElement<Float, StateType> {
    private final FloatCollection collection;

    /**
     * Instantiates this consumer with a float collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachFloatElementWithState(FloatCollection collection) {
      this.collection = collection;
    }

    /**
     * Java has no float spliterator, so float elements travel boxed through the object path and
     * are unboxed in processElement.
     */
    @Override
    public Spliterator<Float> getSpliterator() {
      return collection.spliterator();
    }

    public abstract void processElement(float element, StateType threadState)
          throws InterruptedException;

    /**
     * Unboxes the element. A null element would throw NullPointerException here.
     */
    public final void processElement(Float element, StateType threadState)
        throws InterruptedException {
      processElement(element.floatValue(), threadState);
    }
  }

  /**
   * Base class for executing stream of floats.
   */
  public abstract static class ForEachFloatElement
      extends ForEachFloatElementWithState<java.lang.Void> {
    /**
     * Instantiates this consumer with a float collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachFloatElement(FloatCollection collection) {
      super(collection);
    }

    public abstract void processElement(float element) throws InterruptedException;

    @Override
    public final void processElement(float element, java.lang.Void threadState)
        throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Base class for executing stream of booleans.
   *
   * @param <StateType>
   *          the context type
   */
  public abstract static class ForEachBooleanElementWithState<StateType>
      implements ForEachObjectElement<Boolean, StateType> {
    private final BooleanCollection collection;

    /**
     * Instantiates this consumer with a boolean collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachBooleanElementWithState(BooleanCollection collection) {
      this.collection = collection;
    }

    /**
     * Java has no boolean spliterator, so boolean elements travel boxed like floats.
     */
    @Override
    public Spliterator<Boolean> getSpliterator() {
      return collection.spliterator();
    }

    public abstract void processElement(boolean element, StateType threadState)
        throws InterruptedException;

    /**
     * Unboxes the element. A null element would throw NullPointerException here.
     */
    public final void processElement(Boolean element, StateType threadState)
        throws InterruptedException {
      processElement(element.booleanValue(), threadState);
    }
  }

  /**
   * Base class for executing stream of booleans.
   */
  public abstract static class ForEachBooleanElement
      extends ForEachBooleanElementWithState<java.lang.Void> {
    /**
     * Instantiates this consumer with a boolean collection used to create the spliterator.
     * @see Collection#spliterator()
     *
     * @param collection the collection to process in parallel
     */
    public ForEachBooleanElement(BooleanCollection collection) {
      super(collection);
    }

    public abstract void processElement(boolean element) throws InterruptedException;

    @Override
    public final void processElement(boolean element, java.lang.Void threadState)
        throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * Same as ForEachGenericElementWithState, but the spliterator comes from a GenericCollection
   * instead of a java.util.Collection.
   */
  public abstract static class ForEachGmGenericElementWithState<T, StateType>
      implements ForEachObjectElement<T, StateType> {
    private final GenericCollection<T> collection;

    public ForEachGmGenericElementWithState(GenericCollection<T> collection) {
      this.collection = collection;
    }

    @Override
    public Spliterator<T> getSpliterator() {
      return collection.spliterator();
    }
  }

  /**
   * Base class for stream of reference types using GM specific spliterators.
   */
  public abstract static class ForEachGmGenericElement<T>
      extends ForEachGmGenericElementWithState<T, java.lang.Void> {
    public ForEachGmGenericElement(GenericCollection<T> collection) {
      super(collection);
    }

    public abstract void processElement(T element) throws InterruptedException;

    @Override
    public final void processElement(T element, java.lang.Void threadState)
        throws InterruptedException {
      processElement(element);
    }

    @Override
    public final java.lang.Void threadInit() {
      return null;
    }

    @Override
    public final void threadEnd(java.lang.Void threadState) {
    }
  }

  /**
   * The consumer type must be the one the spliterator's primitive forEachRemaining accepts, for
   * example IntConsumer with Spliterator.OfInt.
   */
  public interface ForEachPrimitiveElement<StateType, T, ConsumerType,
                            SpliteratorType extends Spliterator.OfPrimitive<T, ConsumerType, SpliteratorType>>
      extends ForEachElement<StateType> {
    SpliteratorType getSpliterator();

    ConsumerType getConsumer(StateType threadState);
  }

  /**
   * Object-element loops: the strategy walks the spliterator and calls processElement with each
   * thread's state.
   */
  public interface ForEachObjectElement<T, StateType>
      extends ForEachElement<StateType> {
    Spliterator<T> getSpliterator();

    void processElement(T element, StateType threadState) throws InterruptedException;
  }
}
