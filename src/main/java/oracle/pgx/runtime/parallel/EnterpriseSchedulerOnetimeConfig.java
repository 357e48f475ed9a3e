/*
 * Records the enterprise scheduler flags from the first runtime config passed to configureRts in a
 * static atomic reference, then pushes them and the parallelism into the RTS Configuration. Later
 * calls only compare their flag values with the recorded ones and return or throw. The
 * compare-and-set on ES_CONFIG decides which caller does the setup, so concurrent callers cannot
 * both configure. getEsConfig hands out the recorded flags, which RtsStrategy reads when building
 * tag contexts.
 */
package oracle.pgx.runtime.parallel;

import com.oracle.rts.Configuration;
import com.oracle.rts.ProfilingKind;
import com.oracle.rts.RTS;
import com.oracle.rts.ThreadPoolKind;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.EnterpriseSchedulerFlagsConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.RtsLoggingAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ES is a global instance. Its config is captured by this singleton instance, which must be
 * setup exactly once.
 */
public final class EnterpriseSchedulerOnetimeConfig {

  private static final Logger LOG = LoggerFactory.getLogger(EnterpriseSchedulerOnetimeConfig.class);

  /**
   * Holds the flags of the first accepted configuration. It is null until configureRts wins the
   * compare-and-set, and nothing shown here resets it.
   */
  private static final AtomicReference<EnterpriseSchedulerFlagsConfig> ES_CONFIG = new AtomicReference<>(null);

  /**
   * @return {@code true} iff the Configuration has been set.
   */
  public static boolean isConfigured() {
    return ES_CONFIG.get() != null;
  }

  /**
   * Configures the RTS using the given runtime config if the RTS is currently not configured.
   * Otherwise checks that the runtime config contains the same configuration values as the previous
   * setup and throws if it does not.
   */
  public static void configureRts(RuntimeConfig runtimeConfig) {
    EnterpriseSchedulerFlagsConfig rtsConfig = runtimeConfig.getEnterpriseSchedulerFlags();
    int parallelism = runtimeConfig.getParallelism();

    // compareAndSet succeeds only for the caller that finds ES_CONFIG still null, so only that
    // caller reaches the RTS setup below. Every other caller, concurrent or later, takes the
    // comparison branch.
    boolean wasAlreadyConfigured = !ES_CONFIG.compareAndSet(null, rtsConfig);
    if (wasAlreadyConfigured) {
      LOG.debug("ES was already configured. checking that ES config didn't change");
      EnterpriseSchedulerFlagsConfig oldRtsConfig = ES_CONFIG.get();
      assert oldRtsConfig != null;
      // Compares the getValues() results rather than the config objects, so a different instance
      // with equal values is accepted and returns without touching the RTS. Parallelism is not
      // part of this comparison.
      if (!Objects.equals(rtsConfig.getValues(), oldRtsConfig.getValues())) {
        throw new UnsupportedOperationException(
            "Cannot change ES config after initial configuration");
      }
      return;
    }

    // Fails with the RTS link error attached as cause when the native RTS cannot be used.
    if (!RTS.isSupported()) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("RTS_NOT_AVAILABLE"),
          RTS.getUnsatisfiedLinkError());
    }

    // Refuses to apply settings once the RTS Configuration reports itself final, turning late
    // configuration into an error.
    if (Configuration.isFinal()) {
      throw new IllegalStateException("Enterprise scheduler must be configured before first use");
    }
    LOG.info("performing one-time configuration of enterprise scheduler");
    // Environment settings are read before the explicit setters below, so the values set
    // afterwards are applied last.
    Configuration.readEnvironment(false);
    // Unless stderr logging is requested, RTS log output is routed to an RtsLoggingAdapter
    // receiver.
    if (!rtsConfig.isLogToStderr()) {
      RtsLoggingAdapter rtsLoggingAdapter = new RtsLoggingAdapter();
      Configuration.setLoggingReceiver(rtsLoggingAdapter);
    }
    // Chooses the thread pool kind. The PThread pool size is set to the runtime parallelism
    // whichever kind is chosen.
    if (rtsConfig.useOpenmpThreadPool()) {
      Configuration.setThreadPool(ThreadPoolKind.OPENMP);
    } else {
      Configuration.setThreadPool(ThreadPoolKind.PTHREAD);
    }
    Configuration.setPThreadPoolSize(parallelism);

    // Each flag is forwarded only when its getter returns non-null, so unset flags leave the
    // current Configuration value in place.
    updateRtsConfig(rtsConfig::isShowLogging, Configuration::showLogging);
    updateRtsConfig(rtsConfig::isShowWarnings, Configuration::showWarnings);
    updateRtsConfig(rtsConfig::isShowEnvironment, Configuration::showEnvironment);
    // Profiling is a boolean in the flags but a kind in the RTS: true maps to TXT output, false to
    // NONE.
    updateRtsConfig(rtsConfig::isShowProfiling,
        value -> Configuration.showProfiling(value ? ProfilingKind.TXT : ProfilingKind.NONE));
    updateRtsConfig(rtsConfig::isShowAllocations, Configuration::showAllocations);
    updateRtsConfig(rtsConfig::isShowSchedulerState, Configuration::showSchedulerState);
    updateRtsConfig(rtsConfig::isShowDebug, Configuration::showDebug);
    updateRtsConfig(rtsConfig::getOverrideCoresPerSocket, Configuration::overrideCoresPerSocket);
    updateRtsConfig(rtsConfig::isOverrideMemoryPlacement, Configuration::overrideMemoryPlacement);
    updateRtsConfig(rtsConfig::getMarkLoopForProfiling, Configuration::markLoopForProfiling);
    updateRtsConfig(rtsConfig::getSelectPerformanceCounters,
        Configuration::selectPerformanceCounters);
    updateRtsConfig(rtsConfig::getSelectRegionPerformanceCounters,
        Configuration::selectRegionPerformanceCounters);
    updateRtsConfig(rtsConfig::getSelectPerformanceCountersLibrary,
        Configuration::selectPerformanceCountersLibrary);
    updateRtsConfig(rtsConfig::getSelectPerformanceCountersPcmShowCodes,
        Configuration::selectPerformanceCountersPCMShowCodes);
    updateRtsConfig(rtsConfig::getSelectPerformanceCountersJobRegions,
        Configuration::selectPerformanceCountersJobRegions);
    updateRtsConfig(rtsConfig::getSelectPerformanceCountersShowStats,
        Configuration::selectPerformanceCountersShowStats);
    updateRtsConfig(rtsConfig::isShowDeterministicOutput, Configuration::showDeterministicOutput);
    updateRtsConfig(rtsConfig::isFixThreadsUsedFromMain, Configuration::fixThreadsUsedFromMain);
    updateRtsConfig(rtsConfig::isEnableDebugSignal, Configuration::enableDebugSignal);
    updateRtsConfig(rtsConfig::isSpinOnExit, Configuration::spinOnExit);
  }

  /**
   * Reads one value and passes it to the setter only when it is non-null. For example, a null
   * getOverrideCoresPerSocket() causes no overrideCoresPerSocket call at all.
   */
  private static <T> void updateRtsConfig(Supplier<T> configSupplier, Consumer<T> configSetter) {
    T value = configSupplier.get();
    if (value != null) {
      configSetter.accept(value);
    }
  }

  /**
   * Returns the recorded flags, or null before configureRts has stored them.
   */
  public static EnterpriseSchedulerFlagsConfig getEsConfig() {
    return ES_CONFIG.get();
  }
}
