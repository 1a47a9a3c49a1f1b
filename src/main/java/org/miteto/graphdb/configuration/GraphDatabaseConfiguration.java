package org.miteto.graphdb.configuration;

import org.apache.commons.configuration.Configuration;
import org.miteto.diskstorage.configuration.ConfigNamespace;
import org.miteto.diskstorage.configuration.ConfigOption;

/**
 * The options of a graph. Every key of the local configuration is an option below ROOT_NS.
 */
public class GraphDatabaseConfiguration {

  public static final ConfigNamespace ROOT_NS = new ConfigNamespace(null, "root");

  public static final ConfigNamespace STORAGE_NS = new ConfigNamespace(ROOT_NS, "storage");
  public static final ConfigOption<String> STORAGE_BACKEND = new ConfigOption<>(STORAGE_NS, "backend");
  /** The ZooKeeper quorum. */
  public static final ConfigOption<String> STORAGE_HOSTS = new ConfigOption<>(STORAGE_NS, "hostname");
  /** The ZooKeeper client port. */
  public static final ConfigOption<Integer> STORAGE_PORT = new ConfigOption<>(STORAGE_NS, "port");
  public static final ConfigOption<Boolean> STORAGE_BATCH = new ConfigOption<>(STORAGE_NS, "batch-loading");
  public static final ConfigNamespace HBASE_NS = new ConfigNamespace(STORAGE_NS, "hbase");
  public static final ConfigOption<String> HBASE_TABLE = new ConfigOption<>(HBASE_NS, "table");

  public static final ConfigNamespace JOB_NS = new ConfigNamespace(ROOT_NS, "job");
  /** Epoch millis at which a scan job was built; its deletes spare cells written later. */
  public static final ConfigOption<Long> JOB_START_TIME = new ConfigOption<>(JOB_NS, "start-time");

  private final Configuration localConfiguration;

  public GraphDatabaseConfiguration(Configuration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  public Configuration getLocalConfiguration() {
    return localConfiguration;
  }
}
