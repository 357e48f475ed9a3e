/*
 * Holds one int per index, backed either by an IntArray or, for heterogeneous graphs, by a
 * LongArray whose slots are narrowed to int on read. Only one of the two arrays is set at a time,
 * and get, set, fill, size and clone all branch on which one is non-null. createProperty chooses
 * the backing from graph.isHeterogeneous(). The heterogeneous form also carries the graph's vertex
 * table dictionaries, which clone and copy pass along as clones. Properties built from a size
 * start with every entry at -1.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.Pair;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableDictionary;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithPropertiesDictionary;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class NodeProperty extends
        GraphProperty<IntArray, GmVertexTable, GmVertexTableWithProperties, GmVertexTableDictionary, GmVertexTableWithPropertiesDictionary>
        implements GmNodeProperty {


    @Deprecated
    public NodeProperty(long n) {
        // Uses the default data structure factory and otherwise behaves as the factory-taking
        // constructor below.
        this(DataStructureFactoryUtils.getDataStructureFactory(), n);
    }

    public NodeProperty(DataStructureFactory dsFactory, long n) {
        this(dsFactory.allocateIntArray(n));
        // Every slot from 0 up to n is set to -1, so a new property reads -1 until it is written.
        ArrayUtils.fillSequential(array, -1, 0, n);
    }

    public NodeProperty(DataStructureFactory dsFactory, GmGraph graph, long n) {
        // A plain graph supplies only its vertex table dictionary, so the with-properties slot
        // gets a new, empty dictionary.
        this(dsFactory, new Pair<>(new GmVertexTableWithPropertiesDictionary(),
                graph.getVertexTableDictionary()), n);
    }

    public NodeProperty(DataStructureFactory dsFactory, GmGraphWithProperties graph, long n) {
        this(dsFactory, getVertexTableDictionaries(graph), n);
    }

    private NodeProperty(DataStructureFactory dsFactory,
                         Pair<GmVertexTableWithPropertiesDictionary, GmVertexTableDictionary> dicts, long n) {
        // NO_INIT is acceptable because the fill that follows overwrites all n slots with -1
        // before the property is used.
        this(
                dicts.getFirst(), dicts.getSecond(), null, dsFactory.allocateLongArray(n, Initialize.NO_INIT)
        );
        ArrayUtils.fillSequential(heterogeneousArray, -1, 0, n);
    }

    public NodeProperty(IntArray array) {
        // Wrapping an existing IntArray gives the homogeneous form with new empty dictionaries,
        // and the array keeps its current contents.
        this(new GmVertexTableWithPropertiesDictionary(), new GmVertexTableDictionary(), array, null);
    }

    private NodeProperty(
                GmVertexTableWithPropertiesDictionary tWithPropsDict,
                GmVertexTableDictionary tDict,
                IntArray array,
                LongArray heterogeneousArray
    ) {
        super(tWithPropsDict, tDict, array, heterogeneousArray);
    }

    private static Pair<GmVertexTableWithPropertiesDictionary, GmVertexTableDictionary>
    getVertexTableDictionaries(GmGraphWithProperties graph) {
        // The with-properties dictionary comes from the graph, while the plain one comes from its
        // underlying graph; they are paired in the first, second order the private constructor
        // reads.
        GmVertexTableDictionary tDictionaryH = graph.getGraph().getVertexTableDictionary();
        return new Pair<>(graph.getVertexTableWithPropertiesDictionary(), tDictionaryH);
    }

    public static NodeProperty createProperty(GmGraphWithProperties graph, long numItems, DataStructureFactory dsFactory) {
        // For example, a heterogeneous graph yields a LongArray-backed property carrying its
        // dictionaries, and any other graph yields a plain IntArray of numItems slots; both start
        // at -1.
        if (graph.isHeterogeneous()) {
            return new NodeProperty(dsFactory, graph, numItems);
        } else {
            return new NodeProperty(dsFactory, numItems);
        }
    }

    @Override
    public final int get(long idx) {
        // In the heterogeneous case the long is cast to int. Values written by set were widened
        // from int, so they read back unchanged.
        return array != null ? array.get(idx) : (int) heterogeneousArray.get(idx);
    }

    @Override
    public final void set(long idx, int val) {
        if (array != null) {
            array.set(idx, val);
        } else {
            heterogeneousArray.set(idx, val);
        }
    }

    @Override
    public Integer GET(long idx) {
        return get(idx);
    }

    /**
     * Unboxes val, so a null Integer raises a NullPointerException.
     */
    @Override
    public void SET(long idx, Integer val) {
        set(idx, val);
    }

    @Override
    public void fill(Integer val, long fromIndex, long toIndex) {
        if (array != null) {
            ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
        } else {
            ArrayUtils.fillSequential(heterogeneousArray, val, fromIndex, toIndex);
        }
    }

    @Override
    public final long size() {
        return array != null ? array.length() : heterogeneousArray.length();
    }

    @Override
    public NodeProperty clone() {
        // A heterogeneous clone gets its own copies of the dictionaries. The with-properties one
        // may be null and then stays null, while tableDictionary is cloned unconditionally.
        if (heterogeneousArray != null) {
            GmVertexTableWithPropertiesDictionary tDictT = tableWithPropertiesDictionary != null
                    ? tableWithPropertiesDictionary.clone()
                    : null;
            GmVertexTableDictionary tDictH = tableDictionary.clone();
            return new NodeProperty(tDictT, tDictH, null, heterogeneousArray.clone());
        } else {
            // A homogeneous clone goes through the public constructor, which attaches fresh empty
            // dictionaries.
            return new NodeProperty(array.clone());
        }
    }

    @Override
    public void copy(long from, GmProperty<Integer> o, long to, long len) {
        // Only an exact NodeProperty is accepted.
        if (o.getClass() != NodeProperty.class) {
            throw new IllegalArgumentException();
        }
        NodeProperty other = (NodeProperty) o;
        // Both sides must use the same backing kind, since only the matching array is copied
        // below.
        if (this.supportsHeterogeneous() != other.supportsHeterogeneous()) {
            throw new IllegalStateException("tried to perform copy between heterogeneous vertex property and homogeneous");
        }
        // Entries go from this property, starting at from, into o, starting at to. Before that,
        // the other's dictionaries are replaced by clones of this property's.
        if (heterogeneousArray != null) {
            other.tableDictionary = tableDictionary.clone();
            // If this property has no with-properties dictionary, the other keeps its own.
            if (tableWithPropertiesDictionary != null) {
                other.tableWithPropertiesDictionary = tableWithPropertiesDictionary.clone();
            }
            ArrayUtils.arrayCopySequential(heterogeneousArray, from, other.heterogeneousArray, to, len);
        } else {
            ArrayUtils.arrayCopySequential(array, from, other.array, to, len);
        }
    }

    @Override
    public PropertyType getType() {
        return PropertyType.VERTEX;
    }
}
