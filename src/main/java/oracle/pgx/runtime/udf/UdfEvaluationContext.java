/*
 * Carries the per-evaluation collection of Graal polyglot contexts that Graal executors draw from.
 * create builds a thread-local collection that creates contexts on demand from the factory
 * singleton, so GraalPolyglotContextFactory.init must have run first. Closing the context closes
 * the collection.
 */
package oracle.pgx.runtime.udf;

import oracle.pgx.runtime.resourcecollection.LocalResourceCollection;
import oracle.pgx.runtime.resourcecollection.ResourceCollectionFactory;

public class UdfEvaluationContext implements AutoCloseable {
    private final LocalResourceCollection<GraalPolyglotContext> graalPolyglotContexts;

    public UdfEvaluationContext(LocalResourceCollection<GraalPolyglotContext> graalPolyglotContexts) {
        this.graalPolyglotContexts = graalPolyglotContexts;
    }

    public static UdfEvaluationContext create() {
        return new UdfEvaluationContext(
                ResourceCollectionFactory.createThreadLocalCreating(GraalPolyglotContextFactory.get()));
    }

    public LocalResourceCollection<GraalPolyglotContext> getGraalPolyglotContexts() {
        return graalPolyglotContexts;
    }

    @Override
    public void close() {
        graalPolyglotContexts.close();
    }
}
