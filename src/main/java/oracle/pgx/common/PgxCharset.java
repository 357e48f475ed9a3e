package oracle.pgx.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * The character set the runtime was started with, filled by static injection when the runtime starts.
 */
public final class PgxCharset {

  /**
   * UTF-8 until injection replaces it. LoggingOutputStream decodes its lines with this charset.
   */
  @Inject
  private static Charset charset = StandardCharsets.UTF_8;

  private PgxCharset() {
  }

  public static Charset getCharset() {
    return charset;
  }
}
