package org.miteto.hadoop.config;

import org.miteto.diskstorage.configuration.ConfigNamespace;
import org.miteto.diskstorage.configuration.ConfigOption;

/**
 * The options that a scan job carries in its Hadoop configuration, each under its full path.
 */
public class MiteToHadoopConfiguration {

  public static final ConfigNamespace ROOT_NS = new ConfigNamespace(null, "mitetomr");

  public static final ConfigNamespace MAPRED_NS = new ConfigNamespace(ROOT_NS, "mapred");

  /** The HBase column families that the scan reads. */
  public static final ConfigOption<String[]> COLUMN_FAMILY_NAME = new ConfigOption<>(MAPRED_NS, "column-family-name");

  /** The class name of the scan job that the mapper runs. */
  public static final ConfigOption<String> SCAN_JOB_CLASS = new ConfigOption<>(MAPRED_NS, "scan-job-class");

  /** "class#field" of the namespace that the scan job's options are read against. */
  public static final ConfigOption<String> SCAN_JOB_CONFIG_ROOT = new ConfigOption<>(MAPRED_NS, "scan-job-config-root");

  /** Prefix of the scan job's options. */
  public static final ConfigNamespace SCAN_JOB_CONFIG_KEYS = new ConfigNamespace(MAPRED_NS, "scan-job");

  /** Prefix of the graph's options, copied from its local configuration. */
  public static final ConfigNamespace GRAPH_CONFIG_KEYS = new ConfigNamespace(MAPRED_NS, "graph");
}
