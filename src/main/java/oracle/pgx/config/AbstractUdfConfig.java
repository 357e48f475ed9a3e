/*
 * Keeps the list of user-defined function configs that a subclass supplies, and hands it out as a
 * fresh stream on each call.
 */
package oracle.pgx.config;

import java.util.List;
import java.util.stream.Stream;

/**
 * A set of user-defined functions.
 */
public abstract class AbstractUdfConfig {

  private final List<UdfFunctionConfig> udfs;

  protected AbstractUdfConfig(List<UdfFunctionConfig> udfs) {
    this.udfs = udfs;
  }

  public Stream<UdfFunctionConfig> getUdfsAsStream() {
    return udfs.stream();
  }
}
