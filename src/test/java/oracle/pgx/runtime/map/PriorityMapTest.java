/*
 * Checks GmMap implementations from MapFactory and from the typed map classes. It covers
 * min-priority order after values change, defaults for empty maps and missing keys, and whether
 * clones stay independent. drainMin empties a map through getMinKey and removeMin, so the returned
 * key order shows the value order.
 */
package oracle.pgx.runtime.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import org.junit.jupiter.api.Test;

class PriorityMapTest {

  private static <K, V extends Comparable<V>> List<K> drainMin(GmMap<K, V> map) {
    List<K> keys = new ArrayList<>();
    while (map.size() > 0) {
      keys.add(map.getMinKey());
      map.removeMin();
    }
    return keys;
  }

  @Test
  void removeMinYieldsKeysByAscendingValueAfterUpdates() {
    // The first argument is the key reported once the map is empty, as the check after draining
    // shows.
    GmMap<Integer, Double> map = MapFactory.createPriorityMinMap(-1, 0.0);
    map.put(1, 5.0);
    map.put(2, 3.0);
    map.put(3, 9.0);
    map.put(4, 1.0);
    map.put(3, 0.5); // lowers a value already in the heap
    map.put(4, 7.0); // raises one
    assertEquals(0.5, map.getMinValue());
    // Final values 1=5.0, 2=3.0, 3=0.5, 4=7.0 drain as 3, 2, 1, 4.
    assertEquals(List.of(3, 2, 1, 4), drainMin(map));
    assertEquals(-1, map.getMinKey()); // empty map gives the default key

    GmMap<String, String> generic = MapFactory.createPriorityMinMap("", "");
    generic.put("a", "m");
    generic.put("b", "c");
    generic.put("c", "x");
    // c drops from x to a, the smallest value, so it drains first, then b (value c) and a (value
    // m).
    generic.put("c", "a");
    assertEquals(List.of("c", "b", "a"), drainMin(generic));
  }

  @Test
  void clonesAreIndependentAndKeepDefaults() {
    assertEquals(-1.0, new SimpleIntegerDoubleMap(0, -1.0).clone().get(7));
    assertEquals(-1L, new SimpleLongLongMap(0, -1L).clone().get(7));

    PriorityMinIntegerIntegerMap original = new PriorityMinIntegerIntegerMap(-1, 0);
    original.put(10, 5);
    original.put(11, 7);
    // Setting 10 to 100 in the clone leaves the original at 5. The original's min stays key 10 (5
    // < 7), while the clone's moves to 11 (7 < 100).
    PriorityMinIntegerIntegerMap clone = original.clone();
    clone.put(10, 100);
    assertEquals(5, original.get(10));
    assertEquals(10, original.getMinKeyPrim());
    assertEquals(11, clone.getMinKeyPrim());

    // Missing keys get a list from the supplier; filling key 5's list leaves key 6's empty.
    IntegerGenericMap<List<String>> generic = new IntegerGenericMap<List<String>>(-1, ArrayList::new).clone();
    generic.get(5).add("a");
    assertTrue(generic.get(6).isEmpty());
  }

  @Test
  void cloneOfComparableMapKeepsMinAndMax() {
    @SuppressWarnings("unchecked")
    GmMap<String, String> map = (GmMap<String, String>) MapFactory.createMap(PropertyType.STRING, PropertyType.STRING);
    map.put("a", "m");
    map.put("b", "c");
    // The clone keeps ordering: b has the smallest value c, and m is the largest value.
    GmMap<String, String> clone = map.clone();
    assertEquals("b", clone.getMinKey());
    assertEquals("m", clone.getMaxValue());
  }
}
