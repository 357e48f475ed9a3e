/*
 * Holds a set of filtering methods in a HashSet, so duplicates collapse. getTargetFromSingleton
 * extracts the one element when exactly one is present.
 */
package oracle.pgx.filter.evaluation;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Stores the set of filtering methods.
 *
 */
public class FilterTargetContainer extends HashSet<FilterTarget> {

  public FilterTargetContainer() {

  }

  public FilterTargetContainer(FilterTarget filterTarget) {
    add(filterTarget);
  }

  /**
   * A copy constructor
   */
  public FilterTargetContainer(FilterTargetContainer filterTargetContainer) {
    addAll(filterTargetContainer);
  }


  FilterTarget getTargetFromSingleton() {
    // An empty or multi-element set throws here, so callers must know the size is one.
    if (this.size() != 1) {
      throw new IllegalArgumentException(
          "getTargetFromSingleton() must be called only when the container has single element.");
    }
    Iterator<FilterTarget> it = iterator();
    FilterTarget target = it.next();
    return target;
  }

}
