package oracle.pgx.runtime;

import java.util.List;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * A {@link Graph} together with its vertex and edge properties and labels.
 */
public interface GraphWithProperties extends Measurable, MemoryResource {

  /**
   * The topology alone. Properties and labels are held next to it here.
   */
  Graph getGraph();

  List<GmProperty<?>> getEdgeProps();
  /**
   * Edges carry one string label each, while vertices carry a set of strings.
   */
  GmStringProperty getEdgeLabel();

  List<GmProperty<?>> getNodeProps();
  GmSetProperty<String> getVertexLabels();

}
