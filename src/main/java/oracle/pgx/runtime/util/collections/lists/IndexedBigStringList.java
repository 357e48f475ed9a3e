/*
 * Stores strings as int ids in a BigIntList, with an IndexedStringPool mapping ids to strings. set
 * and add put the string in the pool and store the returned id, while get resolves the id through
 * the pool. iterator wraps the id iterator in an IndexedIterator so callers see strings. clear,
 * resize, swap and close act only on the id list and leave the pool as it is.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import oracle.pgx.runtime.string.IndexedIterator;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class IndexedBigStringList implements BigStringList
{
    /**
     * Rough bytes per pooled string, used only for the estimate in getSizeInBytes.
     */
    private static final int ESTIMATED_STRING_SIZE = 16;
    private final BigIntList list;
    private final IndexedStringPool stringPool;

    public IndexedBigStringList(DataStructureFactory dataStructureFactory, IndexedStringPool stringPool)
    {
        this.list = new BigIntSegmentList(dataStructureFactory);
        this.stringPool = stringPool;
    }

    /**
     * Uses the given id list and pool as they are, so ids already in the list must resolve in that
     * pool.
     */
    public IndexedBigStringList(BigIntList list, IndexedStringPool stringPool)
    {
        this.list = list;
        this.stringPool = stringPool;
    }


    @Override
    public void clear()
    {
        list.clear();
    }

    @Override
    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    @Override
    public long size()
    {
        return list.size();
    }

    @Override
    public Iterator<String> iterator()
    {
        return new IndexedIterator(list.iterator(), stringPool);
    }

    /**
     * Yields raw pool ids rather than strings; getIndex gives the same id for a single position.
     */
    public IntIterator indexIterator()
    {
        return list.iterator();
    }

    @Override
    public void reserve(long size)
    {
        list.reserve(size);
    }

    @Override
    public void resize(long newSize, boolean initialize)
    {
        list.resize(newSize, initialize);
    }

    @Override
    public IndexedBigStringList clone()
    {
        // Both the id list and the pool are cloned, so strings added to the copy go into the
        // copy's own pool.
        return new IndexedBigStringList(list.clone(), stringPool.clone());
    }

    @Override
    public void close()
    {
        // Only the id list is closed; the pool is not touched.
        list.close();
    }

    @Override
    public long getSizeInBytes()
    {
        // Example: an id list reporting 4000 bytes with 100 pooled strings gives 4000 + 100 * 16 =
        // 5600.
        return list.getSizeInBytes() + stringPool.size() * ESTIMATED_STRING_SIZE;
    }

    @Override
    public void swap(long a, long b)
    {
        list.swap(a, b);
    }

    @Override
    public void set(long index, String element)
    {
        int id = stringPool.put(element);
        list.set(index, id);
    }

    @Override
    public String get(long index)
    {
        return stringPool.get(list.get(index));
    }

    public int getIndex(long index)
    {
        return list.get(index);
    }

    @Override
    public void add(String element)
    {
        int id = stringPool.put(element);
        list.add(id);
    }

    @Override
    public void addAll(Collection<String> collection)
    {
        // Adds in the collection's iteration order, doing one pool put per element.
        collection.forEach(this::add);
    }

    /**
     * Scans the id list, so only strings currently held by this list count as contained.
     */
    @Override
    public boolean contains(String element)
    {
        IntIterator it = list.iterator();
        while (it.hasNext()) {
            if (Objects.equals(stringPool.get(it.nextInt()), element)) {
                return true;
            }
        }
        return false;
    }
}
