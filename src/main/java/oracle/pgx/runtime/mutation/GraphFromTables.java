/*
 * Builds a property graph from row tables. Each vertex declaration turns a row table into a vertex
 * table: its key column fills a vertex key mapping, and the other columns are cloned as vertex
 * properties. Each edge declaration is then checked against the vertex tables already built, and
 * turned into a CSR structure in three phases: count per source, prefix sum, and scatter of
 * destination ids. The per-edge CSR positions from the scatter are then used to reorder the
 * remaining edge columns. Vertex tables must exist before any edge table, because edge
 * declarations look up their source and destination tables by name.
 */
package oracle.pgx.runtime.mutation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingBuilder;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMappingBuilder;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Holds the declarations for one build, so the private helpers can share the factory and the
 * declaration maps without passing them around.
 */
public class GraphFromTables {
    protected final DataStructureFactory dataStructureFactory;
    /**
     * Keyed by vertex table name, and those names are what EdgeTableFromTable refers to as its
     * source and destination tables.
     */
    protected final Map<String, VertexTableFromTable> vertexTableFromTables;
    protected final Map<String, EdgeTableFromTable> edgeTableFromTables;

    /**
     * Pairs an input table with the name of the column that holds its vertex keys. That column
     * must be a scalar INTEGER, LONG or STRING column, and it is left out of the resulting vertex
     * properties.
     */
    public static class VertexTableFromTable {
        private final GmEntityTableWithProperties<?> inputTable;
        private final String keyColumnName;

        public VertexTableFromTable(GmEntityTableWithProperties<?> inputTable, String keyColumnName) {
            this.inputTable = inputTable;
            this.keyColumnName = keyColumnName;
        }
    }

    /**
     * The source and destination table names must be keys of the vertex declaration map. Each
     * named key column must hold values of the same type as that vertex table's keys, and every
     * value must be present in that table.
     */
    public static class EdgeTableFromTable {
        private final GmEntityTableWithProperties<?> inputTable;
        private final String sourceTableName;
        private final String sourceKeyColumnName;
        private final String destinationTableName;
        private final String destinationKeyColumnName;

        public EdgeTableFromTable(GmEntityTableWithProperties<?> inputTable, String sourceTableName, String sourceKeyColumnName, String destinationTableName, String destinationKeyColumnName) {
            this.inputTable = inputTable;
            this.sourceTableName = sourceTableName;
            this.sourceKeyColumnName = sourceKeyColumnName;
            this.destinationTableName = destinationTableName;
            this.destinationKeyColumnName = destinationKeyColumnName;
        }
    }

    /**
     * Convenience entry point that builds a one-shot instance and runs the whole build.
     */
    public static GmGraphWithProperties createGraphFromTables(
            DataStructureFactory dataStructureFactory,
            Map<String, VertexTableFromTable> vertexTableFromTables,
            Map<String, EdgeTableFromTable> edgeTableFromTables) {
        return new GraphFromTables(dataStructureFactory, vertexTableFromTables, edgeTableFromTables).create();
    }

    public GraphFromTables(DataStructureFactory dataStructureFactory, Map<String, VertexTableFromTable> vertexTableFromTables, Map<String, EdgeTableFromTable> edgeTableFromTables) {
        this.dataStructureFactory = dataStructureFactory;
        this.vertexTableFromTables = vertexTableFromTables;
        this.edgeTableFromTables = edgeTableFromTables;
    }

