/*
 * Turns vectors into delimited text and splits a vector property into one scalar property per
 * component. flattenVectorProperty chooses a typed routine from the property's component type.
 * Each routine runs Parallel.foreach over rows 0 to numRows: threadInit casts the raw arguments
 * once per thread into a typed state that holds the vector property's backing array and the
 * per-component targets, and doSegment copies the rows in its segment. A vector property's backing
 * array stores row i's components at i * dimension through i * dimension + dimension - 1, so
 * component d of row i lands at index i of target d.
 */
package oracle.pgx.runtime.util.vectors;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class VectHelpers {

  /**
   * Prints each component with Objects.toString and joins the results with the single delimiter,
   * adding no brackets: components 1, 2, 3 with ',' give "1,2,3".
   */
  public static String coordinatesToString(Vect<?> vector, Character vectorComponentDelimiter) {
    List<String> componentStrings = Arrays.stream(vector.toArray()).map(Objects::toString)
        .collect(Collectors.toList());
    return String.join(Character.toString(vectorComponentDelimiter), componentStrings);
  }

  /**
   * flattenedProperties must hold at least dimension entries whose class matches the component
   * type, each accepting indices below numRows; the typed routines cast them without checking.
   */
  public static void flattenVectorProperty(long numRows, int dimension,
      GmProperty<Vect<?>> vectProperty, GmProperty[] flattenedProperties) {
    // A vector property reports its component type here, LONG for LongVectProperty, and that alone
    // selects the routine.
    PropertyType vectorComponentType = vectProperty.getType();

    switch (vectorComponentType) {
      case INTEGER:
        flattenIntVectorProperty(numRows, dimension, vectProperty, flattenedProperties);
        break;
      case LONG:
        flattenLongVectorProperty(numRows, dimension, vectProperty, flattenedProperties);
        break;
      case FLOAT:
        flattenFloatVectorProperty(numRows, dimension, vectProperty, flattenedProperties);
        break;
      case DOUBLE:
        flattenDoubleVectorProperty(numRows, dimension, vectProperty, flattenedProperties);
        break;
      // Any other component type is rejected before copying starts.
      default:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("INVALID_VECTOR_TYPE", vectorComponentType));
    }
  }

  /**
   * Per-thread state: A is the vector property's backing array type and B the scalar target type.
   * Both fields are set once in threadInit and only read in doSegment.
   */
  private static class VectorFlatteningThreadState<A, B> {
    final A vectPropertyBackingArray;
    final B[] flattenedProperties;

    public VectorFlatteningThreadState(A vectPropertyBackingArray, B[] flattenedProperties) {
      this.vectPropertyBackingArray = vectPropertyBackingArray;
      this.flattenedProperties = flattenedProperties;
    }
  }

  /**
   * Takes the backing array straight from the IntVectProperty, so doSegment reads components by
   * flat index rather than through Vect objects.
   */
  private static final class IntVectorFlatteningThreadState
      extends VectorFlatteningThreadState<IntArray, GmIntegerProperty> {
    public IntVectorFlatteningThreadState(IntVectProperty vectProperty,
        GmIntegerProperty[] flattenedProperties) {
      super(vectProperty.getBackingArray(), flattenedProperties);
    }
  }

  private static void flattenIntVectorProperty(long numRows, int dimension,
      GmProperty<?> rawVectProperty, GmProperty[] rawFlattenedProperties) {
    // The casts run inside threadInit, so a vector property or target of the wrong class fails
    // there rather than during dispatch.
    Parallel.foreach(
        new ThreadPool.ForEachLongWithState<IntVectorFlatteningThreadState>(numRows) {
          @Override
          public IntVectorFlatteningThreadState threadInit() {
            IntVectProperty vectProperty = (IntVectProperty) rawVectProperty;
            // Copies the first dimension entries into a typed array, so doSegment calls set
            // without casting each value.
            GmIntegerProperty[] flattenedProperties = new GmIntegerProperty[dimension];
            for (int d = 0; d < dimension; d++) {
              flattenedProperties[d] = (GmIntegerProperty) rawFlattenedProperties[d];
            }
            return new IntVectorFlatteningThreadState(vectProperty, flattenedProperties);
          }

          @Override
          public void doSegment(long from, long to, IntVectorFlatteningThreadState state) {
            IntArray vectPropertyBackingArray = state.vectPropertyBackingArray;
            GmIntegerProperty[] flattenedProperties = state.flattenedProperties;

            // Row i writes only index i of each target, so no two segments write the same slot.
            for (long i = from; i < to; i++) {
              for (int d = 0; d < dimension; d++) {
                // With dimension 3, row 2, component 1 is read from flat index 2 * 3 + 1 = 7.
                flattenedProperties[d].set(i, vectPropertyBackingArray.get(i * dimension + d));
              }
            }
          }
        });
  }

  /**
   * Same as the int state, over LongArray and GmLongProperty.
   */
  private static final class LongVectorFlatteningThreadState
      extends VectorFlatteningThreadState<LongArray, GmLongProperty> {
    public LongVectorFlatteningThreadState(LongVectProperty vectProperty,
        GmLongProperty[] flattenedProperties) {
      super(vectProperty.getBackingArray(), flattenedProperties);
    }
  }

  /**
   * Long counterpart of flattenIntVectorProperty. The vector property must be a LongVectProperty,
   * whose get offsets index * dimension components, the same layout that i * dimension + d reads.
   */
  private static void flattenLongVectorProperty(long numRows, int dimension,
      GmProperty<?> rawVectProperty, GmProperty[] rawFlattenedProperties) {
    Parallel.foreach(
        new ThreadPool.ForEachLongWithState<LongVectorFlatteningThreadState>(numRows) {
          @Override
          public LongVectorFlatteningThreadState threadInit() {
            LongVectProperty vectProperty = (LongVectProperty) rawVectProperty;
            GmLongProperty[] flattenedProperties = new GmLongProperty[dimension];
            for (int d = 0; d < dimension; d++) {
              flattenedProperties[d] = (GmLongProperty) rawFlattenedProperties[d];
            }

            return new LongVectorFlatteningThreadState(vectProperty, flattenedProperties);
          }

          @Override
          public void doSegment(long from, long to, LongVectorFlatteningThreadState state) {
            LongArray vectPropertyBackingArray = state.vectPropertyBackingArray;
            GmLongProperty[] flattenedProperties = state.flattenedProperties;

            for (long i = from; i < to; i++) {
              for (int d = 0; d < dimension; d++) {
                flattenedProperties[d].set(i, vectPropertyBackingArray.get(i * dimension + d));
              }
            }
          }
        });
  }

  /**
   * Same as the int state, over FloatArray and GmFloatProperty.
   */
  private static final class FloatVectorFlatteningThreadState
      extends VectorFlatteningThreadState<FloatArray, GmFloatProperty> {
    public FloatVectorFlatteningThreadState(FloatVectProperty vectProperty,
        GmFloatProperty[] flattenedProperties) {
      super(vectProperty.getBackingArray(), flattenedProperties);
    }
  }

  /**
   * Float counterpart of flattenIntVectorProperty; the vector property must be a FloatVectProperty
   * and every used target a GmFloatProperty.
   */
  private static void flattenFloatVectorProperty(long numRows, int dimension,
      GmProperty<?> rawVectProperty, GmProperty[] rawFlattenedProperties) {
    Parallel.foreach(
        new ThreadPool.ForEachLongWithState<FloatVectorFlatteningThreadState>(numRows) {
          @Override
          public FloatVectorFlatteningThreadState threadInit() {
            FloatVectProperty vectProperty = (FloatVectProperty) rawVectProperty;
            GmFloatProperty[] flattenedProperties = new GmFloatProperty[dimension];
            for (int d = 0; d < dimension; d++) {
              flattenedProperties[d] = (GmFloatProperty) rawFlattenedProperties[d];
            }
            return new FloatVectorFlatteningThreadState(vectProperty, flattenedProperties);
          }

          @Override
          public void doSegment(long from, long to, FloatVectorFlatteningThreadState state) {
            FloatArray vectPropertyBackingArray = state.vectPropertyBackingArray;
            GmFloatProperty[] flattenedProperties = state.flattenedProperties;

            for (long i = from; i < to; i++) {
              for (int d = 0; d < dimension; d++) {
                flattenedProperties[d].set(i, vectPropertyBackingArray.get(i * dimension + d));
              }
            }
          }
        });
  }

  /**
   * Same as the int state, over DoubleArray and GmDoubleProperty.
   */
  private static final class DoubleVectorFlatteningThreadState
      extends VectorFlatteningThreadState<DoubleArray, GmDoubleProperty> {
    public DoubleVectorFlatteningThreadState(DoubleVectProperty vectProperty,
        GmDoubleProperty[] flattenedProperties) {
      super(vectProperty.getBackingArray(), flattenedProperties);
    }
  }

  /**
   * Double counterpart of flattenIntVectorProperty; the vector property must be a
   * DoubleVectProperty and every used target a GmDoubleProperty.
   */
  private static void flattenDoubleVectorProperty(long numRows, int dimension,
      GmProperty<?> rawVectProperty, GmProperty[] rawFlattenedProperties) {
    Parallel.foreach(new ThreadPool.ForEachLongWithState<DoubleVectorFlatteningThreadState>(numRows) {
      @Override
      public DoubleVectorFlatteningThreadState threadInit() {
        DoubleVectProperty vectProperty = (DoubleVectProperty) rawVectProperty;
        GmDoubleProperty[] flattenedProperties = new GmDoubleProperty[dimension];
        for (int d = 0; d < dimension; d++) {
          flattenedProperties[d] = (GmDoubleProperty) rawFlattenedProperties[d];
        }
        return new DoubleVectorFlatteningThreadState(vectProperty, flattenedProperties);
      }

      @Override
      public void doSegment(long from, long to, DoubleVectorFlatteningThreadState state) {
        DoubleArray vectPropertyBackingArray = state.vectPropertyBackingArray;
        GmDoubleProperty[] flattenedProperties = state.flattenedProperties;

        for (long i = from; i < to; i++) {
          for (int d = 0; d < dimension; d++) {
            // Values pass from a DoubleArray to a GmDoubleProperty, so no numeric conversion
            // happens.
            flattenedProperties[d].set(i, vectPropertyBackingArray.get(i * dimension + d));
          }
        }
      }
    });
  }
}
