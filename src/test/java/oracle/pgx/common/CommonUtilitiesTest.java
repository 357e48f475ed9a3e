/*
 * Checks three shared utilities by what they return: Either applies a mapper only to the side it
 * holds, ErrorMessages fills a message template from a key and arguments, and
 * AutoCloseableHelper.closeAll closes every non-null resource even when one of them throws.
 */
package oracle.pgx.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import org.junit.jupiter.api.Test;

/**
 * Either's mapping, the error message texts and the closing of resources.
 */
class CommonUtilitiesTest {

  @Test
  void eitherMapsOnlyTheSideItHolds() {
    Either<Integer, String> left = Either.left(2);
    Either<Integer, String> right = Either.right("b");

    assertEquals("4", left.map(l -> String.valueOf(l * 2), r -> r));
    assertEquals("b!", right.map(l -> String.valueOf(l * 2), r -> r + "!"));

    // mapRight on a left value leaves it untouched, so the left 2 comes through and the fallback
    // -1 for a right is never taken.
    assertEquals(2, (int) left.mapRight(r -> r + "!").<Integer>map(l -> l, r -> -1));
    assertEquals("b!", right.mapRight(r -> r + "!").map(l -> "left", r -> r));

    assertEquals(3, (int) left.flatMapLeft(l -> Either.<Integer, String>left(l + 1)).<Integer>map(l -> l, r -> -1));
    assertEquals("c", left.flatMapLeft(l -> Either.<Integer, String>right("c")).map(l -> "left", r -> r));
    // The throwing mapper shows that flatMapLeft never calls its function on a right value; it
    // only passes "b" along.
    assertEquals("b", right.<Integer>flatMapLeft(l -> {
      throw new AssertionError("a right value is not mapped");
    }).map(l -> "left", r -> r));
  }

  @Test
  void errorMessagesFillInTheirArguments() {
    assertEquals("Function f takes 2 arguments but is given 3",
        ErrorMessages.getMessage("ILLEGAL_NUMBER_OF_ARGUMENTS", "f", 2, 3));
    // callers pass the arguments as an array too
    assertEquals("Cannot cast a STRING to a POINT2D",
        ErrorMessages.getMessage("INVALID_CAST", new Object[] {"STRING", "POINT2D"}));
    // The int argument appears as 1000000, with no digit grouping in the filled text.
    assertEquals("Not a date: 1000000", ErrorMessages.getMessage("ILLEGAL_DATE_STRING", 1000000));
    assertEquals("Argument keyType may not be null",
        assertThrows(NullPointerException.class, () -> ErrorMessages.requireNonNull(null, "keyType")).getMessage());
  }

  @Test
  void closeAllSkipsNullsAndClosesTheRestWhenOneFails() {
    List<String> closed = new ArrayList<>();
    MemoryResource a = () -> closed.add("a");
    MemoryResource failing = () -> {
      throw new IllegalStateException("failed");
    };
    MemoryResource b = () -> closed.add("b");

    // Nulls are skipped, and the failure of the third resource is rethrown only after b has been
    // closed, so closed still ends as [a, b].
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> AutoCloseableHelper.closeAll(a, null, failing, b));
    assertEquals("failed", e.getMessage());
    assertEquals(Arrays.asList("a", "b"), closed);

    closed.clear();
    // Iterables of resources are accepted too; a null list and a null element inside a list are
    // both skipped.
    AutoCloseableHelper.closeAll(Arrays.asList(a, null), null, Arrays.asList(b));
    assertEquals(Arrays.asList("a", "b"), closed);
    assertTrue(new IllegalEnumConstantException(Thread.State.NEW).getMessage().contains("NEW"));
  }
}
