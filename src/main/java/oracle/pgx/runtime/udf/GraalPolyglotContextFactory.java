/*
 * Owns one GraalVM Engine and creates polyglot contexts on it for resource collections. The engine
 * routes guest stdout to info logging and stderr to error logging, and gives scripts an empty
 * stdin. Each context is built on the shared engine with host access disabled and wrapped in a
 * GraalPolyglotContext. A static instance is set by init, read by get and torn down by reset,
 * which closes the engine. Through the ResourceFactory methods, resource collections create and
 * destroy the contexts they hold.
 */
package oracle.pgx.runtime.udf;

import java.io.ByteArrayInputStream;

import javax.inject.Inject;

import oracle.pgx.common.LoggingOutputStream;
import oracle.pgx.runtime.resourcecollection.ResourceFactory;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraalPolyglotContextFactory implements ResourceFactory<GraalPolyglotContext> {
    /**
     * Null until init runs, and again after reset; get returns null in those periods.
     */
    private static GraalPolyglotContextFactory instance = null;
    private final Engine engine;

    public GraalPolyglotContextFactory() {
        Logger log = LoggerFactory.getLogger(GraalPolyglotContext.class);
        this.engine = Engine.newBuilder()
                .out(new LoggingOutputStream(log::info, log::isInfoEnabled))
                .err(new LoggingOutputStream(log::error, log::isErrorEnabled))
                .in(new ByteArrayInputStream(new byte[0]))
                .build();
    }

    @Inject
    public static GraalPolyglotContextFactory init() {
        // Each call builds a new engine and replaces the stored instance; closing an engine is
        // left to reset or shutdown.
        instance = new GraalPolyglotContextFactory();
        return instance;
    }

    public static GraalPolyglotContextFactory get() {
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            // The engine is closed before the reference is cleared, so later get calls return
            // null.
            instance.shutdown();
            instance = null;
        }
    }

    @Override
    public GraalPolyglotContext createObject() {
        Context context = Context.newBuilder()
                .allowHostAccess(false)
                .engine(engine)
                .build();
        return new GraalPolyglotContext(context);
    }

    @Override
    public void destroyObject(GraalPolyglotContext context) {
        context.close();
    }

    public void shutdown() {
        // The true flag cancels contexts that are still executing on this engine.
        engine.close(true);
    }
}
