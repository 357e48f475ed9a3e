package oracle.pgx.common;

/**
 * A mutable string holder, the runtime type of mutable string arguments of algorithms.
 */
public final class MutableString implements Mutable<String> {

  private String value;

  public MutableString() {
  }

  public MutableString(String value) {
    this.value = value;
  }

  @Override
  public String GET() {
    return value;
  }

  @Override
  public void SET(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
