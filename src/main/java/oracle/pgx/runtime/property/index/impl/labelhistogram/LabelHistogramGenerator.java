/*
 * Builds a LabelHistogram that counts edges for each combination of source vertex label, edge
 * label and destination vertex label, and for variants of those keys tied to specific vertex and
 * edge tables. generate visits each vertex table and each edge table leaving it. When the source,
 * edge and destination label properties are all single-valued without fallback, the whole edge
 * table is counted at once, using its edge count as multiplicity. Otherwise a parallel pass visits
 * each edge, filling per-thread histograms that are merged into the result at thread end. Both
 * paths feed the same addItems helpers, which choose the item keys and their weights.
 */
package oracle.pgx.runtime.property.index.impl.labelhistogram;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.property.index.LabelHistogramItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelHistogramGenerator {
  private static final Logger LOG = LoggerFactory.getLogger(LabelHistogramGenerator.class);

  /**
   * A graph with no vertex tables, or no edge tables leaving them, still yields an empty histogram
   * marked valid.
   */
  public static LabelHistogram generate(GmGraphWithProperties graphWithProperties) {
    LabelHistogram labelHistogram = new LabelHistogram();
    for (GmVertexTableWithProperties sourceTableWithProperties : graphWithProperties
        .getVertexTables()) {
      // The source table's single-label status is computed once and reused for every edge table
      // leaving it.
      boolean sourceTableHasSingleLabel = vertexTableHasSingleLabel(sourceTableWithProperties);
      for (GmEdgeTableWithProperties edgeTableWithProperties : sourceTableWithProperties
          .getEdgeTablesWhereSource()) {
        boolean edgeTableHasSingleLabel = edgeTableHasSingleLabel(edgeTableWithProperties);
        GmVertexTableWithProperties destinationTableWithProperties =
            edgeTableWithProperties.getDestinationTable();
        boolean destinationTableHasSingleLabel =
            vertexTableHasSingleLabel(destinationTableWithProperties);
        // The fast path needs all three properties single-valued, because
        // generateSingleLabelHistograms casts each one to its single-value type; if any one is
        // not, that table pair goes to the per-edge parallel pass.
        if (sourceTableHasSingleLabel && edgeTableHasSingleLabel && destinationTableHasSingleLabel) {
          generateSingleLabelHistograms(labelHistogram, sourceTableWithProperties,
              edgeTableWithProperties, destinationTableWithProperties);
        } else {
          // Runs the returned task over source vertex indices 0 to numVertices; threadEnd merges
          // each thread's histogram into labelHistogram.
          Parallel.foreach(
              getHistogramGenerator(labelHistogram, sourceTableWithProperties,
                  edgeTableWithProperties, destinationTableWithProperties));
        }
      }
    }
    // Set only after every table pair has been counted.
    labelHistogram.setIsValid(true);
    return labelHistogram;
  }

  /**
   * True only for a SingleValueStringSetProperty that is not using its fallback, so getValue can
   * serve as the label set for the whole table; a null or any other property type gives false.
   */
  private static boolean vertexTableHasSingleLabel(
      GmVertexTableWithProperties vertexTableWithProperties) {
    GmSetProperty<String> labels = vertexTableWithProperties.getVertexLabels();
    if (labels instanceof SingleValueStringSetProperty) {
      SingleValueStringSetProperty singleValueStringSetProperty =
          (SingleValueStringSetProperty) labels;
      return !singleValueStringSetProperty.isUsingFallback();
    } else {
      return false;
    }
  }

  /**
   * Same test for the edge label, against SingleValueStringProperty; null or any other type gives
   * false.
   */
  private static boolean edgeTableHasSingleLabel(
      GmEdgeTableWithProperties edgeTableWithProperties) {
    GmStringProperty labels = edgeTableWithProperties.getEdgeLabel();
    if (labels instanceof SingleValueStringProperty) {
      SingleValueStringProperty singleValueStringProperty = (SingleValueStringProperty) labels;
      return !singleValueStringProperty.isUsingFallback();
    } else {
      return false;
    }
  }

  /**
   * Counts a whole edge table without visiting its edges, since every edge has the same source
   * labels, edge label and destination labels.
   */
  private static void generateSingleLabelHistograms(LabelHistogram labelHistogram,
      GmVertexTableWithProperties sourceTableWithProperties,
      GmEdgeTableWithProperties edgeTableWithProperties,
      GmVertexTableWithProperties destinationTableWithProperties) {
    GmVertexTable sourceTable = sourceTableWithProperties.getVertexTable();
    SingleValueStringSetProperty sourceLabels =
        (SingleValueStringSetProperty) sourceTableWithProperties.getVertexLabels();
    GmEdgeTable edgeTable = edgeTableWithProperties.getEdgeTable();
    SingleValueStringProperty edgeLabel =
        (SingleValueStringProperty) edgeTableWithProperties.getEdgeLabel();
    GmVertexTable destinationTable = destinationTableWithProperties.getVertexTable();
    SingleValueStringSetProperty destinationLabels =
        (SingleValueStringSetProperty) destinationTableWithProperties.getVertexLabels();
    // These shared sets are read once, and their sizes serve as the label-count weights for all
    // edges.
    Set<String> sourceLabels1 = sourceLabels.getValue();
    Set<String> destinationLabels1 = destinationLabels.getValue();
    String edgeLabelString = edgeLabel.getValue();
    int sourceLabelsSize = sourceLabels1.size();
    int destLabelsSize = destinationLabels1.size();
    // Positions begin(0) to begin(numVertices) span every edge leaving the source table, so the
    // difference is the edge count used as multiplicity; e.g. 500 edges with source labels {A,B}
    // and destination {X} add 2 * 500 = 1000 to the item (null, e, X).
    long nbrStart = edgeTable.begin(0);
    long nbrEnd = edgeTable.begin(sourceTable.numVertices());
    long numEffectiveEdges = nbrEnd - nbrStart;
    addItemsNoSourceVertexConstraints(labelHistogram, edgeTable, edgeLabel, destinationTable,
        destinationLabels1, edgeLabelString, sourceLabelsSize, destLabelsSize, numEffectiveEdges);
    addItemsWithSourceVertexConstraints(labelHistogram, sourceTable, sourceLabels, edgeTable,
        edgeLabel, destinationTable, sourceLabels1, destinationLabels1, edgeLabelString,
        destLabelsSize, numEffectiveEdges);
  }

  /**
   * Property references are read once here and captured by the task; unlike the fast path, any
   * label property may be null, which addHistogramItemsForEdge handles.
   */
  private static ThreadPool.ForEachIntWithState<LabelHistogram> getHistogramGenerator(
      LabelHistogram labelHistogram, GmVertexTableWithProperties sourceTableWithProperties,
      GmEdgeTableWithProperties edgeTableWithProperties,
      GmVertexTableWithProperties destinationTableWithProperties) {
    GmVertexTable sourceTable = sourceTableWithProperties.getVertexTable();
    GmSetProperty<String> sourceLabels = sourceTableWithProperties.getVertexLabels();
    GmEdgeTable edgeTable = edgeTableWithProperties.getEdgeTable();
    GmStringProperty edgeLabel = edgeTableWithProperties.getEdgeLabel();
    GmVertexTable destinationTable = destinationTableWithProperties.getVertexTable();
    GmSetProperty<String> destinationLabels = destinationTableWithProperties.getVertexLabels();
    return new ThreadPool.ForEachIntWithState<LabelHistogram>(sourceTable.numVertices()) {
      @Override
      public LabelHistogram threadInit() {
        // Each worker counts into its own histogram, so doSegment never writes to the shared
        // result.
        return new LabelHistogram();
      }

      @Override
      public void doSegment(int from, int to, LabelHistogram threadLocalHistogram)
          throws InterruptedException {
        // The out-edges of vertex subjectId occupy positions begin(subjectId) up to, but not
        // including, begin(subjectId + 1).
        for (int subjectId = from; subjectId < to; subjectId++) {
          long nbrStart = edgeTable.begin(subjectId);
          long nbrEnd = edgeTable.begin(subjectId + 1);
          LOG.trace("doSegment: subjectId {} nbrStart {} nbrEnd {}", subjectId, nbrStart, nbrEnd);
          for (long destPos = nbrStart; destPos < nbrEnd; destPos += 1) {
            LOG.trace("doSegment: destPos {}", destPos);
            addHistogramItemsForEdge(threadLocalHistogram, sourceTable, sourceLabels, edgeTable,
                edgeLabel, destinationTable, destinationLabels, subjectId, destPos);
          }
        }
      }

      @Override
      public void threadEnd(LabelHistogram threadLocalHistogram) {
        // Adds each local item's count into the shared histogram, so counts from different threads
        // for the same item sum.
        for (LabelHistogramItem localItem : threadLocalHistogram.getLabelHistogramItems()
            .keySet()) {
          labelHistogram.add(localItem, threadLocalHistogram.getCount(localItem));
        }
      }
    };
  }

  /**
   * Counts one edge at position destPos leaving vertex subjectId; nodeIdx gives the destination
   * vertex index used to read its labels.
   */
  private static void addHistogramItemsForEdge(LabelHistogram localHistogram,
      GmVertexTable sourceVertexTable, GmSetProperty<String> sourceVertexLabels,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, GmVertexTable destinationVertexTable,
      GmSetProperty<String> destinationVertexLabels, long subjectId, long destPos) {
    int destinationId = edgeTable.nodeIdx(destPos);
    // A missing label property gives an empty set but a size of 1 below, so items that leave that
    // side unset still count the edge once; an existing property whose set is empty gives size 0
    // instead.
    Set<String> sourceLabels = sourceVertexLabels == null ? Collections.<String>emptySet()
        : sourceVertexLabels.GET(subjectId);
    Set<String> destinationLabels = destinationVertexLabels == null ? Collections.<String>emptySet()
        : destinationVertexLabels.GET(destinationId);
    String edgeLabelString = null;
    if (edgeLabel != null) {
      // The edge label is read by edge id, not by the position destPos.
      long idxToEdgeId = edgeTable.idxToEdgeId(destPos);
      LOG.trace("forEachEdge: idxToEdgeId {}", idxToEdgeId);
      edgeLabelString = edgeLabel.get(idxToEdgeId);
    }
    // E.g. source labels {A,B}, destination {X,Y}, edge label e: (null, e, null) gets 2 * 2 = 4,
    // (null, e, X) gets 2, (A, e, null) gets 2 and (A, e, X) gets 1, so each key counts the label
    // pairs it covers.
    int sourceLabelsSize = sourceVertexLabels == null ? 1 : sourceLabels.size();
    int destLabelsSize = destinationVertexLabels == null ? 1 : destinationLabels.size();

    addItemsNoSourceVertexConstraints(localHistogram, edgeTable, edgeLabel, destinationVertexTable,
        destinationLabels, edgeLabelString, sourceLabelsSize, destLabelsSize);

    addItemsWithSourceVertexConstraints(localHistogram, sourceVertexTable, sourceVertexLabels,
        edgeTable, edgeLabel, destinationVertexTable, sourceLabels, destinationLabels,
        edgeLabelString, destLabelsSize);
  }

  /**
   * Per-edge form; a single edge has multiplicity 1.
   */
  private static void addItemsNoSourceVertexConstraints(LabelHistogram localHistogram,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, GmVertexTable destinationVertexTable,
      Set<String> destinationLabels, String edgeLabelString, int sourceLabelsSize,
      int destLabelsSize) {
    addItemsNoSourceVertexConstraints(localHistogram, edgeTable, edgeLabel, destinationVertexTable,
        destinationLabels, edgeLabelString, sourceLabelsSize, destLabelsSize, 1);
  }

  /**
   * Adds the items that leave the source label unset: edge-only items, then, per destination
   * label, items with and without the edge label and tables, each weighted by sourceLabelsSize *
   * multiplicity because it covers every source label.
   */
  private static void addItemsNoSourceVertexConstraints(LabelHistogram localHistogram,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, GmVertexTable destinationVertexTable,
      Set<String> destinationLabels, String edgeLabelString, int sourceLabelsSize,
      int destLabelsSize, long multiplicity) {
    addItemsWithOnlyEdgeConstraint(localHistogram, edgeTable, edgeLabel, edgeLabelString,
        sourceLabelsSize, destLabelsSize, multiplicity);
    for (String destinationLabel : destinationLabels) {
      // Items naming the edge label are skipped when the edge table has no label property; the
      // destination-only items below are added either way.
      if (edgeLabel != null) {
        addHistogramItem(localHistogram, null, edgeLabelString, destinationLabel,
            sourceLabelsSize * multiplicity);
        addHistogramItem(localHistogram, null, null, edgeTable, edgeLabelString, null,
            destinationLabel, sourceLabelsSize * multiplicity);
        addHistogramItem(localHistogram, null, null, edgeTable, edgeLabelString,
            destinationVertexTable, destinationLabel, sourceLabelsSize * multiplicity);
        addHistogramItem(localHistogram, null, null, null, edgeLabelString, destinationVertexTable,
            destinationLabel, sourceLabelsSize * multiplicity);
      }
      addHistogramItem(localHistogram, null, null, destinationLabel,
          sourceLabelsSize * multiplicity);
      addHistogramItem(localHistogram, null, null, null, null, destinationVertexTable,
          destinationLabel, sourceLabelsSize * multiplicity);
    }
  }

  /**
   * An edge-only item covers every source and destination label pair, hence the weight
   * sourceLabelsSize * destLabelsSize * multiplicity; nothing is added without an edge label
   * property.
   */
  private static void addItemsWithOnlyEdgeConstraint(LabelHistogram localHistogram,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, String edgeLabelString,
      int sourceLabelsSize, int destLabelsSize, long multiplicity) {
    if (edgeLabel != null) {
      addHistogramItem(localHistogram, null, edgeLabelString, null,
          sourceLabelsSize * destLabelsSize * multiplicity);
      addHistogramItem(localHistogram, null, null, edgeTable, edgeLabelString, null, null,
          sourceLabelsSize * destLabelsSize * multiplicity);
    }
  }

  /**
   * Per-edge form with multiplicity 1.
   */
  private static void addItemsWithSourceVertexConstraints(LabelHistogram localHistogram,
      GmVertexTable sourceVertexTable, GmSetProperty<String> sourceVertexLabels,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, GmVertexTable destinationVertexTable,
      Set<String> sourceLabels, Set<String> destinationLabels, String edgeLabelString,
      int destLabelsSize) {
    addItemsWithSourceVertexConstraints(localHistogram, sourceVertexTable, sourceVertexLabels,
        edgeTable, edgeLabel, destinationVertexTable, sourceLabels, destinationLabels,
        edgeLabelString, destLabelsSize, 1);
  }

  /**
   * For each source label, adds items without a destination label, weighted by destLabelsSize *
   * multiplicity, then hands off the items that also fix a destination label; an empty source set
   * adds nothing, as when the source table has no label property.
   */
  private static void addItemsWithSourceVertexConstraints(LabelHistogram localHistogram,
      GmVertexTable sourceVertexTable, GmSetProperty<String> sourceVertexLabels,
      GmEdgeTable edgeTable, GmStringProperty edgeLabel, GmVertexTable destinationVertexTable,
      Set<String> sourceLabels, Set<String> destinationLabels, String edgeLabelString,
      int destLabelsSize, long multiplicity) {
    for (String subjectLabel : sourceLabels) {
      if (sourceVertexLabels != null) {
        addHistogramItem(localHistogram, subjectLabel, null, null, destLabelsSize * multiplicity);
        addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, null, null, null,
            destLabelsSize * multiplicity);
        if (edgeLabel != null) {
          addHistogramItem(localHistogram, subjectLabel, edgeLabelString, null,
              destLabelsSize * multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, edgeLabelString,
              null, null, destLabelsSize * multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, edgeTable,
              edgeLabelString, null, null, destLabelsSize * multiplicity);
          addHistogramItem(localHistogram, null, subjectLabel, edgeTable, edgeLabelString, null,
              null, destLabelsSize * multiplicity);
        }
      }
      addItemsWithSourceAndDestinationVertexConstraints(localHistogram, sourceVertexTable,
          sourceVertexLabels, edgeTable, edgeLabel, destinationVertexTable, destinationLabels,
          edgeLabelString, subjectLabel, multiplicity);
    }
  }

  /**
   * Each item here fixes one source label and one destination label, so it gets plain
   * multiplicity; the variants cover each choice of pinning the source table, edge table and
   * destination table.
   */
  private static void addItemsWithSourceAndDestinationVertexConstraints(
      LabelHistogram localHistogram, GmVertexTable sourceVertexTable,
      GmSetProperty<String> sourceVertexLabels, GmEdgeTable edgeTable, GmStringProperty edgeLabel,
      GmVertexTable destinationVertexTable, Set<String> destinationLabels, String edgeLabelString,
      String subjectLabel, long multiplicity) {
    for (String destinationLabel : destinationLabels) {
      if (sourceVertexLabels != null) {
        addHistogramItem(localHistogram, subjectLabel, null, destinationLabel, multiplicity);
        addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, null, null,
            destinationLabel, multiplicity);
        addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, null,
            destinationVertexTable, destinationLabel, multiplicity);
        addHistogramItem(localHistogram, null, subjectLabel, null, null, destinationVertexTable,
            destinationLabel, multiplicity);
        // Edge-labelled variants exist only when the edge table has a label property.
        if (edgeLabel != null) {
          addHistogramItem(localHistogram, subjectLabel, edgeLabelString, destinationLabel,
              multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, edgeLabelString,
              null, destinationLabel, multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, edgeTable,
              edgeLabelString, null, destinationLabel, multiplicity);
          addHistogramItem(localHistogram, null, subjectLabel, edgeTable, edgeLabelString, null,
              destinationLabel, multiplicity);
          addHistogramItem(localHistogram, null, subjectLabel, edgeTable, edgeLabelString,
              destinationVertexTable, destinationLabel, multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, edgeTable,
              edgeLabelString, destinationVertexTable, destinationLabel, multiplicity);
          addHistogramItem(localHistogram, sourceVertexTable, subjectLabel, null, edgeLabelString,
              destinationVertexTable, destinationLabel, multiplicity);
          addHistogramItem(localHistogram, null, subjectLabel, null, edgeLabelString,
              destinationVertexTable, destinationLabel, multiplicity);
        }
      }
    }
  }

  /**
   * Label-only key with no table constraints.
   */
  private static void addHistogramItem(LabelHistogram localHistogram, String sourceLabel,
      String edgeLabelString, String destinationLabel, long multiplicity) {
    localHistogram.add(new LabelHistogramItem(sourceLabel, edgeLabelString, destinationLabel),
        multiplicity);
  }

  /**
   * Key that can also pin the source vertex table, edge table and destination vertex table;
   * callers pass null for any part they leave unset.
   */
  private static void addHistogramItem(LabelHistogram localHistogram, GmVertexTable sourceTable,
      String sourceLabel, GmEdgeTable edgeTable, String edgeLabelString, GmVertexTable destTable,
      String destinationLabel, long multiplicity) {
    localHistogram.add(new LabelHistogramItem(sourceTable, sourceLabel, edgeTable, edgeLabelString,
        destTable, destinationLabel), multiplicity);
  }
}
