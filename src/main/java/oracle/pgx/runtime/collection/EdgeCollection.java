/*
 * A long collection whose iterator is narrowed to EdgeIterator.
 */
package oracle.pgx.runtime.collection;

public interface EdgeCollection extends LongCollection {

    @Override
    EdgeIterator iterator();
}
