package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.property.GmProperty;

/**
 * This class is used to match node values.
 */
public interface NodeMatcher {

  /**
   * Returns true if node {@code nid} can be matched
   */
  boolean match(int nid);

  /**
   * Accessors for the property and value associated with this matcher.
   */
  GmProperty<?> getProperty();

  Object getValue();

}
