/*
 * Maps a pair of source and destination property types to a new caster bound to the given leaf
 * node, using a switch on the source type and then a nested switch on the destination type.
 * Building a caster does not evaluate the node. The value is read only later, when the caller
 * invokes the castTo method matching the destination, with an evaluation context. Any pair not
 * listed, including an unknown source, throws UnsupportedOperationException with the INVALID_CAST
 * message carrying both types. Each call returns a fresh instance.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Holds only the static factory method and no state, so concurrent calls share nothing.
 */
public final class CasterFactory {

  /**
   * Creates a caster for the given node argument.
   *
   * @param source source property data type of the leaf node.
   * @param destination desired destination data type of the leaf node.
   * @param node LeafNode that is going to be casted.
   * @return an {@link AbstractCaster} converting from the source to the destination type
   */
  public static final AbstractCaster createCaster(PropertyType source, PropertyType destination, LeafNode node) {
    // Switching on an enum reference throws NullPointerException when source is null. A null
    // destination does the same in the inner switch once a source case matches.
    switch (source) {
      // The case blocks have no break statements. Every inner branch either returns or throws, so
      // control never falls through into the next source case.
      case TIME_WITH_TIMEZONE: {
        switch (destination) {
          case TIME_WITH_TIMEZONE:
            return new TimeWithTimezoneToTimeWithTimezoneCaster(node);
          case STRING:
            return new TimeWithTimezoneToStringCaster(node);
          case TIMESTAMP:
            return new TimeWithTimezoneToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new TimeWithTimezoneToTimestampWithTimezoneCaster(node);
          case TIME:
            return new TimeWithTimezoneToTimeCaster(node);
          default:
            // Covers destinations such as DOUBLE or BOOLEAN, which have no conversion from
            // TIME_WITH_TIMEZONE.
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // STRING is the widest source and is the only one that can be cast to BOOLEAN besides
      // BOOLEAN itself. Any parsing failure surfaces later, when the caster evaluates the node,
      // not here.
      case STRING: {
        switch (destination) {
          case TIME_WITH_TIMEZONE:
            return new StringToTimeWithTimezoneCaster(node);
          case STRING:
            return new StringToStringCaster(node);
          case TIMESTAMP:
            return new StringToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new StringToTimestampWithTimezoneCaster(node);
          case TIME:
            return new StringToTimeCaster(node);
          case DOUBLE:
            return new StringToDoubleCaster(node);
          case FLOAT:
            return new StringToFloatCaster(node);
          case LONG:
            return new StringToLongCaster(node);
          case BOOLEAN:
            return new StringToBooleanCaster(node);
          case INTEGER:
            return new StringToIntCaster(node);
          case LOCAL_DATE:
            return new StringToLocalDateCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // TIMESTAMP and TIMESTAMP_WITH_TIMEZONE accept the same destinations, LOCAL_DATE included.
      // TIME and TIME_WITH_TIMEZONE sources do not offer LOCAL_DATE.
      case TIMESTAMP: {
        switch (destination) {
          case TIME_WITH_TIMEZONE:
            return new TimestampToTimeWithTimezoneCaster(node);
          case STRING:
            return new TimestampToStringCaster(node);
          case TIMESTAMP:
            return new TimestampToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new TimestampToTimestampWithTimezoneCaster(node);
          case TIME:
            return new TimestampToTimeCaster(node);
          case LOCAL_DATE:
            return new TimestampToLocalDateCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      case TIMESTAMP_WITH_TIMEZONE: {
        switch (destination) {
          case TIME_WITH_TIMEZONE:
            return new TimestampWithTimezoneToTimeWithTimezoneCaster(node);
          case STRING:
            return new TimestampWithTimezoneToStringCaster(node);
          case TIMESTAMP:
            return new TimestampWithTimezoneToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new TimestampWithTimezoneToTimestampWithTimezoneCaster(node);
          case TIME:
            return new TimestampWithTimezoneToTimeCaster(node);
          case LOCAL_DATE:
            return new TimestampWithTimezoneToLocalDateCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      case TIME: {
        switch (destination) {
          case TIME_WITH_TIMEZONE:
            return new TimeToTimeWithTimezoneCaster(node);
          case STRING:
            return new TimeToStringCaster(node);
          case TIMESTAMP:
            return new TimeToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new TimeToTimestampWithTimezoneCaster(node);
          case TIME:
            return new TimeToTimeCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // Narrowing targets are checked at evaluation time. For DOUBLE to INTEGER, the returned
      // DoubleToIntCaster turns 2.7 into 2 by truncation. It rejects NaN with INVALID_CAST_NUMBER,
      // and rejects 3.0e9, which exceeds 2147483647, with INVALID_CAST_RANGE.
      case DOUBLE: {
        switch (destination) {
          case STRING:
            return new DoubleToStringCaster(node);
          case DOUBLE:
            return new DoubleToDoubleCaster(node);
          case FLOAT:
            return new DoubleToFloatCaster(node);
          case LONG:
            return new DoubleToLongCaster(node);
          case INTEGER:
            return new DoubleToIntCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      case FLOAT: {
        switch (destination) {
          case STRING:
            return new FloatToStringCaster(node);
          case DOUBLE:
            return new FloatToDoubleCaster(node);
          case FLOAT:
            return new FloatToFloatCaster(node);
          case LONG:
            return new FloatToLongCaster(node);
          case INTEGER:
            return new FloatToIntCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // LONG to INTEGER is a narrowing pair. No temporal or BOOLEAN destination is offered for
      // numeric sources.
      case LONG: {
        switch (destination) {
          case STRING:
            return new LongToStringCaster(node);
          case DOUBLE:
            return new LongToDoubleCaster(node);
          case FLOAT:
            return new LongToFloatCaster(node);
          case LONG:
            return new LongToLongCaster(node);
          case INTEGER:
            return new LongToIntCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // BOOLEAN converts only to its own type or to STRING. BooleanToStringCaster yields "true" or
      // "false", and null for a null leaf.
      case BOOLEAN: {
        switch (destination) {
          case STRING:
            return new BooleanToStringCaster(node);
          case BOOLEAN:
            return new BooleanToBooleanCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      case INTEGER: {
        switch (destination) {
          case STRING:
            return new IntToStringCaster(node);
          case DOUBLE:
            return new IntToDoubleCaster(node);
          case FLOAT:
            return new IntToFloatCaster(node);
          case LONG:
            return new IntToLongCaster(node);
          case INTEGER:
            return new IntToIntCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }

      }
      // LOCAL_DATE can widen to either timestamp type but has no TIME or TIME_WITH_TIMEZONE
      // destination, unlike the timestamp sources.
      case LOCAL_DATE: {
        switch (destination) {
          case STRING:
            return new LocalDateToStringCaster(node);
          case TIMESTAMP:
            return new LocalDateToTimestampCaster(node);
          case TIMESTAMP_WITH_TIMEZONE:
            return new LocalDateToTimestampWithTimezoneCaster(node);
          case LOCAL_DATE:
            return new LocalDateToLocalDateCaster(node);
          default:
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
        }
      }

      // Reached for any source constant without its own case above, so no caster exists for it
      // whatever the destination.
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("INVALID_CAST", new Object[] {source, destination}));
    }
  }

}
