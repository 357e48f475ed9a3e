/*
 * Checks CasterFactory casts between property types on constant operands, passing null where a
 * cast method takes an evaluation context. Each case builds a caster from a source type, a target
 * type and a ConstantNode, then calls the cast method for the target type.
 */
package oracle.pgx.filter.cast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.ConstantNode;

import org.junit.jupiter.api.Test;

/**
 * Casts between property types on constants (which need no evaluation context).
 */
class CasterFactoryTest {

  private static AbstractCaster caster(PropertyType from, PropertyType to, ConstantNode value) {
    return CasterFactory.createCaster(from, to, value);
  }

  @Test
  void numericAndStringCasts() {
    assertEquals("42", caster(PropertyType.INTEGER, PropertyType.STRING, new ConstantNode(42)).castToString(null));
    // Surrounding blanks are ignored when a string is read as a number, but text that is not a
    // number, such as "two", is refused with UnsupportedOperationException.
    assertEquals(2.5, caster(PropertyType.STRING, PropertyType.DOUBLE, new ConstantNode(" 2.5 ")).castToDouble(null));
    // A double becomes an int by dropping the fraction toward zero, so -2.9 gives -2, not -3.
    assertEquals(-2, caster(PropertyType.DOUBLE, PropertyType.INTEGER, new ConstantNode(-2.9)).castToInt(null));
    assertEquals(7L, caster(PropertyType.STRING, PropertyType.LONG, new ConstantNode("7")).castToLong(null));
    assertEquals(true, caster(PropertyType.STRING, PropertyType.BOOLEAN, new ConstantNode("true")).castToBoolean(null));
    assertThrows(UnsupportedOperationException.class,
        () -> caster(PropertyType.STRING, PropertyType.DOUBLE, new ConstantNode("two")).castToDouble(null));
  }

  @Test
  void doubleToIntRefusesOnlyValuesOutsideTheIntRange() {
    // 2147483647.0 and -2147483648.0 are exactly the int maximum and minimum and pass;
    // 2147483648.0, one above the maximum, is refused rather than wrapped.
    for (double value : new double[] {2147483647.0, -2147483648.0}) {
      assertEquals((int) value, caster(PropertyType.DOUBLE, PropertyType.INTEGER, new ConstantNode(value)).castToInt(null));
    }
    assertThrows(UnsupportedOperationException.class,
        () -> caster(PropertyType.DOUBLE, PropertyType.INTEGER, new ConstantNode(2147483648.0)).castToInt(null));
  }

  @Test
  void temporalCasts() {
    // A LOCAL_DATE cast yields the int epoch day; from a timestamp the time is dropped, so 23:59
    // on 2020-02-29 stays on that day.
    assertEquals((int) LocalDate.of(2020, 2, 29).toEpochDay(),
        caster(PropertyType.STRING, PropertyType.LOCAL_DATE, new ConstantNode("2020-02-29")).castToLocalDate(null));
    assertEquals((int) LocalDate.of(2020, 2, 29).toEpochDay(), caster(PropertyType.TIMESTAMP,
        PropertyType.LOCAL_DATE, new ConstantNode(LocalDateTime.of(2020, 2, 29, 23, 59))).castToLocalDate(null));
    // A space between date and time is accepted in zoned timestamp text.
    assertEquals(OffsetDateTime.of(2020, 2, 29, 10, 30, 0, 0, ZoneOffset.ofHours(2)),
        caster(PropertyType.STRING, PropertyType.TIMESTAMP_WITH_TIMEZONE, new ConstantNode("2020-02-29 10:30:00+02:00"))
            .castToTimestampWithTimezone(null));
    // A TIME of 10:30 is written as 10:30, with no seconds field.
    assertEquals("10:30",
        caster(PropertyType.TIME, PropertyType.STRING, new ConstantNode(LocalTime.of(10, 30))).castToString(null));
    assertThrows(IllegalArgumentException.class,
        () -> caster(PropertyType.STRING, PropertyType.LOCAL_DATE, new ConstantNode("2020-02-30")).castToLocalDate(null));
  }

  @Test
  void castBetweenUnrelatedTypesIsRefused() {
    // The unsupported pair is refused by createCaster itself, before any cast method is called.
    assertThrows(UnsupportedOperationException.class,
        () -> caster(PropertyType.BOOLEAN, PropertyType.TIME, new ConstantNode(true)));
  }
}
