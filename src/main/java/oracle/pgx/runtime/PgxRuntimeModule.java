/*
 * Guice module that binds the given runtime config and the charset it names as instances. It then
 * asks Guice to fill the static members of a fixed set of runtime classes, so those classes get
 * shared settings from static fields once an injector is built from this module.
 */
package oracle.pgx.runtime;

import com.google.inject.AbstractModule;

import java.nio.charset.Charset;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.graphconstruction.PropertyBuilder;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.udf.GraalPolyglotContextFactory;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

public class PgxRuntimeModule extends AbstractModule {

    private final RuntimeConfig runtimeConfig;

    public PgxRuntimeModule(RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    protected void configure() {
        bind(RuntimeConfig.class).toInstance(runtimeConfig);

        // Charset.forName throws on an unsupported or malformed name, which makes injector
        // creation fail.
        Charset charset = Charset.forName(runtimeConfig.getCharacterSet());
        bind(Charset.class).toInstance(charset);

        // Static injection runs when the injector is created, not when this method registers the
        // class.
        requestStaticInjection(PgxCharset.class);
        requestStaticInjection(PgxConfig.class);
        requestStaticInjection(PropertyBuilder.class);
        requestStaticInjection(JavaPropertyFactory.class);
        requestStaticInjection(StringPool.class);
        requestStaticInjection(StopWatch.class);
        requestStaticInjection(UnsafeDataStructureFactory.class);
        requestStaticInjection(UnsafeUtils.class);
        requestStaticInjection(ThreadPool.class);
        requestStaticInjection(GraalPolyglotContextFactory.class);
    }
}
