package oracle.pgx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The texts of error messages, read by key from ErrorMessages.properties. A text refers to its arguments as
 * {0}, {1}, ...
 */
public final class ErrorMessages {

  private static final String RESOURCE = "ErrorMessages.properties";

  /**
   * The messages are loaded once, when the class initializes. An IOException then surfaces as
   * ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
   */
  private static final Properties MESSAGES = load();

  private ErrorMessages() {
  }

  private static Properties load() {
    Properties properties = new Properties();
    // The name is relative, so the file is looked up beside this class in its package. A missing
    // file leaves no messages, and every key falls back to the key plus its arguments.
    try (InputStream in = ErrorMessages.class.getResourceAsStream(RESOURCE)) {
      if (in != null) {
        // The file is read as UTF-8 through a Reader. Properties.load on a stream would assume
        // ISO-8859-1.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
          properties.load(reader);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties;
  }

  /**
   * @return the text of {@code key} with each {n} replaced by {@code args[n]}; for an unknown key, the key followed
   *     by the arguments
   */
  public static String getMessage(String key, Object... args) {
    String text = MESSAGES.getProperty(key);
    if (text == null) {
      StringBuilder sb = new StringBuilder(key);
      if (args != null) {
        for (Object arg : args) {
          sb.append(' ').append(arg);
        }
      }
      return sb.toString();
    }
    return format(text, args);
  }

  private static String format(String text, Object[] args) {
    StringBuilder sb = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int close = c == '{' ? text.indexOf('}', i) : -1;
      // At least one character must sit between the braces, so "{}" is copied literally.
      if (close > i + 1) {
        String index = text.substring(i + 1, close);
        // Only all-digit contents are placeholders, and "{name}" stays as it is. E.g. "{1} of {0}"
        // with arguments "a", "b" gives "b of a".
        if (index.chars().allMatch(Character::isDigit)) {
          int n = Integer.parseInt(index);
          // An index past the last argument stays as written, e.g. "{3}". A null argument prints
          // "null".
          sb.append(args != null && n < args.length ? String.valueOf(args[n]) : "{" + index + "}");
          i = close + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /**
   * @return {@code value}
   * @throws NullPointerException naming {@code name} if {@code value} is null
   */
  public static <T> T requireNonNull(T value, String name) {
    if (value == null) {
      throw new NullPointerException(getMessage("ARG_MAY_NOT_BE_NULL", name));
    }
    return value;
  }
}
