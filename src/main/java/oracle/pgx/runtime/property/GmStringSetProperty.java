/*
 * String-set property that keeps per-member add and contains abstract and fixes the reported type
 * to RO_STRING_SET. It builds fill on top of SET, which subclasses are expected to override.
 */
package oracle.pgx.runtime.property;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;

public abstract class GmStringSetProperty extends GmSetProperty<String> {

  @Override
  public abstract void add(long sourceGlobalVertexId, String val);

  @Override
  public abstract boolean contains(long sourceGlobalVertexId, String val);

  @Override
  public abstract GmStringSetProperty clone();

  @Override
  public Set<String> GET(long globalVertexId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void SET(long globalVertexId, Set<String> val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fill(Set<String> val, long from, long to) {
    // An empty range (from >= to) returns without touching val; otherwise a null val throws from
    // the HashSet constructor.
    for (long i = from; i < to; i++) {
      // Each index gets its own HashSet copy, so indices never share one mutable set; with the SET
      // shown here this throws on the first index.
      SET(i, new HashSet<>(val));
    }
  }

  @Override
  public GmStringSetProperty optimize() {
    // do nothing
    return this;
  }

  @Override
  public final PropertyType getType() {
    // Final, so no subclass can report a different type.
    return PropertyType.RO_STRING_SET;
  }

}
