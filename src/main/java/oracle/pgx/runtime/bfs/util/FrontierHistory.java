/*
 * Keeps one BFS level per (node, batch) pair in a flat array indexed as node times batchSize plus
 * batch, stored as a short array unless the configured strategy is INT. Each level is shifted down
 * by OFFSET on write and back up on read, so short storage holds levels from -1 to 65534. Unset
 * slots hold NOT_SET and read back as -1. Call initialize() before the first read,
 * prepareNextLevel(level) before writing each new level, and close() when done.
 */
package oracle.pgx.runtime.bfs.util;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.FrontierTypeStrategy;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FrontierHistory implements MemoryResource {

    private static final Logger LOG = LoggerFactory.getLogger(FrontierHistory.class);

    private static final int NOT_SET = Short.MIN_VALUE;
    private static final int OFFSET = Short.MAX_VALUE;

    private final DataStructureFactory dataStructureFactory;
    private final long batchSize;
    private final FrontierTypeStrategy strategy;
    private IntArray data;

    /**
     * The array has size * batchSize entries and is allocated with NO_INIT, so initialize() is
     * what puts the unset marker in every slot.
     */
    public FrontierHistory(final RuntimeConfig runtimeConfig, final DataStructureFactory dataStructureFactory, final long size, final long batchSize) {
        this.dataStructureFactory = dataStructureFactory;
        this.batchSize = batchSize;
        this.strategy = runtimeConfig.getMsBfsFrontierTypeStrategy();
        if (strategy == FrontierTypeStrategy.INT) {
            this.data = dataStructureFactory.allocateIntArray(size * batchSize, Initialize.NO_INIT);
        } else {
            this.data = new ShortArrayWrapper(size * batchSize, Initialize.NO_INIT, dataStructureFactory);
        }
    }

    /**
     * Level 0 is stored as 0 - 32767 = -32767, and level 32767 is stored as 0.
     */
    public void setLevel(final int nodeIndex, final int batchIndex, final int level) {
        // offset to fit
        this.data.set(((long) nodeIndex) * batchSize + batchIndex, level - OFFSET);
    }

    /**
     * A slot filled by initialize() holds -32768, so it reads as 32767 + (-32768) = -1.
     */
    public int getLevel(final int nodeIndex, final int batchIndex) {
        // offset back
        return OFFSET + this.data.get(((long) nodeIndex) * batchSize + batchIndex);
    }

    public void initialize() {
        ArrayUtils.fill(this.data, NOT_SET);
    }

    /**
     * The short-to-int switch happens here, between levels, so no level is written into storage
     * that can no longer hold it.
     */
    public void prepareNextLevel(int level) {
        if (exceedsRange(level)) {
            fallBackToInt();
        }
    }

    @Override
    public void close() {
        this.data.close();
    }

    private boolean exceedsRange(int currentLevel) {
        // The getClass check turns false after a fallback, because data is then a plain int array,
        // so the switch happens at most once.
        return (currentLevel == OFFSET) && (strategy != FrontierTypeStrategy.INT) && (this.data.getClass() == ShortArrayWrapper.class);
    }

    private void fallBackToInt() {
        // The SHORT strategy forbids widening, so it fails with a message that proposes int
        // instead.
        if (strategy == FrontierTypeStrategy.SHORT) {
            throw new IllegalStateException(getErrorMessage());
        }
        try {
            LOG.warn("Falling back to int for frontier history");
            final IntArray newData = dataStructureFactory.allocateIntArray(data.length(), Initialize.NO_INIT);
            // The stored values keep their offset in the int copy, so setLevel and getLevel still
            // match.
            ArrayUtils.arrayCopySequential(data, newData);
            data.close();
            data = newData;
        } catch (final OutOfMemoryError e) {
            LOG.error("Fallback failed due to insufficient available memory");
            throw new IllegalStateException(e);
        }
    }

    private String getErrorMessage() {
        String current = this.strategy.name().toLowerCase();
        String proposed = FrontierTypeStrategy.INT.name().toLowerCase();
        return ErrorMessages.getMessage("MS_BFS_LEVEL_EXCEEDS_RANGE", current, proposed);
    }
}
