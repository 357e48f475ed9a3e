/*
 * Holds the parsed state of one edge at a time: source and destination keys, the edge label, the
 * property values of source, destination and edge, and the four degrees. A loader fills it through
 * the setters and readers query it. reset must run before the next edge so that values from the
 * previous edge do not leak into it. Only the graph config survives reset.
 */
package oracle.pgx.filter.evaluation.loading;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.config.GraphConfig;

public class IntermediateLoadingResult {
  /**
   * Marks a degree that has not been set; the degree getters return it as -1 until a setter runs.
   */
  private static final int NO_VALUE = -1;

  private final GraphConfig graphConfig;
  private Object currentSourceNodeKey = null;
  private Object currentDestinationNodeKey = null;
  /**
   * Keyed by property name; setting the same name twice keeps the later value.
   */
  private final Map<String, Object> parsedSourceNodeProperties = new HashMap<>();
  private final Map<String, Object> parsedDestinationNodeProperties = new HashMap<>();
  private final Map<String, Object> parsedEdgeProperties = new HashMap<>();
  private String currentEdgeLabel;

  private int sourceOutDegree = NO_VALUE;
  private int destinationOutDegree = NO_VALUE;
  private int sourceInDegree = NO_VALUE;
  private int destinationInDegree = NO_VALUE;

  public IntermediateLoadingResult(GraphConfig graphConfig) {
    this.graphConfig = graphConfig;
  }

  /**
   * Restores every field except graphConfig to its initial state: keys and label to null, maps
   * emptied, degrees to NO_VALUE.
   */
  public void reset() {
    currentSourceNodeKey = null;
    currentDestinationNodeKey = null;
    currentEdgeLabel = null;
    parsedSourceNodeProperties.clear();
    parsedDestinationNodeProperties.clear();
    parsedEdgeProperties.clear();
    sourceOutDegree = NO_VALUE;
    sourceInDegree = NO_VALUE;
    destinationOutDegree = NO_VALUE;
    destinationInDegree = NO_VALUE;
  }

  public GraphConfig getGraphConfig() {
    return graphConfig;
  }

  public Object getCurrentSourceNodeKey() {
    return currentSourceNodeKey;
  }

  public void setCurrentSourceNodeKey(Object currentSourceNodeKey) {
    this.currentSourceNodeKey = currentSourceNodeKey;
  }

  public Object getCurrentDestinationNodeKey() {
    return currentDestinationNodeKey;
  }

  public void setCurrentDestinationNodeKey(Object currentDestinationNodeKey) {
    this.currentDestinationNodeKey = currentDestinationNodeKey;
  }

  public void setSourceNodePropertyValue(String propertyName, Object value) {
    parsedSourceNodeProperties.put(propertyName, value);
  }

  public void setDestinationNodePropertyValue(String propertyName, Object value) {
    parsedDestinationNodeProperties.put(propertyName, value);
  }

  public void setEdgePropertyValue(String propertyName, Object value) {
    parsedEdgeProperties.put(propertyName, value);
  }

  public Map<String,Object> getParsedSourceNodeProperties() {
    // Returns a read-only view rather than a copy, so later puts and reset are visible through it
    // and callers cannot modify the map.
    return Collections.unmodifiableMap(parsedSourceNodeProperties);
  }


  public Map<String, Object> getParsedDestinationNodeProperties() {
    return Collections.unmodifiableMap(parsedDestinationNodeProperties);
  }

  public Map<String, Object> getParsedEdgeProperties() {
    return Collections.unmodifiableMap(parsedEdgeProperties);
  }

  public int getSourceOutDegree() {
    return sourceOutDegree;
  }

  /**
   * Any int is accepted, so storing -1 makes the degree look unset to readers.
   */
  public void setSourceOutDegree(int sourceOutDegree) {
    this.sourceOutDegree = sourceOutDegree;
  }

  public int getDestinationOutDegree() {
    return destinationOutDegree;
  }

  public void setDestinationOutDegree(int destinationOutDegree) {
    this.destinationOutDegree = destinationOutDegree;
  }

  public int getSourceInDegree() {
    return sourceInDegree;
  }

  public void setSourceInDegree(int sourceInDegree) {
    this.sourceInDegree = sourceInDegree;
  }

  public int getDestinationInDegree() {
    return destinationInDegree;
  }

  public void setDestinationInDegree(int destinationInDegree) {
    this.destinationInDegree = destinationInDegree;
  }

  public String getCurrentEdgeLabel() {
    return currentEdgeLabel;
  }

  public void setCurrentEdgeLabel(String currentEdgeLabel) {
    this.currentEdgeLabel = currentEdgeLabel;
  }
}
