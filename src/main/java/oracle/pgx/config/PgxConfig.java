package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Configuration of the engine: the runtime config plus the settings of the parts above the runtime
 * (user-defined functions). The instance returned by {@link #getInstance()} holds the runtime
 * config the runtime was started with.
 */
public final class PgxConfig {

  /** The fields with their default values. */
  public enum Field {
    /** directory holding the UDF config files; null means no UDFs. */
    UDF_CONFIG_DIRECTORY(null),
    /** whether config files with unknown fields are refused. */
    STRICT_MODE(true);

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  /**
   * Until init runs, this holds the default runtime config and every field default.
   */
  private static volatile PgxConfig instance =
      new PgxConfig(RuntimeConfig.getInstance(), Collections.emptyMap());

  private final RuntimeConfig runtimeConfig;
  private final Map<Field, Object> values = new EnumMap<>(Field.class);

  /**
   * Creates a config from the given values; fields not given take their defaults.
   *
   * @param runtimeConfig the runtime config
   * @param values the values by field
   */
  public PgxConfig(RuntimeConfig runtimeConfig, Map<Field, Object> values) {
    this.runtimeConfig = runtimeConfig;
    for (Field field : Field.values()) {
      // A field given as null stays null instead of taking its default.
      this.values.put(field, values.containsKey(field) ? values.get(field) : field.getDefaultVal());
    }
  }

  /**
   * Guice static injection target: at start the runtime hands over the config it was started with.
   *
   * @param runtimeConfig the runtime config of the started runtime
   */
  @Inject
  static void init(RuntimeConfig runtimeConfig) {
    // Only the runtime config is replaced; the field values carry over, and volatile lets other
    // threads see the new instance at once.
    instance = new PgxConfig(runtimeConfig, instance.values);
  }

  public static PgxConfig getInstance() {
    return instance;
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  public String getUdfConfigDirectory() {
    return (String) values.get(Field.UDF_CONFIG_DIRECTORY);
  }

  public boolean isStrictMode() {
    // STRICT_MODE must hold a non-null Boolean for the unboxing.
    return (Boolean) values.get(Field.STRICT_MODE);
  }
}
