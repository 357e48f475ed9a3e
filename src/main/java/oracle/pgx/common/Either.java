package oracle.pgx.common;

import java.util.function.Function;

/**
 * Holds exactly one of two values: a left one or a right one.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  /**
   * Tells the two sides apart, since either value may itself be null.
   */
  private final boolean isLeft;

  private Either(L left, R right, boolean isLeft) {
    this.left = left;
    this.right = right;
    this.isLeft = isLeft;
  }

  /**
   * left(null) is a left that holds null, and map then passes null to leftMapper.
   */
  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null, true);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value, false);
  }

  /**
   * Applies {@code leftMapper} to a left value or {@code rightMapper} to a right value and returns its result.
   */
  public <T> T map(Function<? super L, ? extends T> leftMapper, Function<? super R, ? extends T> rightMapper) {
    // Only the mapper for the side that is held runs.
    return isLeft ? leftMapper.apply(left) : rightMapper.apply(right);
  }

  /**
   * Maps a right value; a left value is kept as it is.
   */
  public <T> Either<L, T> mapRight(Function<? super R, ? extends T> rightMapper) {
    // A new Either is built for a left value, because its right type changes.
    return isLeft ? left(left) : right(rightMapper.apply(right));
  }

  /**
   * Replaces a left value by the Either the mapper returns for it; a right value is kept as it is.
   */
  @SuppressWarnings("unchecked")
  public <T> Either<T, R> flatMapLeft(Function<? super L, ? extends Either<? extends T, R>> leftMapper) {
    // an Either is immutable, so an Either<? extends T, R> can be read as an Either<T, R>
    return isLeft ? (Either<T, R>) leftMapper.apply(left) : right(right);
  }
}
