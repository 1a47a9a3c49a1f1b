package org.miteto.diskstorage.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration element that holds other elements; a namespace without a parent is a root.
 */
public class ConfigNamespace extends ConfigElement {

  final Map<String, ConfigElement> children = new HashMap<>();

  public ConfigNamespace(ConfigNamespace namespace, String name) {
    super(namespace, name);
  }

  @Override
  public boolean isOption() {
    return false;
  }
}
