package oracle.pgx.runtime.graphconstruction;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Base class for progress callbacks. The frequencies are fixed at construction and read directly
 * by GraphBuilder's static notify methods.
 */
public abstract class GraphBuilderListener {

    public static final long MULTIPLIER = 10_000L;

    public final long vertexCallbackFrequency;
    public final long edgeCallbackFrequency;
    public final long rowCallbackFrequency;

    /**
     * Construct a listener for loading steps.
     *
     * @param vertexCallbackFrequency
     *         call the onKVerticesLoaded callback every K vertex additions (must be a
     *         multiple of 10000)
     * @param edgeCallbackFrequency
     *         call the onKEdgesLoaded callback every K edges additions (must be a multiple of
     *         10000)
     * @param rowCallbackFrequency
     *         call the onKRowsLoaded callback every K rows reading (must be a multiple of
     *         10000)
     */
    public GraphBuilderListener(
        long vertexCallbackFrequency,
        long edgeCallbackFrequency,
        long rowCallbackFrequency
    ) {
        // Zero is rejected first because GraphBuilder takes counts modulo these frequencies, and
        // modulo zero would throw ArithmeticException.
        if (vertexCallbackFrequency == 0 || edgeCallbackFrequency == 0 || rowCallbackFrequency  == 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FREQUENCY_ZERO"));
        }
        // Each frequency must be a nonzero multiple of 10000. For example 20000 passes and 15000
        // is rejected. Negative multiples such as -10000 are not rejected.
        if (vertexCallbackFrequency % MULTIPLIER != 0 || edgeCallbackFrequency % MULTIPLIER != 0
            || rowCallbackFrequency % MULTIPLIER != 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FREQUENCY_INVALID", MULTIPLIER));
        }
        this.vertexCallbackFrequency = vertexCallbackFrequency;
        this.edgeCallbackFrequency = edgeCallbackFrequency;
        this.rowCallbackFrequency = rowCallbackFrequency;
    }

    public abstract void onKVerticesLoaded(long vertexCount);

    public abstract void onKEdgesLoaded(long edgeCount);

    public abstract void onKRowsLoaded(long rowCount);

    public abstract void onPhaseEntered(String phaseName);
}
