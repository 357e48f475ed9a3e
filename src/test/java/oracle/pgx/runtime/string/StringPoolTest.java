/*
 * Tests string pools. A limited pool stops pooling at its limit and can be cloned under a pool-all
 * policy. Pools created from the runtime configuration honor the configured limit. Indexed pools
 * hand out ids by insertion order, and a local pool over a shared one writes through to it.
 */
package oracle.pgx.runtime.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.RuntimeConfig;

import org.junit.jupiter.api.Test;

class StringPoolTest {

  @Test
  void poolsUpToItsLimit() {
    // Holds at most 2 distinct strings.
    StringPool pool = StringPool.createLimitedStringPool(2);
    String a = pool.store(new String("a"));
    assertSame(a, pool.store(new String("a")));
    pool.store("b");
    String c = new String("c");
    // The pool is full after a and b, so storing c returns the argument itself instead of pooling
    // it.
    assertSame(c, pool.store(c));
    // Because c was not pooled, storing another "c" returns that other instance, not c.
    assertNotSame(c, pool.store(new String("c")));
    assertEquals(2, pool.size());
    assertFalse(pool.contains("c"));
    // The clone keeps a and b and accepts c under the pool-all policy, giving size 3.
    StringPool all = pool.clone(StringPoolPolicy.poolAllPolicy());
    all.store("c");
    assertEquals(3, all.size());
  }

  @Test
  void activatedPoolsKeepTheConfiguredLimit() {
    // init changes pool settings for the whole runtime, so the finally block restores the default
    // configuration for the tests that follow.
    StringPool.init(new RuntimeConfig(Map.of(RuntimeConfig.Field.MAX_DISTINCT_STRINGS_PER_POOL, 2)));
    try {
      StringPool pool = StringPool.createStringPoolIfActivated().orElseThrow();
      pool.store("a");
      pool.store("b");
      pool.store("c");
      assertEquals(2, pool.size());
      assertFalse(pool.contains("c"));
    } finally {
      StringPool.init(RuntimeConfig.getInstance());
    }
  }

  @Test
  void indexedPoolsGiveStableIds() {
    IndexedStringPool shared = InMemIndexedStringPool.createIndexedPoolFromList(new ArrayList<>(List.of("x", "y")));
    // Ids follow list order, with x as 0 and y as 1. Putting an existing string returns its id,
    // and a new string gets the next id, so z gets 2.
    assertEquals(1, shared.put("y"));
    assertEquals(2, shared.put("z"));
    assertEquals("z", shared.get(2));
    LocalIndexedStringPool local = new LocalIndexedStringPool(shared);
    assertEquals(0, local.put("x"));
    assertEquals(3, local.put("w")); // local puts go through to the shared pool
    assertEquals("w", shared.get(3));
    // The local pool's size counts the four strings of the shared pool.
    assertEquals(4, local.size());
  }
}
