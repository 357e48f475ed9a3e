/*
 * Loads user-defined function configurations, turns each into a Udf and indexes them by namespace
 * for lookup. The public constructor reads every file in the configured UDF directory; each file
 * may declare several functions, and these are flattened into one list. Each function gets a
 * source chosen by its language: Java, or JavaScript code read from a file or given inline. The
 * functions are then grouped into one repository per namespace, keyed by lowercased function name.
 * Lookups match both namespace and function name ignoring case, and a name repeated within a
 * namespace, even in another case, fails construction.
 */
package oracle.pgx.runtime.udf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractUdfConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.UdfConfig;
import oracle.pgx.config.UdfFunctionConfig;
import oracle.pgx.config.UdfLanguage;
import oracle.pgx.udf.UdfInventory;
import oracle.pgx.udf.UdfSchema;
import oracle.pgx.vfs.VirtualFile;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUdfManager implements UdfManager {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUdfManager.class);
    private static final VirtualFileManager FILE_MANAGER = VirtualFileManager.getInstance();

    /**
     * Built once in the constructor; nothing in this class adds to or removes from it afterwards.
     */
    private final Inventory availableUdfs;

    @Inject
    public DefaultUdfManager(PgxConfig config) {
        // Any config, I/O or duplicate-name failure surfaces as an IllegalArgumentException, so
        // the manager is never built half-filled.
        this(loadUdfConfigs(config));
    }

    /**
     * Takes the function configs directly and skips directory loading; a null collection yields an
     * empty inventory.
     */
    DefaultUdfManager(Collection<UdfFunctionConfig> udfConfigs) {
        availableUdfs = new Inventory(buildUdfMapping(udfConfigs));
    }

    private static Collection<UdfFunctionConfig> loadUdfConfigs(PgxConfig pgxConfig) {
        // A missing config or an unset directory is not an error and simply means no UDFs.
        if (pgxConfig == null || pgxConfig.getUdfConfigDirectory() == null) {
            return Collections.emptySet();
        }
        try {
            VirtualFile directory = FILE_MANAGER.resolve(pgxConfig.getUdfConfigDirectory());
            // A directory that is set but does not exist is an error, unlike an unset one.
            if (!directory.exists()) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("UDF_CONFIG_DIRECTORY_NOT_FOUND"));
            }
            // Each listed file parses to one config that may declare several functions, so the
            // stream is flattened; the list keeps listing order, which decides which spelling is
            // reported as the first on duplicates.
            return directory
                    .listFiles()
                    .map(file -> loadUdfConfig(file, pgxConfig.isStrictMode()))
                    .flatMap(AbstractUdfConfig::getUdfsAsStream)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // Wrapped so that the unchecked failure propagates out of the constructor.
            throw new IllegalArgumentException(e);
        }
    }

    private static UdfConfig loadUdfConfig(VirtualFile file, boolean strictMode) {
        try (InputStream inputStream = file.getInputStream()) {
            return UdfConfig.parse(inputStream, strictMode, null);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Example: functions foo in namespace "a" and bar in the default (null) namespace give {"a" ->
     * {foo}, null -> {bar}}; HashMap accepts the null key.
     */
    private Map<String, UdfRepository> buildUdfMapping(Collection<UdfFunctionConfig> udfConfigs) {
        if (udfConfigs == null) {
            return Collections.emptyMap();
        }
        Map<String, UdfRepository> repositories = new HashMap<>();
        for (UdfFunctionConfig udfConfig : udfConfigs) {
            Udf udf = configToUdf(udfConfig);
            String namespace = udf.getNamespace();
            // A repository is created the first time its namespace appears and keeps the namespace
            // only for error messages.
            UdfRepository repository = repositories.computeIfAbsent(namespace, UdfRepository::new);
            // Throws on a name clash, which aborts building the whole mapping.
            repository.addUdf(udf);
        }
        return repositories;
    }

    private Udf configToUdf(UdfFunctionConfig functionConfig) {
        UdfSource source = createScriptSource(functionConfig);
        List<UdfSchema.Argument> arguments = createArguments(functionConfig);
        String namespace = functionConfig.getNamespace();
        String functionName = functionConfig.getFunctionName();
        String sourceFunctionName = functionConfig.getSourceFunctionName();
        PropertyType type = functionConfig.getReturnType();
        // The argument string is only built when debug logging is on, so normal startup pays no
        // formatting cost.
        if (LOG.isDebugEnabled()) {
            UdfLanguage language = source.getLanguage();
            String formattedArgs = arguments.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(",", "(", ")"));
            LOG.debug("creating Udf [language={}] [namespace={}] {}/{}{}:{}", language, namespace, functionName,
                    sourceFunctionName, formattedArgs, type);
        }
        return new Udf(
                namespace,
                functionName,
                sourceFunctionName,
                type,
                arguments,
                source
        );
    }

    @Override
    public UdfInventory getAvailableUdfs() {
        return availableUdfs;
    }

    @Override
    public UdfExecutor createExecutor(Udf udf) {
        UdfSource executable = udf.getSource();
        return executable.createExecutor(udf);
    }

    @Override
    public Optional<Udf> lookupUdfIgnoreCase(String namespace, String functionName) {
        // Empty when the namespace is unknown, and also when the namespace exists but the function
        // does not, because Optional.map turns the null lookup result into empty; functionName
        // must be non-null.
        return availableUdfs
                .getUdfsInNamespace(namespace)
                .map(repo -> repo.lookupIgnoreCase(functionName));
    }

    private List<UdfSchema.Argument> createArguments(UdfFunctionConfig functionConfig) {
        // Argument order follows the config, which fixes the positional order executors receive.
        return functionConfig.getArguments().stream().map(UdfSchema.Argument::new).collect(Collectors.toList());
    }

    private UdfSource createScriptSource(UdfFunctionConfig functionConfig) {
        UdfLanguage language = functionConfig.getLanguage();
        switch (language) {
            case JAVA:
                return new UdfJavaSource(functionConfig);
            case JAVASCRIPT: {
                String sourceUri = functionConfig.getSourceLocation();
                String sourceInline = functionConfig.getSourceCode();
                // A source location wins over inline code when both are set; when neither is set
                // the code passed on is null.
                String code = sourceUri != null ? loadCode(sourceUri) : sourceInline;
                return new UdfJavascriptSource(code);
            }
            default:
                // Rejected while building, so an unsupported language fails manager construction
                // rather than a later call.
                throw new UnsupportedOperationException(language + " is not supported for user defined functions");
        }
    }

    private String loadCode(String uri) {
        try {
            // The not-found case is caught first, since FileNotFoundException is an IOException,
            // and maps to its own message; any other read error maps to FILE_NOT_READABLE.
            VirtualFile file = FILE_MANAGER.find(uri);
            try (InputStream inputStream = file.getInputStream()) {
                // Script text is decoded with the server's configured charset.
                return IOUtils.toString(inputStream, PgxCharset.getCharset());
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_NOT_FOUND", uri));
        } catch (IOException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_NOT_READABLE", uri));
        }
    }

    /**
     * Holds the functions of one namespace, keyed by lowercased function name so that lookups can
     * ignore case.
     */
    private static final class UdfRepository {
        private final Map<String, Udf> udfs;
        private final String namespace;

        UdfRepository(String namespace) {
            this.udfs = new HashMap<>();
            this.namespace = namespace;
        }

        void addUdf(Udf udf) {
            String udfId = udf.getFunctionName().toLowerCase();
            // Example: adding Foo and then FOO throws, and the message names both spellings and
            // the namespace.
            if (udfs.containsKey(udfId)) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage(
                                "USER_DEFINED_FUNCTION_FUNCTION_NAME_DUPLICATE",
                                udf.getFunctionName(),
                                udfs.get(udfId).getFunctionName(),
                                namespace
                        )
                );
            }
            udfs.put(udfId, udf);
        }

        private Udf lookupIgnoreCase(String functionName) {
            // Uses the same lowercasing as addUdf; returns null when absent.
            String udfId = functionName.toLowerCase();
            return udfs.get(udfId);
        }
    }

    private static final class Inventory implements UdfInventory {
        private final Map<String, UdfRepository> content;

        Inventory(Map<String, UdfRepository> content) {
            this.content = content;
        }

        /**
         * The namespace is compared ignoring case, as {@link UdfManager#lookupUdfIgnoreCase} promises.
         */
        Optional<UdfRepository> getUdfsInNamespace(String namespace) {
            // A linear scan with case-insensitive comparison; a null key matches only a null
            // namespace, and equalsIgnoreCase(null) is false, so a null namespace never matches a
            // named key; if two keys differ only in case, whichever the map iterates first wins.
            return content.entrySet().stream()
                    .filter(entry -> entry.getKey() == null ? namespace == null : entry.getKey().equalsIgnoreCase(namespace))
                    .findFirst()
                    .map(Map.Entry::getValue);
        }

        @Override
        public Collection<String> getNamespaces() {
            // A read-only view that includes null when default-namespace functions exist.
            return Collections.unmodifiableSet(content.keySet());
        }

        @Override
        public Collection<UdfSchema> getSchemas(String namespace) {
            // Unlike getUdfsInNamespace, this matches the namespace exactly, case included; an
            // unknown namespace throws NoSuchElementException carrying the name, and schemas come
            // in map order.
            if (content.containsKey(namespace)) {
                return content.get(namespace).udfs.values().stream().map(Udf::getSchema).collect(Collectors.toList());
            } else {
                throw new NoSuchElementException(namespace);
            }
        }
    }
}
