package oracle.pgx.filter.parser;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.IntermediatePrepareContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A prepare context that can be used to parse filter expressions without knowing the graph they
 * will be applied to, thus the pre-loading of resources such as properties is not possible.
 * Filters are still parsed and type-checked, all others are only supposed to be used in a
 * evaluation context.
 */
public class TypeCheckingPrepareContext extends IntermediatePrepareContext {
    private final IdType idType;

    /**
     * Only the graph configuration is needed, so filters can be type-checked before any graph is
     * loaded.
     */
    public TypeCheckingPrepareContext(GraphConfig graphConfig, FilterType filterType) {
        super(new IntermediateLoadingResult(graphConfig));
        // The filter type is applied before the id type is read; the loading result passed to
        // super already holds the configuration.
        forSubgraphFilter(filterType);
        idType = graphConfig.getVertexIdType();
    }

    @Override
    public VertexKeyMapping getVertexKeyMapping(int namespace) {
        assert namespace == 0;
        // A fresh mapping is returned per call; it only knows the vertex id type, which is all
        // type checking needs.
        return new TypeCheckingVertexKeyMapping(idType);
    }


    /**
     * Mapping that answers type questions only. Operations that need real keys or sizes throw
     * NotImplementedException.
     */
    private static final class TypeCheckingVertexKeyMapping implements VertexKeyMapping {

        private final IdType idType;

        private TypeCheckingVertexKeyMapping(IdType idType) {
            this.idType = idType;
        }

        @Override
        public long getSizeInBytes() {
            throw new NotImplementedException("not implemented");
        }

        @Override
        public VertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int arrayLength) {
            throw new NotImplementedException("not implemented");
        }

        @Override
        public IdType getType() {
            return idType;
        }

        @Override
        public int getKeyCountInt() {
            throw new NotImplementedException("not implemented");
        }

        @Override
        public Object idToKey(int vertexId) {
            throw new NotImplementedException("not implemented");
        }

        @Override
        public void addMapping(Object key, int vertexId) {
            throw new NotImplementedException("not implemented");
        }

        /**
         * Every key maps to id 0 so key lookups during type checking succeed without a loaded
         * graph.
         */
        @Override
        public int keyToIntId(Object key) {
            return 0;
        }

        @Override
        public VertexKeyMapping clone() {
            throw new NotImplementedException("not implemented");
        }
    }
}