    /**
     * Builds every vertex table first, then every edge table, and then wraps the plain tables in a
     * GmGraph and the property-bearing ones in a GmGraphWithProperties.
     */
    private GmGraphWithProperties create() {
        Map<String, GmVertexTableWithProperties> vertexTablesWithProperties = new HashMap<>();
        Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties = new HashMap<>();

        this.vertexTableFromTables.forEach((tableName, tableDecl) -> {
            GmVertexTableWithProperties properties
                    = vertexTablesWithProperties.put(tableName, createVertexTableWithProperties(dataStructureFactory,
                        tableDecl.inputTable, tableDecl.keyColumnName));
        });

        this.edgeTableFromTables.forEach((tableName, tableDecl) -> {
            String sourceTableName = tableDecl.sourceTableName;
            String destinationTableName = tableDecl.destinationTableName;
            // A source or destination name missing from the vertex declarations yields null here,
            // which fails with a NullPointerException as soon as createEdgeTableWithProperties
            // asks it for its vertex table.
            GmVertexTableWithProperties sourceVertexTableWithProperties = vertexTablesWithProperties.get(sourceTableName);
            GmVertexTableWithProperties destinationVertexTableWithProperties = vertexTablesWithProperties.get(destinationTableName);

            GmEdgeTableWithProperties createEdgeTable = createEdgeTableWithProperties(
                    tableDecl.inputTable, sourceVertexTableWithProperties, tableDecl.sourceKeyColumnName,
                    destinationVertexTableWithProperties,
                    tableDecl.destinationKeyColumnName);

            edgeTablesWithProperties.put(tableName, createEdgeTable);
        });

        // The lists follow HashMap iteration order, not the order of the declaration maps.
        List<GmVertexTable> vertexTables = vertexTablesWithProperties.values().stream()
                .map(GmVertexTableWithProperties::getVertexTable)
                .collect(Collectors.toList());
        List<GmEdgeTable> edgeTables = edgeTablesWithProperties.values().stream()
                .map(GmEdgeTableWithProperties::getEdgeTable)
                .collect(Collectors.toList());
        GmGraph graph = new GmGraph(this.dataStructureFactory, vertexTables, edgeTables);

        return new GmGraphWithProperties(this.dataStructureFactory, graph, vertexTablesWithProperties,
                edgeTablesWithProperties);
    }

    private GmVertexTableWithProperties createVertexTableWithProperties(
            DataStructureFactory dataStructureFactory, GmEntityTableWithProperties<?> inputTable, String vertexIdPropertyName) {
        // Only row tables are accepted; any other entity table kind is rejected before anything is
        // allocated.
        if (!(inputTable instanceof GmRowTableWithProperties)) throw new IllegalStateException("not supported");
        GmRowTableWithProperties inputRowTableWithProperties = (GmRowTableWithProperties) inputTable;
        GmRowTable inputRowTable = inputRowTableWithProperties.getRowTable();
        PropertyMap inputProperties = inputRowTableWithProperties.getPropertiesWithNames();

        long numRows = inputRowTable.numRows();
        // Vertex ids are ints, so larger tables are rejected here, and that is why the toIntExact
        // below cannot throw.
        if (numRows > Integer.MAX_VALUE) throw new IllegalStateException("a vertex table cannot have more than 2B vertices");
        int numVertices = Math.toIntExact(numRows);
        GmVertexTable outputVertexTable = new GmVertexTable(dataStructureFactory);
        outputVertexTable.overrideNumVertices(numVertices);

        // The key column must exist and be scalar; vector columns cannot serve as keys.
        GmProperty<?> vertexIdProperty = inputProperties.get(vertexIdPropertyName);
        if (vertexIdProperty == null) throw new IllegalStateException("no id property in the table");
        if (vertexIdProperty.getDimension() > 0) throw new IllegalStateException("no vector properties allowed for ids");
        outputVertexTable.overrideVertexKeyMapping(fillVertexKeyMappingBuilder(dataStructureFactory, vertexIdProperty));

        // copy properties
        PropertyMap outputPropertyMap = new PropertyMap();
        inputRowTableWithProperties.getPropertiesWithNames().forEach((propName, prop) -> {
            if (!Objects.equals(vertexIdPropertyName, propName)) {
                outputPropertyMap.put(propName, GmPropertyUtil.clonePropertyParallel(dataStructureFactory, prop));
            }
        });

        return new GmVertexTableWithProperties(outputVertexTable, outputPropertyMap, null);
    }

    private VertexKeyMappingBuilder fillVertexKeyMappingBuilder(DataStructureFactory dataStructureFactory, GmProperty<?> idProperty) {
        // An unsupported column type throws IllegalArgumentException from the conversion, before
        // any builder is created.
        IdType idType = propertyTypeToVertexIdType(idProperty.getType());
        VertexKeyMappingBuilder idMappingBuilder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(dataStructureFactory,
                idType);

        long numRows = idProperty.size();
        // INTEGER and LONG keys go through their typed builders and typed getters; the remaining
        // supported type, STRING, uses the generic GET path on the untyped builder.
        switch (idType) {
            case INTEGER:
                insertAllIntKeysInBuilder((GmIntegerProperty) idProperty, (IntVertexKeyMappingBuilder) idMappingBuilder, numRows);
                break;
            case LONG:
                insertAllLongKeysInBuilder((GmLongProperty) idProperty, (LongVertexKeyMappingBuilder) idMappingBuilder, numRows);
                break;
            default:
                insertAllKeysInBuilder(idProperty, idMappingBuilder, numRows);
        }
        return idMappingBuilder;
    }

