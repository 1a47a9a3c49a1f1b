package org.miteto.diskstorage.configuration;

/**
 * A configuration option whose values are of type O.
 */
public class ConfigOption<O> extends ConfigElement {

  public ConfigOption(ConfigNamespace namespace, String name) {
    super(namespace, name);
  }

  @Override
  public boolean isOption() {
    return true;
  }
}
