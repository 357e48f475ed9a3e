/*
 * Task context whose defaults all delegate to process-wide singletons: the data-structure factory,
 * the thread pool's parallelism, and the global PGX config with its runtime config.
 * DEFAULT_TASK_CONTEXT overrides none of them.
 */
package oracle.pgx.runtime;

import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

public interface TaskContext extends BaseTaskContext {

    TaskContext DEFAULT_TASK_CONTEXT = new TaskContext() {};

    default DataStructureFactory getDataStructureFactory() {
        return DataStructureFactoryUtils.getDataStructureFactory();
    }

    default int getParallelism() {
        return ThreadPool.get().getParallelism();
    }

    default PgxConfig getPgxConfig() {
        return PgxConfig.getInstance();
    }

    default RuntimeConfig getRuntimeConfig() {
        return getPgxConfig().getRuntimeConfig();
    }
}
