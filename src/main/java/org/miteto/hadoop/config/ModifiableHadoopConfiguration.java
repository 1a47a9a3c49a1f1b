package org.miteto.hadoop.config;

import org.apache.hadoop.conf.Configuration;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.configuration.ConfigNamespace;
import org.miteto.diskstorage.configuration.ConfigOption;

/**
 * Writes options into a Hadoop configuration, each under its full path.
 */
public class ModifiableHadoopConfiguration {

  private final Configuration conf;

  private ModifiableHadoopConfiguration(Configuration conf) {
    this.conf = conf;
  }

  /**
   * @param namespace where the options lie; as each goes under its full path, it changes no key
   */
  public static ModifiableHadoopConfiguration of(ConfigNamespace namespace, Configuration conf) {
    return new ModifiableHadoopConfiguration(conf);
  }

  /**
   * A String[] value is stored comma-separated.
   */
  public <O> void set(ConfigOption<O> option, O value, String... umbrellaElements) {
    conf.set(ConfigElement.getPath(option, true),
        value instanceof String[] ? String.join(",", (String[]) value) : String.valueOf(value));
  }
}
