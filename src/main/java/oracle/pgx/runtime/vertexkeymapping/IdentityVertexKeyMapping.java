package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.Graph;
import oracle.pgx.runtime.VertexTable;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A {@link VertexKeyMapping} implementation which implements an unbounded
 * identity mapping, i.e., an any vertex id {@code i} corresponds to key {@code k == i}.
 * <p>
 * This class is intended as a very efficient identity mapping which has the same
 * interface as {@link IntVertexKeyMappingImpl} but actually needs only a few bytes.
 *
 * @see IntVertexKeyMappingImpl
 */
public final class IdentityVertexKeyMapping implements IntVertexKeyMapping {

  private final int numVertices;

  public IdentityVertexKeyMapping(int numVertices) {
    this.numVertices = numVertices;
  }

  /**
   * begin holds one more entry than there are vertices, e.g. length 5 gives 4 vertices; an empty
   * array gives -1, so every id is out of bounds.
   */
  public IdentityVertexKeyMapping(long[] begin) {
    this(begin.length - 1);
  }

  public IdentityVertexKeyMapping(Graph graph) {
    this(graph.numNodes());
  }

  public IdentityVertexKeyMapping(VertexTable vertexTable) {
    this(vertexTable.numVertices());
  }

  @Override
  public IdentityVertexKeyMapping clone() {
    return new IdentityVertexKeyMapping(this.numVertices);
  }

  @Override
  public IdentityVertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int newSize) {
    // The factory is not used; newSize simply becomes the vertex count.
    return new IdentityVertexKeyMapping(newSize);
  }

  @Override
  public IdType getType() {
    return IdType.INTEGER;
  }

  @Override
  public Object idToKey(int id) {
    // Unknown ids throw here, while keyToId and keyToIntId return -1 instead.
    if (isOutOfBounds(id)) {
      throw new IndexOutOfBoundsException("Invalid vertex id: " + id);
    }
    return id;
  }

  @Override
  public void addMapping(Object key, int id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int idToIntKey(int id) {
    if (isOutOfBounds(id)) {
      throw new IndexOutOfBoundsException("Invalid vertex id: " + id);
    }
    return id;
  }

  @Override
  public int keyToIntId(Object key) {
    // Only Integer keys are accepted; a Long throws ClassCastException and null throws
    // NullPointerException.
    int intKey = (Integer) key;
    return isOutOfBounds(intKey) ? -1 : intKey;
  }

  private boolean isOutOfBounds(int id) {
    // Valid ids are [0, numVertices); negative values are always out of bounds.
    return id < 0 || id >= this.numVertices;
  }

  @Override
  public int keyToId(int key) {
    return isOutOfBounds(key) ? -1 : key;
  }

  @Override
  public int getKeyCountInt() {
    return this.numVertices;
  }

  @Override
  public long getSizeInBytes() {
    // Only the single int field is counted.
    return 4L;
  }

  @Override
  public boolean isIdentityKeyMapping() {
    return true;
  }

  /**
   * An identity mapping which is unbounded {@code Integer.MAX_VALUE} vertices.
   * NOTE: do not use as part of a graph because the actual number of vertices is usually bounded by the size of the node/edge arrays.
   */
  public static final IdentityVertexKeyMapping UNBOUND_MAPPING = new IdentityVertexKeyMapping(Integer.MAX_VALUE);
}
