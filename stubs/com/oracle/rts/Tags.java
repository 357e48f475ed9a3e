/*
 * Stands in for com.oracle.rts.Tags of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Starts a {@link TagContext}. */
public final class Tags {

  private Tags() {
  }

  public static TagContext batchSize(long batchSize) {
    return new TagContext().batchSize(batchSize);
  }
}
