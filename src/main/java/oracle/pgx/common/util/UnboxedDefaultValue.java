package oracle.pgx.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * The default value of a property, readable as the primitive or object the property stores. Where no default is
 * given, the default of the property type is used (for a VERTEX property, the one of its key type); a getter of
 * another type than the value's returns the default of that type, never null.
 */
public final class UnboxedDefaultValue {

  private final Object value;

  public UnboxedDefaultValue(PropertyType type, Object presetDefault) {
    // A given default always wins; only a null presetDefault falls back to the default of the
    // property type.
    this.value = presetDefault != null ? presetDefault : type.getDefaultValue();
  }

  public UnboxedDefaultValue(PropertyType type, IdType vertexKeyType, Object presetDefault) {
    // Only a VERTEX property with a known key type swaps to the key's property type; with a null
    // key type it stays VERTEX.
    this(type == PropertyType.VERTEX && vertexKeyType != null ? IdType.toPropertyType(vertexKeyType) : type,
        presetDefault);
  }

  private <T> T get(Class<T> c, PropertyType type) {
    // A value of another class never causes a cast error: the default of the requested type is
    // returned instead.
    return c.isInstance(value) ? c.cast(value) : c.cast(type.getDefaultValue());
  }

  private Number getNumber() {
    // Any non-numeric value reads as 0 in every numeric getter, e.g. a string default makes
    // getInt() return 0.
    return value instanceof Number ? (Number) value : 0;
  }

  public int getInt() {
    return getNumber().intValue();
  }

  public long getLong() {
    return getNumber().longValue();
  }

  public float getFloat() {
    return getNumber().floatValue();
  }

  public double getDouble() {
    return getNumber().doubleValue();
  }

  public boolean getBoolean() {
    return get(Boolean.class, PropertyType.BOOLEAN);
  }

  public String getString() {
    return get(String.class, PropertyType.STRING);
  }

  public Date getDate() {
    return get(Date.class, PropertyType.DATE);
  }

  public LocalDate getLocalDate() {
    return get(LocalDate.class, PropertyType.LOCAL_DATE);
  }

  public LocalTime getTime() {
    return get(LocalTime.class, PropertyType.TIME);
  }

  public LocalDateTime getTimestamp() {
    return get(LocalDateTime.class, PropertyType.TIMESTAMP);
  }

  public OffsetTime getTimeWithTimezone() {
    return get(OffsetTime.class, PropertyType.TIME_WITH_TIMEZONE);
  }

  public OffsetDateTime getTimestampWithTimezone() {
    return get(OffsetDateTime.class, PropertyType.TIMESTAMP_WITH_TIMEZONE);
  }

  public Point2D getPoint() {
    return get(Point2D.class, PropertyType.POINT2D);
  }

  @SuppressWarnings("unchecked")
  public Set<String> getStringSet() {
    // The raw Set is cast without checking its elements.
    return get(Set.class, PropertyType.RO_STRING_SET);
  }
}
