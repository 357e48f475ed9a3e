package oracle.pgx.common;

import java.util.Date;

/**
 * A mutable date holder, the runtime type of mutable date arguments of algorithms.
 */
public final class MutableDate implements Mutable<Date> {

  private Date value;

  public MutableDate() {
  }

  public MutableDate(Date value) {
    this.value = value;
  }

  @Override
  public Date GET() {
    return value;
  }

  @Override
  public void SET(Date value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
