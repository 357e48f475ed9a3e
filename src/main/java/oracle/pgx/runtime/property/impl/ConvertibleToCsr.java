/*
 * Contract for building a reverse CSR index keyed by string: give each string an id, count entries
 * per id, then fill values.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import oracle.pgx.runtime.util.arrays.LongArray;

public interface ConvertibleToCsr {

  Object2IntMap<String> getStringToIdMap();

  void buildBeginArray(Object2IntMap<String> stringToIdxMap, LongArray begin);

  void buildValueArray(Object2IntMap<String> stringToIdxMap, LongArray begin, LongArray values);
}
