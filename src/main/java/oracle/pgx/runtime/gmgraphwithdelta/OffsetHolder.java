package oracle.pgx.runtime.gmgraphwithdelta;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMapping;

/**
 * Offsets of one vertex in three CSR-style adjacency lists: the source graph, the added edges and
 * the removed edges. Each pair is a half-open range [from, to), so a range with from == to holds
 * no edges.
 */
public final class OffsetHolder {

  /**
   * The from index in the source AdjList of a vertex. 
   */
  public long sourceFrom;

  /**
   * The to index in the source AdjList of a vertex. 
   */
  public long sourceTo;
 
  /**
   * The from index in the addedAdjList of a vertex. 
   */
  public long addedFrom;

  /**
   * The to index in the addedAdjList of a vertex. 
   */
  public long addedTo;

  /**
   * The from index in the removedAdjList of a vertex. 
   */
  public long removedFrom;

  /**
   * The to index in the removedAdjList of a vertex. 
   */
  public long removedTo; 

  /**
   * The configurable ratio between source AdjList of a vertex and the total adjacent edges added
   * or removed for a vertex.
   */
  private final double omega;

  public OffsetHolder(long sourceFrom, long sourceTo, long addedFrom, long addedTo, long removedFrom,
      long removedTo, double omega) {
    this.sourceFrom = sourceFrom;
    this.sourceTo = sourceTo;
    this.addedFrom = addedFrom;
    this.addedTo = addedTo;
    this.removedFrom = removedFrom;
    this.removedTo = removedTo;
    this.omega = omega;
  }

  /** 
   * Constructs the offset holder for a vertex.
   */
  public OffsetHolder(
      int mergedId,
      LongArray graphBegin,
      LongArray addedBegin, 
      LongArray removedBegin, 
      IntVertexKeyMapping mergeToAdded, 
      IntVertexKeyMapping mergeToRemoved,
      double omega) {

    this.omega = omega;
    // compute source offsets
    if (mergedId < Math.toIntExact(graphBegin.length() - 1)) {
      // vertex exists in source graph
      sourceFrom = graphBegin.get(mergedId);
      sourceTo = graphBegin.get(mergedId + 1);
    } else {
      // vertex was added in overlay, no source offsets available
      sourceFrom = 0L;
      sourceTo = 0L;
    }

    // compute added offsets
    int addedId = mergeToAdded.keyToId(mergedId);
    // keyToId returns -1 when the vertex has no entry in that delta; both offsets then become 0
    // and the range is empty.
    if (addedId != -1) {
      addedFrom = addedBegin.get(addedId);
      addedTo = addedBegin.get(addedId + 1);
    } else {
      // no vertex or no offsets in addedBegin
      addedFrom = 0L;
      addedTo = 0L;
    }

    // compute removed offsets
    int removedId = mergeToRemoved.keyToId(mergedId);
    if (removedId != -1) {
      removedFrom = removedBegin.get(removedId);
      removedTo = removedBegin.get(removedId + 1);
    } else {
      // no vertex or no offsets in removedBegin
      removedFrom = 0L;
      removedTo = 0L;
    }
  }

  /**
   * Checks if the vertex has lost or acquired neighbours.
   */
   boolean hasNoChanges() {
      // True only when both the added and the removed ranges are empty.
      return addedTo == addedFrom && removedTo == removedFrom;
   }

   /**
    * Checks if the ratio between changes and source AdjList exceeds omega.
    */
   public boolean shouldMaterialize() {
     // check if materialization for this vertex should be done
     return (addedTo - addedFrom) + (removedTo - removedFrom) > omega * (sourceTo - sourceFrom);
   }

   long getNumMergedEdges() {
     // Source edges plus added minus removed, e.g. 10 + 3 - 2 = 11.
     return sourceTo - sourceFrom + (addedTo - addedFrom) - (removedTo - removedFrom);
   }

   long getNumAddedEdges() {
     return addedTo - addedFrom;
   }

   long getNumRemovedEdges() {
     return removedTo - removedFrom;
   }


  public static long getSizeInBytes() {
    // Six long offsets plus the double omega; object header and alignment are not counted.
    return 6L * UnsafeUtils.SIZE_OF_Long + UnsafeUtils.SIZE_OF_Double;
  }
}
