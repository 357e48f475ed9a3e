/*
 * Declares a big list of points kept as separate longitude and latitude values. Each value can be
 * read or written by index alone, or by index together with a solution number. resize takes both a
 * new size and a number of solutions, and the add methods append one coordinate at a time.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.MemoryResource;

/**
 * A big list of 2D points, stored as longitude and latitude values.
 */
public interface BigPoint2DList extends MemoryResource, Cloneable {

    void resize(long newSize, int numSolutions);

    void setPointSolution(long index, int solution, Point2D point);

    void setPointSolution(long index, Point2D point);

    BigPoint2DList clone();

    double getLongitude(long index);

    double getLongitude(long index, int solution);

    double getLatitude(long index);

    double getLatitude(long index, int solution);

    void setLongitude(long index, double longitude);

    void setLongitude(long index, int solution, double longitude);

    void setLatitude(long index, double latitude);

    void setLatitude(long index, int solution, double latitude);

    void addLongitude(double longitude);

    void addLatitude(double latitude);

    long size();
}
