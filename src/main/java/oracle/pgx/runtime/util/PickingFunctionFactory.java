package oracle.pgx.runtime.util;

import oracle.pgx.common.mutations.PickingStrategyFunction;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Factory for {@link PickingFunction}s.
 */
public abstract class PickingFunctionFactory {

  /**
   * Dispatches on the property's declared type to the typed overload, and each cast relies on
   * getType() matching the concrete property class. Any other type is picked through compareTo if
   * its value class is Comparable; otherwise this throws IllegalStateException.
   */
  private PickingFunction createFor(GmProperty<?> pickProperty) {
    switch (pickProperty.getType()) {
      case INTEGER:
        return createFor((GmIntegerProperty) pickProperty);
      case LONG:
        return createFor((GmLongProperty) pickProperty);
      case FLOAT:
        return createFor((GmFloatProperty) pickProperty);
      case DOUBLE:
        return createFor((GmDoubleProperty) pickProperty);
      case BOOLEAN:
        return createFor((GmBooleanProperty) pickProperty);
      case STRING:
        return createFor((GmStringProperty) pickProperty);
      case DATE:
        return createFor((GmDateProperty) pickProperty);
      default:
        if (Comparable.class.isAssignableFrom(pickProperty.getType().getTypeClass())) {
          return createFallBack((GmProperty) pickProperty);
        } else {
          throw new IllegalStateException("Don't know how to compare type: " + pickProperty.getType());
        }
    }
  }

  /**
   * Returns a PickingFunction for edges.
   *
   * @param edgeKeyMapping edge key mapping needed by Max/MinPickingFunctionFactory
   * @return max/min picking function for edges
   */
  abstract PickingFunction getPickingFunction(EdgeKeyMapping edgeKeyMapping);

  /**
   * Returns a PickingFunction for int properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for int property
   */
  abstract PickingFunction createFor(GmIntegerProperty pickProperty);

  /**
   * Returns a PickingFunction for long properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for long property
   */
  abstract PickingFunction createFor(GmLongProperty pickProperty);

  /**
   * Returns a PickingFunction for float properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for float property
   */
  abstract PickingFunction createFor(GmFloatProperty pickProperty);

  /**
   * Returns a PickingFunction for double properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for double property
   */
  abstract PickingFunction createFor(GmDoubleProperty pickProperty);

  /**
   * Returns a PickingFunction for boolean properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for boolean property
   */
  abstract PickingFunction createFor(GmBooleanProperty pickProperty);

  /**
   * Returns a PickingFunction for string properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for string property
   */
  abstract PickingFunction createFor(GmStringProperty pickProperty);

  /**
   * Returns a PickingFunction for date properties.
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for date property
   */
  abstract PickingFunction createFor(GmDateProperty pickProperty);

  /**
   * Returns a PickingFunction for the properties of type not handled by the createFor methods
   *
   * @param pickProperty the property to pick by
   * @return max/min picking function for the property
   */
  abstract PickingFunction createFallBack(GmProperty<? extends Comparable> pickProperty);

  /**
   * Both factories are stateless, so one shared instance of each serves every call. The returned
   * lambdas capture only their argument.
   */
  private static final PickingFunctionFactory MIN_FACTORY = new MinPickingFunctionFactory();
  private static final PickingFunctionFactory MAX_FACTORY = new MaxPickingFunctionFactory();

  /**
   * Returns a PickingFunction for edges.
   *
   * @param pickingStrategyFunction the picking strategy function to use
   * @param edgeKeyMapping edge key mapping needed by Max/MinPickingFunctionFactory
   * @return max/min picking function for edges
   */
  public static PickingFunction getPickingFunction(PickingStrategyFunction pickingStrategyFunction,
      EdgeKeyMapping edgeKeyMapping) {
    PickingFunctionFactory pickingFunctionFactory = getPickingFunctionFactory(pickingStrategyFunction);
    return pickingFunctionFactory.getPickingFunction(edgeKeyMapping);
  }

  /**
   * Returns a PickingFunction.
   *
   * @param pickingStrategyFunction the picking strategy function to use
   * @param pickProperty the property to pick by
   * @return max/min picking function for the property
   */
  public static PickingFunction getPickingFunction(PickingStrategyFunction pickingStrategyFunction,
      GmProperty pickProperty) {
    PickingFunctionFactory pickingFunctionFactory = getPickingFunctionFactory(pickingStrategyFunction);
    return pickingFunctionFactory.createFor(pickProperty);
  }

