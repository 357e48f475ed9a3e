package oracle.pgx.common;

/**
 * Holds a reference that a callee can replace.
 */
public final class ObjectHolder<T> {

  private T value;

  /**
   * Holds null until set is called.
   */
  public ObjectHolder() {
  }

  public ObjectHolder(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
