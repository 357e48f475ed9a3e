package oracle.pgx.runtime.delta.update;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.config.GraphPropertyConfig;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Placeholder implementation of {@link GraphConfig} that only returns property configs and id type,
 * everything else is not implemented.
 * The current delta engine does not support reading and using data files, only the given iteratables
 * can be used. This workaround ensures that the graph is parsed properly and doesn't protect against
 * too many labels, potentially resulting in unreadable graphs.
 *
 *
 */
public final class DeltaGraphConfig extends GraphConfig {

    /**
     * Each getter returns the list passed in unchanged, so later changes to that list are visible
     * through this config.
     */
    private final IdType vertexKeyType;
    private final List<GraphPropertyConfig> vertexPropertyConfigs;
    private final List<GraphPropertyConfig> edgePropertyConfigs;

    /**
     * Creates a new placeholder graph config with given config values
     *
     * @param vertexPropertyConfigs A list of vertex property configs
     * @param edgePropertyConfigs   A list of edge property configs
     * @param vertexKeyType         The vertex key type
     */
    public DeltaGraphConfig(List<GraphPropertyConfig> vertexPropertyConfigs, List<GraphPropertyConfig> edgePropertyConfigs, IdType vertexKeyType) {
        this.vertexPropertyConfigs = vertexPropertyConfigs;
        this.edgePropertyConfigs = edgePropertyConfigs;
        this.vertexKeyType = vertexKeyType;
    }

    @Override
    public List<GraphPropertyConfig> getVertexProps() {
        return vertexPropertyConfigs;
    }

    @Override
    public List<GraphPropertyConfig> getEdgeProps() {
        return edgePropertyConfigs;
    }

    @Override
    public GraphErrorHandlingConfig getErrorHandling() {
        // Built fresh from an empty map on every call, so all error-handling settings take their
        // defaults.
        return GraphErrorHandlingConfig.parse(Collections.emptyMap(), true, null);
    }

    @Override
    public IdType getVertexIdType() {
        return vertexKeyType;
    }

    /* No matter what we return here, these methods are not used as the delta engine does not support file based graph building. */

    public String getDateFormat() {
        // The format getters return field defaults only, so any value a caller reads here never
        // reflects a real input file.
        return String.valueOf(FileGraphConfig.Field.DATE_FORMAT.getDefaultVal());
    }

    public List<String> getLocalDateFormat() {
        return (List<String>) FileGraphConfig.Field.LOCAL_DATE_FORMAT.getDefaultVal();
    }

    public List<String> getTimeFormat() {
        return (List<String>) FileGraphConfig.Field.TIME_FORMAT.getDefaultVal();
    }

    public List<String> getTimestampFormat() {
        return (List<String>) FileGraphConfig.Field.TIMESTAMP_FORMAT.getDefaultVal();
    }

    public List<String> getTimeWithTimezoneFormat() {
        return (List<String>) FileGraphConfig.Field.TIME_WITH_TIMEZONE_FORMAT.getDefaultVal();
    }

    public List<String> getTimestampWithTimezoneFormat() {
        return (List<String>) FileGraphConfig.Field.TIMESTAMP_WITH_TIMEZONE_FORMAT.getDefaultVal();
    }

    public Boolean hasEdgeLabel() {
        // Any graph-building path that asks for labels, loading or format settings will throw from
        // here.
        throw new NotImplementedException("not implemented");
    }

    public Boolean hasVertexLabels() {
        throw new NotImplementedException("not implemented");
    }

    public GraphLoadingConfig getLoading() {
        throw new NotImplementedException("not implemented");
    }

    public Format getFormat() {
        throw new NotImplementedException("not implemented");
    }

    public Map getAttributes() {
        throw new NotImplementedException("not implemented");
    }

    public String getName() {
        throw new NotImplementedException("not implemented");
    }

    public Character getVectorComponentDelimiter() {
        throw new NotImplementedException("not implemented");
    }

}
