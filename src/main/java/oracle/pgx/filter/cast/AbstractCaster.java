/*
 * Base for all leaf-node casters, holding the node to convert and giving every castTo method a
 * default that throws UnsupportedOperationException. Each concrete caster overrides only the
 * target types it can produce and evaluates leafNode against the supplied context on every call. A
 * request for any other target falls through to these defaults. The error then names the runtime
 * caster class and the requested type.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;
import java.time.OffsetTime;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public class AbstractCaster {

  /**
   * Assigned once in the constructor and read by subclasses on each cast, so one caster always
   * converts the same node.
   */
  protected final LeafNode leafNode;

  /**
   * Constructor for the base Caster.
   * @param leafNode the {@link LeafNode} that is being casted.
   */
  public AbstractCaster(final LeafNode leafNode) {
    this.leafNode = leafNode;
  }

  public OffsetTime castToTimeWithTimezone(EvaluationContext context) {
    // getClass() reports the runtime subclass, not this base class. For example, calling
    // castToDouble on the caster built for BOOLEAN to STRING reports BooleanToStringCaster and
    // "Double".
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "OffsetTime"}));

  }

  public String castToString(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "String"}));

  }

  public Double castToDouble(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "Double"}));

  }

  public Float castToFloat(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "Float"}));

  }

  public Long castToLong(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "Long"}));

  }

  public Boolean castToBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "Boolean"}));

  }

  /**
   * The result is carried as a Long although the error message names LocalDateTime.
   */
  public Long castToTimestamp(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "LocalDateTime"}));

  }

  public Integer castToInt(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "Integer"}));

  }

  /**
   * The result is carried as an Integer although the error message names LocalDate.
   */
  public Integer castToLocalDate(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "LocalDate"}));
  }

  public OffsetDateTime castToTimestampWithTimezone(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "OffsetDateTime"}));

  }

  /**
   * The result is carried as an Integer although the error message names LocalTime.
   */
  public Integer castToTime(EvaluationContext context) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("PARAMETER_CANNOT_BE_EVALUATED",
        new Object[] {this.getClass().getSimpleName(), "LocalTime"}));
  }

}