  /**
   * Only MIN and MAX are supported; any other strategy throws UnsupportedOperationException.
   */
  private static PickingFunctionFactory getPickingFunctionFactory(PickingStrategyFunction pickingStrategyFunction) {
    switch (pickingStrategyFunction) {
      case MIN:
        return MIN_FACTORY;
      case MAX:
        return MAX_FACTORY;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Each function returns one of its two arguments. On ties, the numeric, string and fallback
   * functions keep curPickedId, while the date and edge-key functions return curId. The max
   * factory follows the same tie rules.
   */
  private static class MinPickingFunctionFactory extends PickingFunctionFactory {
    @Override
    PickingFunction getPickingFunction(EdgeKeyMapping edgeKeyMapping) {
      if (edgeKeyMapping == null) {
        // Without a key mapping the raw edge IDs are compared, so the smallest ID wins; for
        // example pick(7, 3) returns 3.
        return (curPickedId, curId) -> Long.min(curPickedId, curId);
      } else {
        return (curPickedId, curId) -> edgeKeyMapping.idToLongKey(curPickedId) < edgeKeyMapping.idToLongKey(curId) ?
            curPickedId : curId;
      }
    }

    @Override
    public PickingFunction createFor(GmIntegerProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) < pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmLongProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) < pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmFloatProperty pickProperty) {
      // Any comparison with NaN is false. So a NaN at curId never replaces the pick, and a NaN
      // already picked is never replaced.
      return (curPickedId, curId) -> pickProperty.get(curId) < pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmDoubleProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) < pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmBooleanProperty pickProperty) {
      // False orders before true: a false curId replaces the pick, and when both are false curId
      // is returned.
      return (curPickedId, curId) -> (pickProperty.get(curId) ? curPickedId : curId);
    }

    @Override
    PickingFunction createFor(GmDateProperty pickProperty) {
      return (curPickedId, curId) -> (pickProperty.getTime(curPickedId) < pickProperty.getTime(curId) ? curPickedId : curId);
    }

    @Override
    PickingFunction createFallBack(GmProperty<? extends Comparable> pickProperty) {
      return (curPickedId, curId) -> (pickProperty.GET(curPickedId).compareTo(pickProperty.GET(curId)) > 0 ? curId : curPickedId);
    }

    @Override
    PickingFunction createFor(GmStringProperty pickProperty) {
      return (curPickedId, curId) -> (pickProperty.GET(curPickedId).compareTo(pickProperty.GET(curId)) > 0 ? curId : curPickedId);
    }

  }

  private static class MaxPickingFunctionFactory extends PickingFunctionFactory {
    @Override
    PickingFunction getPickingFunction(EdgeKeyMapping edgeKeyMapping) {
      if (edgeKeyMapping == null) {
        // The largest raw edge ID wins; for example pick(7, 3) returns 7.
        return (curPickedId, curId) -> Long.max(curPickedId, curId);
      } else {
        return (curPickedId, curId) -> edgeKeyMapping.idToLongKey(curPickedId) > edgeKeyMapping.idToLongKey(curId) ?
            curPickedId : curId;
      }
    }

    @Override
    PickingFunction createFor(GmIntegerProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) > pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmLongProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) > pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmFloatProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) > pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmDoubleProperty pickProperty) {
      return (curPickedId, curId) -> pickProperty.get(curId) > pickProperty.get(curPickedId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmBooleanProperty pickProperty) {
      // True wins: a true curId replaces the pick, and when both are true curId is returned.
      return (curPickedId, curId) -> pickProperty.get(curId) ? curId : curPickedId;
    }

    @Override
    PickingFunction createFor(GmStringProperty pickProperty) {
      return (curPickedId, curId) -> (pickProperty.GET(curPickedId).compareTo(pickProperty.GET(curId)) < 0 ? curId : curPickedId);
    }

    @Override
    PickingFunction createFor(GmDateProperty pickProperty) {
      return (curPickedId, curId) -> (pickProperty.getTime(curPickedId) > pickProperty.getTime(curId) ? curPickedId : curId);
    }

    @Override
    PickingFunction createFallBack(GmProperty<? extends Comparable> pickProperty) {
      return (curPickedId, curId) -> (pickProperty.GET(curPickedId).compareTo(pickProperty.GET(curId)) < 0 ? curId : curPickedId);
    }
  }

  /**
   * Each implementation here returns one of its two arguments unchanged, never a new ID. The
   * result can therefore be fed back as curPickedId while scanning further candidates.
   */
  @FunctionalInterface
  public interface PickingFunction {
    /**
     * Returns either curPickedId or curId according to the picking strategy of the implementor.
     *
     * @param curPickedId current ID that is known to be picked
     * @param curId other ID to compare with
     */
    long pick(long curPickedId, long curId);
  }

}
