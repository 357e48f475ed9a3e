/*
 * Holds the callbacks GenericSorter.parallelMergeSort needs: a swapper and compOrig for the
 * in-place phase on the original storage, two setters to copy positions to and from the auxiliary
 * storage, and compAux to compare within that storage while merging.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

public class GenericSorterContext {

  // can set multiple arrays from the same index.
  public interface Setter {
    /**
     * Copies the entry at index fromArray of the source storage to index toArray of the
     * destination storage.
     */
    void set(long toArray, long fromArray);
  }

  private final Setter fromOrigToAux;
  private final Setter fromAuxToOrig;
  private final BigSwapper swapper;
  private final GenericComparator compOrig;
  private final GenericComparator compAux;

  public Setter getFromOrigToAux() {
    return fromOrigToAux;
  }

  public Setter getFromAuxToOrig() {
    return fromAuxToOrig;
  }

  public BigSwapper getSwapper() {
    return swapper;
  }

  public GenericComparator getCompOrig() {
    return compOrig;
  }

  public GenericComparator getCompAux() {
    return compAux;
  }

  public GenericSorterContext(Setter fromOrigToAux, Setter fromAuxToOrig, BigSwapper swapper,
      GenericComparator compOrig, GenericComparator compAux) {
    this.fromOrigToAux = fromOrigToAux;
    this.fromAuxToOrig = fromAuxToOrig;
    this.swapper = swapper;
    this.compOrig = compOrig;
    this.compAux = compAux;
  }

}