    /**
     * Adds the keys sequentially in row order, from row 0 up to numRows - 1.
     */
    private void insertAllIntKeysInBuilder(GmIntegerProperty idProperty, IntVertexKeyMappingBuilder idMappingBuilder, long numRows) {
        for (long v = 0; v < numRows; ++v) {
            idMappingBuilder.addNodeKey(idProperty.get(v));
        }
    }

    private void insertAllLongKeysInBuilder(GmLongProperty idProperty, LongVertexKeyMappingBuilder idMappingBuilder, long numRows) {
        for (long v = 0; v < numRows; ++v) {
            idMappingBuilder.addNodeKey(idProperty.get(v));
        }
    }

    private void insertAllKeysInBuilder(GmProperty<?> idProperty, VertexKeyMappingBuilder idMappingBuilder, long numRows) {
        for (long v = 0; v < numRows; ++v) {
            idMappingBuilder.addNodeKey(idProperty.GET(v));
        }
    }

    /**
     * Only INTEGER, LONG and STRING columns can act as vertex keys; every other property type is
     * reported as an unsupported node key type.
     */
    private IdType propertyTypeToVertexIdType(PropertyType propertyType) {
        switch (propertyType) {
            case INTEGER:
                return IdType.INTEGER;
            case LONG:
                return IdType.LONG;
            case STRING:
                return IdType.STRING;
            default:
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", new Object[]{propertyType}));
        }
    }

    private GmEdgeTableWithProperties createEdgeTableWithProperties(
            GmEntityTableWithProperties<?> inputTable,
            GmVertexTableWithProperties sourceVertexTableWithProperties,
            String srcIdPropertyName,
            GmVertexTableWithProperties destinationVertexTableWithProperties,
            String dstIdPropertyName) {
        if (!(inputTable instanceof GmRowTableWithProperties)) throw new IllegalStateException("not supported");
        GmRowTableWithProperties inputRowTableWithProperties = (GmRowTableWithProperties) inputTable;
        GmRowTable inputRowTable = inputRowTableWithProperties.getRowTable();
        PropertyMap inputProperties = inputRowTableWithProperties.getPropertiesWithNames();

        GmVertexTable sourceVertexTable = sourceVertexTableWithProperties.getVertexTable();
        GmVertexTable destinationVertexTable = destinationVertexTableWithProperties.getVertexTable();

        // check source vertices, destination vertices
        GmProperty<?> srcIdProperty = inputProperties.get(srcIdPropertyName);
        if (srcIdProperty == null) throw new IllegalStateException("no src property in the table");
        checkAllVerticesPresentInTable(sourceVertexTable, srcIdProperty);

        GmProperty<?> dstIdProperty = inputProperties.get(dstIdPropertyName);
        if (dstIdProperty == null) throw new IllegalStateException("no dst property in the table");
        checkAllVerticesPresentInTable(destinationVertexTable, dstIdProperty);

        // beginArray has one slot per source vertex plus a final slot that ends up holding the
        // total edge count. Its values range up to numEdges, so that count decides its element
        // width.
        long numEdges = inputRowTable.numRows();
        int numSrcVertices = sourceVertexTable.numVertices();
        LongArray beginArray = allocateFittingCasCapableLongArray(dataStructureFactory, 1 + numSrcVertices,
                numEdges);
        // Zero-filling is required because the counting phase increments these slots rather than
        // setting them.
        ArrayUtils.fillParallel(beginArray, 0L);
        IntArray nodeIdxArray = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
        // offsetArray first holds each edge's rank among the edges of its source vertex, then its
        // absolute CSR position; values never exceed numEdges.
        LongArray offsetArray = ToLongWrapper.allocateFittingArray(dataStructureFactory, numEdges, 0L, numEdges,
                Initialize.NO_INIT);

        buildCsr(sourceVertexTable, destinationVertexTable, srcIdProperty, dstIdProperty,
                beginArray, offsetArray, nodeIdxArray);

        GmEdgeTable outputEdgeTable = new GmEdgeTable(dataStructureFactory, sourceVertexTable, destinationVertexTable);
        outputEdgeTable.overrideGraphData(beginArray, nodeIdxArray);

        // copy properties
        PropertyMap outputPropertyMap = new PropertyMap();
        inputRowTableWithProperties.getPropertiesWithNames().forEach((propName, prop) -> {
            if (!Objects.equals(srcIdPropertyName, propName) && !Objects.equals(dstIdPropertyName, propName)) {
                outputPropertyMap.put(propName, copyEdgeProperty(dataStructureFactory, prop, offsetArray));
            }
        });

        // offsetArray is only needed to permute the edge properties, so it is released only after
        // every property has been copied.
        AutoCloseableHelper.closeAll(new MemoryResource[]{offsetArray});

        GmEdgeTableWithProperties outputEdgeTableWithProperties = new GmEdgeTableWithProperties(
                sourceVertexTableWithProperties,
                destinationVertexTableWithProperties,
                outputEdgeTable,
                outputPropertyMap,
                null
        );

        return outputEdgeTableWithProperties;
    }

