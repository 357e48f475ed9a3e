/*
 * Node-type mismatch error that holds one or more acceptable node types and the type found; the
 * message lists the expected types sorted by name and joined with " or ".
 */
package oracle.pgx.filter.nodes.exceptions;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.FilterNodeType;

/**
 * Exception indicating a mismatch between node types when building a filter.
 */
public class WrongNodeTypeException extends FilterPreparationException {

  private static final long serialVersionUID = -1044345803919400120L;

  private final Set<FilterNodeType> expectedTypes;
  private final FilterNodeType actual;

  public WrongNodeTypeException(FilterNodeType expected, FilterNodeType actual) {
    this.expectedTypes = new HashSet<>();
    expectedTypes.add(expected);
    this.actual = actual;
  }

  public WrongNodeTypeException(Set<FilterNodeType> expectedTypes, FilterNodeType actual) {
    // Keeps a reference to the given set rather than building its own.
    this.expectedTypes = expectedTypes;
    this.actual = actual;
  }

  @Override
  public String getMessage() {
    // For expected REF and VERTEX_LABELS_ACCESS this yields "REF or VERTEX_LABELS_ACCESS"
    // regardless of the set's iteration order.
    String listOfExpectedTypes = expectedTypes.stream().map(Enum::toString).sorted().collect(Collectors.joining(
        " or "));
    return ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_NODE_TYPE", listOfExpectedTypes, actual);
  }

}
