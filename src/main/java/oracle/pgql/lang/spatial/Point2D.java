package oracle.pgql.lang.spatial;

import java.util.Locale;
import java.util.Objects;

/**
 * A point in two dimensions: x is the longitude and y the latitude.
 */
public class Point2D {

  private static final String WKT_PREFIX = "POINT";

  private final double x;

  private final double y;

  public Point2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /**
   * Parses the well-known text form {@code POINT(x y)}; the keyword is case-insensitive and spaces
   * may surround the parentheses.
   *
   * @throws IllegalArgumentException if the text is not a point in that form
   */
  public static Point2D fromWkt(String wkt) {
    String text = wkt.trim();
    // Locale.ROOT keeps the upper-casing fixed; in a Turkish locale "point" would not become
    // POINT.
    if (!text.toUpperCase(Locale.ROOT).startsWith(WKT_PREFIX)) {
      throw new IllegalArgumentException("not a WKT point: " + wkt);
    }
    text = text.substring(WKT_PREFIX.length()).trim();
    if (!text.startsWith("(") || !text.endsWith(")")) {
      throw new IllegalArgumentException("not a WKT point: " + wkt);
    }
    // Any run of whitespace separates the two numbers: " point ( 1.5  -2 ) " gives x 1.5 and y -2.
    // "POINT()" splits into one empty string and is rejected.
    String[] coordinates = text.substring(1, text.length() - 1).trim().split("\\s+");
    if (coordinates.length != 2) {
      throw new IllegalArgumentException("not a WKT point: " + wkt);
    }
    try {
      return new Point2D(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("not a WKT point: " + wkt, e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Point2D that = (Point2D) o;
    // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the hash built
    // by Objects.hash.
    return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y);
  }

  /**
   * Returns the well-known text form, {@code POINT(x y)}.
   */
  @Override
  public String toString() {
    // Double.toString output, such as 1.0E10 or -0.0, parses back through fromWkt to an equal
    // point.
    return WKT_PREFIX + "(" + x + " " + y + ")";
  }
}