    /**
     * Rejects vector id columns and any column whose type differs from the vertex table's key type
     * (for example a LONG column against INTEGER keys). It then scans the column with the mapping
     * that matches the key type.
     */
    private void checkAllVerticesPresentInTable(GmVertexTable vertexTable, GmProperty<?> idProperty) {
        if (idProperty.getDimension() > 0) throw new IllegalStateException("no vector properties allowed for id property");
        PropertyType vertexIdType = IdType.toPropertyType(vertexTable.getEntityKeyType());
        if (vertexIdType != idProperty.getType()) throw new IllegalStateException("not the same types");

        VertexKeyMapping keyMapping = vertexTable.getVertexKeyMapping();
        switch (vertexIdType) {
            case INTEGER:
                checkAllIntVerticesPresent((IntVertexKeyMapping) keyMapping, (GmIntegerProperty) idProperty);
                break;
            case LONG:
                checkAllLongVerticesPresent((LongVertexKeyMapping) keyMapping, (GmLongProperty) idProperty);
                break;
            case STRING:
                checkAllStringVerticesPresent((StringVertexKeyMapping) keyMapping, (GmStringProperty) idProperty);
                break;
            default:
                throw new IllegalStateException(
                        ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", new Object[]{vertexIdType}));
        }
    }

    /**
     * Scans the column in parallel segments that share one flag. Once any segment finds a missing
     * key, later segments return at once, and the exception is thrown only after Parallel.foreach
     * has returned.
     */
    private void checkAllIntVerticesPresent(IntVertexKeyMapping keyMapping, GmIntegerProperty property) {
        AtomicBoolean missingVertex = new AtomicBoolean(false);
        Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
            @Override
            public void doSegment(long from, long to) {
                if (missingVertex.get()) return;
                for (long i = from; i < to; ++i) {
                    int id = property.get(i);
                    // -1 marks a key that is not in the mapping
                    boolean keyExists = keyMapping.keyToId(id) != -1;
                    if (!keyExists) {
                        missingVertex.set(true);
                        break;
                    }
                }
            }
        });
        if (missingVertex.get()) throw new IllegalStateException("missing vertex");
    }

    private void checkAllLongVerticesPresent(LongVertexKeyMapping keyMapping, GmLongProperty property) {
        AtomicBoolean missingVertex = new AtomicBoolean(false);
        Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
            @Override
            public void doSegment(long from, long to) {
                if (missingVertex.get()) return;
                for (long i = from; i < to; ++i) {
                    long id = property.get(i);
                    boolean keyExists = keyMapping.keyToId(id) != -1;
                    if (!keyExists) {
                        missingVertex.set(true);
                        break;
                    }
                }
            }
        });
        if (missingVertex.get()) throw new IllegalStateException("missing vertex");
    }

    private void checkAllStringVerticesPresent(StringVertexKeyMapping keyMapping, GmStringProperty property) {
        AtomicBoolean missingVertex = new AtomicBoolean(false);
        Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
            @Override
            public void doSegment(long from, long to) {
                if (missingVertex.get()) return;
                for (long i = from; i < to; ++i) {
                    String id = property.get(i);
                    // The string mapping is compared against -1L here.
                    boolean keyExists = keyMapping.keyToId(id) != -1L;
                    if (!keyExists) {
                        missingVertex.set(true);
                        break;
                    }
                }
            }
        });
        if (missingVertex.get()) throw new IllegalStateException("missing vertex");
    }

    /**
     * Chooses an int-backed wrapper when maxValue fits in an int and a long array otherwise.
     * countEdgesPerSourceVertex applies UnsafeUtils.atomicFetchAndAdd to the array this returns.
     */
    private LongArray allocateFittingCasCapableLongArray(DataStructureFactory dataStructureFactory,
                                                         int length, long maxValue) {
        if (maxValue <= Integer.MAX_VALUE) {
            return new ToLongWrapper.IntToLongArray(dataStructureFactory, length, Initialize.NO_INIT);
        }

        return dataStructureFactory.allocateLongArray(length, Initialize.NO_INIT);
    }

    /**
     * The three phases must run in this order: ranks and counts, then start offsets, then the
     * scatter that needs both.
     */
    private void buildCsr(GmVertexTable srcVertexTable, GmVertexTable dstVertexTable, GmProperty<?> srcProperty, GmProperty<?> dstProperty,
                          LongArray beginArray, LongArray offsetArray, IntArray nodeIdxArray) {
        countEdgesPerSourceVertex(srcVertexTable.getVertexKeyMapping(), srcProperty, beginArray, offsetArray);
        computePrefixSum(beginArray, srcVertexTable.numVertices(), nodeIdxArray.length());
        createCSR(srcVertexTable.getVertexKeyMapping(), dstVertexTable.getVertexKeyMapping(), srcProperty, dstProperty, beginArray,
                offsetArray, nodeIdxArray);
    }

    /**
     * Increments the counter of each edge's source vertex with an atomic fetch-and-add and records
     * the pre-increment value as the edge's rank. For example, two edges from vertex 1 get ranks 0
     * and 1, in whichever order their threads reach the counter, so edge order within a source
     * vertex is not fixed. The extra last slot is never incremented.
     */
    private void countEdgesPerSourceVertex(final VertexKeyMapping keyMapping,
                                           final GmProperty<?> sources,
                                           final LongArray begin,
                                           final LongArray offsetArray) {
        Parallel.foreach(new ThreadPool.ForEachLong(sources.size()) {
            @Override
            public void doSegment(long from, long to) {
                for (long e = from; e < to; ++e) {
                    int sourceIndex = keyMapping.keyToIntId(sources.GET(e));
                    long position = UnsafeUtils.atomicFetchAndAdd(begin, sourceIndex, 1L);
                    offsetArray.set(e, position);
                }
            }
        });
    }

    /**
     * Runs a sequential exclusive prefix sum over numSrcVertices + 1 slots, turning counts into
     * start offsets. For example, counts [2, 0, 3, 0] become [0, 2, 2, 5], so the final slot holds
     * the edge count. The assert only runs when assertions are enabled.
     */
    private void computePrefixSum(LongArray begin, final int numSrcVertices, final long numEdges) {
        long prefixSum = 0;
        for (int vertex = 0; vertex < numSrcVertices + 1; ++vertex) {
            long prefixSumNext = prefixSum + begin.get((long) vertex);
            begin.set(vertex, prefixSum);
            prefixSum = prefixSumNext;
        }
        assert prefixSum == numEdges;
    }

    /**
     * Writes each edge's destination id at its source's start offset plus its rank. For example,
     * with begin [0, 1, 3], an edge from vertex 1 with rank 1 lands at position 2. Ranks are
     * distinct within a source, so parallel writes never hit the same slot. The absolute position
     * replaces the rank in offsetArray for copyEdgeProperty.
     */
    private void createCSR(final VertexKeyMapping srcKeyMapping,
                           final VertexKeyMapping dstKeyMapping,
                           final GmProperty<?> sources,
                           final GmProperty<?> destinations,
                           final LongArray begin,
                           final LongArray offsetArray,
                           final IntArray nodeIdxArray) {
        Parallel.foreach(new ThreadPool.ForEachLong(sources.size()) {
            @Override
            public void doSegment(long from, long to) {
                for (long e = from; e < to; ++e) {
                    int sourceIndex = srcKeyMapping.keyToIntId(sources.GET(e));
                    int destinationIndex = dstKeyMapping.keyToIntId(destinations.GET(e));
                    long location = begin.get((long) sourceIndex) + offsetArray.get(e);
                    offsetArray.set(e, location);
                    nodeIdxArray.set(location, destinationIndex);
                }
            }
        });
    }

    /**
     * Allocates a property of the same type, size and dimension, then moves row e's value to its
     * CSR position offsetArray[e], so that edge values line up with nodeIdxArray.
     */
    private <T> GmProperty<T> copyEdgeProperty(DataStructureFactory dataStructureFactory, GmProperty<T> property, LongArray offsetArray) {
        GmProperty<T> outputProperty = (GmProperty<T>) JavaPropertyFactory.allocatePropertyForSizeAndDimension(
                dataStructureFactory, property.getType(), property.size(), property.getDimension());
        Parallel.foreach(new ThreadPool.ForEachLong(property.size()) {
            @Override
            public void doSegment(long from, long to) {
                for (long e = from; e < to; ++e) {
                    outputProperty.SET(offsetArray.get(e), property.GET(e));
                }
            }
        });
        return outputProperty;
    }
}
