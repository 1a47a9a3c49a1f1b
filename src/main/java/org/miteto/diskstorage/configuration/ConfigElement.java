package org.miteto.diskstorage.configuration;

import com.google.common.base.Preconditions;

/**
 * A namespace or an option in a tree of configuration options.
 */
public abstract class ConfigElement {

  final ConfigNamespace namespace;
  final String name;

  protected ConfigElement(ConfigNamespace namespace, String name) {
    this.namespace = namespace;
    this.name = name;
    if (namespace != null) {
      namespace.children.put(name, this);
    }
  }

  public abstract boolean isOption();

  /**
   * The path from the root, without the root's own name.
   */
  public static String getPath(ConfigElement element) {
    return getPath(element, false);
  }

  /**
   * The path from the root; includeRoot puts the root's own name in front.
   */
  public static String getPath(ConfigElement element, boolean includeRoot) {
    StringBuilder path = new StringBuilder(element.name);
    for (ConfigNamespace ns = element.namespace; ns != null; ns = ns.namespace) {
      if (includeRoot || ns.namespace != null) {
        path.insert(0, ns.name + ".");
      }
    }
    return path.toString();
  }

  /**
   * Finds the element that a dotted key names below root. A key that names no element throws
   * IllegalArgumentException.
   */
  public static PathIdentifier parse(ConfigNamespace root, String key) {
    ConfigElement element = root;
    for (String name : key.split("\\.")) {
      Preconditions.checkArgument(!element.isOption(), "Unknown configuration key: %s", key);
      element = ((ConfigNamespace) element).children.get(name);
      Preconditions.checkArgument(element != null, "Unknown configuration key: %s", key);
    }
    return new PathIdentifier(element);
  }

  public static class PathIdentifier {

    public final ConfigElement element;

    private PathIdentifier(ConfigElement element) {
      this.element = element;
    }
  }
}
