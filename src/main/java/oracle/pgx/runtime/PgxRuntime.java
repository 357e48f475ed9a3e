package oracle.pgx.runtime;

import com.google.inject.Guice;
import com.google.inject.Module;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.parallel.EnterpriseSchedulerOnetimeConfig;
import oracle.pgx.runtime.udf.GraalPolyglotContextFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Can be used to control the startup and shutdown of the runtime. */
public final class PgxRuntime {

    private static final Logger LOG = LoggerFactory.getLogger(PgxRuntime.class);

    /**
     * Non-null exactly while the runtime is started; start and shutdown change it under the class
     * lock.
     */
    private static RuntimeConfig currentRuntimeConfig = null;

    /**
     * Starts the runtime using the default {@link RuntimeConfig} instance.
     *
     * @throws IllegalStateException if the runtime is already started
     */
    public static void start() {
        start(RuntimeConfig.getInstance());
    }

    /**
     * Starts the runtime using the given {@link RuntimeConfig}.
     *
     * @param runtimeConfig a {@link RuntimeConfig} instance
     * @throws IllegalStateException if the runtime is already started and {@link #shutdown()} was
     *     not called in the meantime
     */
    public static synchronized void start(final RuntimeConfig runtimeConfig) {
        // A second start without shutdown is refused, so the static state is never set up twice.
        if (null != currentRuntimeConfig) {
            throw new IllegalStateException(
                    "Runtime is already initialized. Please call shutdown first");
        }

        // Set before the remaining setup steps, so a failure in them still leaves the runtime
        // marked as started.
        currentRuntimeConfig = runtimeConfig;

        LOG.info("Starting PGX Runtime");

        // Dumping every config value is costly, so it happens only at trace level.
        if (LOG.isTraceEnabled()) {
            runtimeConfig.getValues().forEach((field, value) -> LOG.trace("[{} = {}]", field, value));
        }

        if (runtimeConfig.areWeEnterprise()) {
            // The enterprise scheduler is set up before the injector, ahead of any use of the
            // thread pool.
            EnterpriseSchedulerOnetimeConfig.configureRts(runtimeConfig);
        }

        final PgxRuntimeModule pgxRuntimeModule = new PgxRuntimeModule(runtimeConfig);
        // The injector itself is discarded; it is created for the static injection that
        // PgxRuntimeModule requests.
        Guice.createInjector(new Module[] {pgxRuntimeModule});
    }

    /**
     * Shuts down the runtime. If the runtime is not started, only a warning is logged. A subsequent
     * call of {@link #start()} will initialize the runtime again.
     */
    public static synchronized void shutdown() {
        if (null == currentRuntimeConfig) {
            LOG.warn("[shutdown] PGX Runtime not initialized");
            return;
        }

        LOG.info("Shutting down PGX Runtime");

        // The pool is reset before the marker is cleared, so a later start gets a fresh pool.
        ThreadPool.reset();
        currentRuntimeConfig = null;

        GraalPolyglotContextFactory.reset();
    }

    public static synchronized void restart(final RuntimeConfig runtimeConfig) {
        LOG.debug("restarting runtime");
        // shutdown only logs a warning when nothing is running, so restart works whether or not
        // the runtime was started.
        shutdown();
        start(runtimeConfig);
    }

    public static boolean isStarted() {
        return currentRuntimeConfig != null;
    }
}
