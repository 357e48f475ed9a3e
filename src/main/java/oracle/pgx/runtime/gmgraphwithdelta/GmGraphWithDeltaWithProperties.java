/*
 * Pairs a delta graph with at most one double edge property behind GraphWithProperties. Only edge
 * properties and size are supported, and queries for labels or vertex properties throw
 * NotImplementedException. Closing releases the graph and every listed edge property together,
 * while the reported size counts the graph alone.
 */
package oracle.pgx.runtime.gmgraphwithdelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.Graph;
import oracle.pgx.runtime.GraphWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;

import org.apache.commons.lang3.NotImplementedException;

public class GmGraphWithDeltaWithProperties implements GraphWithProperties {

    private final GmGraphWithDelta graph;
    private final List<GmProperty<?>> edgeProperties;

    public GmGraphWithDeltaWithProperties(GmGraphWithDelta graph, DeltaGraphDoubleProperty prop) {
        this(graph);
        // A null property leaves the edge property list empty rather than holding a null entry.
        if (prop != null) {
            edgeProperties.add(prop);
        }
    }

    public GmGraphWithDeltaWithProperties(GmGraphWithDelta graph) {
        this.graph = graph;
        this.edgeProperties = new ArrayList<>();
    }

    @Override
    public Graph getGraph() {
        return this.graph;
    }

    @Override
    public List<GmProperty<?>> getEdgeProps() {
        return edgeProperties;
    }

    @Override
    public GmStringProperty getEdgeLabel() {
        throw new NotImplementedException("GmGraphWithDelta cannot do edge labels yet.");
    }

    @Override
    public List<GmProperty<?>> getNodeProps() {
        throw new NotImplementedException("GmGraphWithDelta cannot do node properties yet.");
    }

    @Override
    public GmSetProperty<String> getVertexLabels() {
        throw new NotImplementedException("GmGraphWithDelta cannot do vertex labels yet.");
    }

    @Override
    public void close() {
        AutoCloseableHelper.closeAll(Collections.singleton(graph), edgeProperties);
    }

    @Override
    public long getSizeInBytes() {
        return graph.getSizeInBytes();
    }
}
