/*
 * Tests the extract, flatten and project-with-rename transformations of row tables against a
 * four-row table that has an integer column and a two-dimensional vector column. Each test builds
 * its input with table(), runs transform with the shared factory and reads the result back through
 * column(). column() turns vectors into lists, so assertEquals compares values element by element.
 * The runtime is started once before all tests and shut down after them, and every table is closed
 * by try-with-resources.
 */
package oracle.pgx.runtime.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableTransformationTest {

  /**
   * Assigned in start() only after the runtime is up, then shared by every table and
   * transformation in the class.
   */
  private static DataStructureFactory factory;

  @BeforeAll
  static void start() {
    PgxRuntime.start();
    factory = DataStructureFactoryUtils.getDataStructureFactory();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** Four rows: column "a" holds 0, 10, 20, 30 and the 2-vector column "v" holds (i, -i). */
  @SuppressWarnings("unchecked")
  private static GmRowTableWithProperties table() {
    GmRowTable rows = new GmRowTable(factory);
    // The row count must match the size of the properties allocated below, 4, so that every row
    // has a value in each column.
    rows.overrideNumRows(4);
    GmProperty<Integer> a = (GmProperty<Integer>) JavaPropertyFactory.allocatePropertyForSize(factory,
        PropertyType.INTEGER, 4);
    GmProperty<Vect<Integer>> v = (GmProperty<Vect<Integer>>) JavaPropertyFactory.allocatePropertyForSizeAndDimension(
        factory, PropertyType.INTEGER, 4, 2);
    for (int i = 0; i < 4; i++) {
      a.SET(i, 10 * i);
      // Row i of the vector column gets (i, -i); for example, row 2 holds (2, -2).
      v.GET(i).set(0, i);
      v.GET(i).set(1, -i);
    }
    PropertyMap columns = new PropertyMap();
    columns.put("a", a);
    columns.put("v", v);
    return new GmRowTableWithProperties(rows, columns);
  }

  private static List<Object> column(GmRowTableWithProperties table, String name) {
    GmProperty<?> property = table.getPropertyByName(name);
    Object[] values = new Object[(int) property.size()];
    for (int i = 0; i < values.length; i++) {
      Object value = property.GET(i);
      // A Vect becomes an immutable List of its components, so a vector row compares by value; row
      // 3 of "v" reads as [3, -3].
      values[i] = value instanceof Vect ? List.of(((Vect<?>) value).toArray()) : value;
    }
    return List.of(values);
  }

  @Test
  void extractRowsFromTheTopOrTheBottom() {
    // The bottom extraction with count 3 keeps the last three of the four rows (a = 10, 20, 30).
    // The top extraction asks for 10 rows and gets all four. It runs on its own fresh table.
    try (GmRowTableWithProperties input = table();
         GmRowTableWithProperties bottom = new ExtractTableTransformation(false, false, 3).transform(factory, input);
         GmRowTableWithProperties top = new ExtractTableTransformation(true, true, 10).transform(factory, table())) {
      assertEquals(3, bottom.getEntityTable().numRows());
      assertEquals(List.of(10, 20, 30), column(bottom, "a"));
      assertEquals(List.of(List.of(1, -1), List.of(2, -2), List.of(3, -3)), column(bottom, "v"));
      // The source table still holds all four rows after the extraction.
      assertEquals(List.of(0, 10, 20, 30), column(input, "a"));
      assertEquals(List.of(0, 10, 20, 30), column(top, "a"));
    }
  }

  @Test
  void flattenVectorColumns() {
    try (GmRowTableWithProperties input = table();
         GmRowTableWithProperties flat = new FlattenTableTransformation(false, Set.of("v")).transform(factory, input)) {
      // Flattening replaces "v" with one scalar column per dimension, named with the suffixes _0
      // and _1, and leaves "a" as it is.
      assertEquals(Set.of("a", "v_0", "v_1"), flat.getPropertiesWithNames().keySet());
      // The second component of row i is -i, so v_1 reads 0, -1, -2, -3.
      assertEquals(List.of(0, -1, -2, -3), column(flat, "v_1"));
      assertEquals(List.of(0, 10, 20, 30), column(flat, "a"));
      // Asking to flatten "a", which is not a vector column, fails with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class,
          () -> new FlattenTableTransformation(false, Set.of("a")).transform(factory, input));
    }
  }

  @Test
  void projectAndRenameColumns() {
    // Insertion order of the LinkedHashMap sets the output column order: "v" is renamed to "w" and
    // put first, then "a" is renamed to "b".
    LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
    mapping.put("v", "w");
    mapping.put("a", "b");
    try (GmRowTableWithProperties input = table();
         GmRowTableWithProperties projected = new TableProjectionTransformation(true, mapping).transform(factory,
             input)) {
      // The result keeps the mapping order w, b and not the input order a, v.
      assertEquals(List.of("w", "b"), List.copyOf(projected.getPropertiesWithNames().keySet()));
      assertEquals(List.of(0, 10, 20, 30), column(projected, "b"));
    }
    try (GmRowTableWithProperties input = table()) {
      // Projecting the column "x", which the table lacks, fails with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class,
          () -> new TableProjectionTransformation(false, new LinkedHashMap<>(java.util.Map.of("x", "y")))
              .transform(factory, input));
    }
  }
}
