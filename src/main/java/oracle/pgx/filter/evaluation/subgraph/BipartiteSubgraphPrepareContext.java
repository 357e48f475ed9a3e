/*
 * Every property lookup, whatever its name or entity type, is answered with one boolean property
 * built from isLeft, and that property is reported as dense. As a result, any property reference
 * in the expression reads the bipartition flag. UDFs are disabled, and the context is set up for
 * edge subgraph filters in the constructor.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * The BipartiteSubgraphPrepareContext resolves every property to the isLeft array, which provides
 * the bipartition for a BipartiteSubgraphFilter.
 */
final class BipartiteSubgraphPrepareContext extends PrepareContext {
    private final BooleanProperty isLeft;
    private final boolean directed;

    BipartiteSubgraphPrepareContext(final boolean[] isLeft, final boolean directed) {
        super(UdfManager.NO_UDF_SUPPORT_MANAGER);
        // The boolean[] is converted to an on-heap array before being wrapped, so the property
        // reads that converted array rather than the raw Java array.
        this.isLeft = new BooleanProperty(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(isLeft));
        this.directed = directed;
        // Runs last in the constructor, so the context is already in edge-subgraph mode before any
        // expression is prepared with it.
        forSubgraphFilter(FilterType.EDGE);
    }

    @Override
    public PropertyType getTypeInfo(String propertyName, EntityType type) {
        return PropertyType.BOOLEAN;
    }

    @Override
    public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
        return isLeft;
    }

    @Override
    public boolean isDenseProperty(String propertyName, EntityType entityType) {
        return true;
    }

    @Override
    public VertexKeyMapping getVertexKeyMapping() {
        // There are no vertex keys here; any request for a key mapping throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGraphDirected() {
        return directed;
    }
}
