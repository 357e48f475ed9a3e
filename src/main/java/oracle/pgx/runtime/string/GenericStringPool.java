/*
 * Common contract for string pools: store returns a key of type Id, and get turns that key back
 * into the pooled string.
 */
package oracle.pgx.runtime.string;

import oracle.pgx.common.Measurable;

public interface GenericStringPool<Id> extends Iterable<String>, Measurable {

  Id store(String val);

  String get(Id key);

  boolean contains(String string);

  int size();

  GenericStringPool<Id> clone();

  StringPoolPolicy getPoolingPolicy();

}
