/*
 * Collects written bytes until a newline, then decodes the line with the runtime charset. It
 * strips a trailing carriage return and passes the line to the log consumer if the enabled check
 * holds at that moment. flush and close emit a pending partial line.
 */
package oracle.pgx.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * An output stream that hands each written line to a logging method, if that log level is enabled.
 */
public class LoggingOutputStream extends OutputStream {

  private final Consumer<String> log;
  private final BooleanSupplier enabled;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public LoggingOutputStream(Consumer<String> log, BooleanSupplier enabled) {
    this.log = log;
    this.enabled = enabled;
  }

  @Override
  public synchronized void write(int b) {
    // The newline itself is never buffered.
    if (b == '\n') {
      flushLine();
    } else {
      buffer.write(b);
    }
  }

  @Override
  public synchronized void flush() {
    flushLine();
  }

  @Override
  public void close() {
    flush();
  }

  private void flushLine() {
    // An empty buffer emits nothing, so blank lines such as the second newline of "a\n\n" are
    // dropped.
    if (buffer.size() == 0) {
      return;
    }
    // Decoding the whole line at once keeps multi-byte characters intact.
    String line = buffer.toString(PgxCharset.getCharset());
    buffer.reset();
    if (line.endsWith("\r")) {
      line = line.substring(0, line.length() - 1);
    }
    // The buffer was already reset, so a line written while logging is off is discarded, not held
    // for later.
    if (enabled.getAsBoolean()) {
      log.accept(line);
    }
  }
}
