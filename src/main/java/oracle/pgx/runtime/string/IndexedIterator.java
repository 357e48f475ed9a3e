/*
 * Turns a sequence of int ids into strings by looking each id up in an IndexedStringPool only when
 * next is called.
 */
package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;

public class IndexedIterator implements Iterator<String> {

  private final IntIterator idIterator;
  private final IndexedStringPool stringPool;

  public IndexedIterator(IntIterator idIterator, IndexedStringPool stringPool) {
    this.idIterator = idIterator;
    this.stringPool = stringPool;
  }

  @Override
  public boolean hasNext() {
    return idIterator.hasNext();
  }

  @Override
  public String next() {
    return stringPool.get(idIterator.nextInt());
  }

  public static Iterable<String> createIterable(IntIterable idIterable, IndexedStringPool stringPool) {
    // Each call to iterator() asks idIterable for a fresh id iterator, so the returned Iterable
    // can be walked more than once.
    return () -> new IndexedIterator(idIterable.iterator(), stringPool);
  }
}
