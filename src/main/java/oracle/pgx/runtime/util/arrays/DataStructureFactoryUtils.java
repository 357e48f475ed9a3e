package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.arrays.impl.JavaDataStructureFactory;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

/**
 * Holds the two shared factory instances; on-heap uses Java arrays, off-heap uses UnsafeUtils
 * memory.
 */
public final class DataStructureFactoryUtils {

    public static final DataStructureFactory ON_HEAP_FACTORY = new JavaDataStructureFactory();

    public static final DataStructureFactory OFF_HEAP_FACTORY = new UnsafeDataStructureFactory();

    /**
     * @return the default {@code DataStructureFactory} to be used
     */
    public static DataStructureFactory getDataStructureFactory() {
        // Callers without an explicit choice always get off-heap storage and must free what they
        // allocate.
        return OFF_HEAP_FACTORY;
    }

    private DataStructureFactoryUtils() {
        // hide constructor of utility class
    }
}
