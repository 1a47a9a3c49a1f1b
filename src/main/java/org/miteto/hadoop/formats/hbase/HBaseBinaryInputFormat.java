/*
 * Makes TableInputFormat read the graph's table by rewriting the job configuration before the
 * parent class sees it. toHBaseConfiguration maps the graph keys copied under
 * mitetomr.mapred.graph onto HBase's input-table, ZooKeeper and scan-column settings.
 * HadoopScanMapper calls it too, so its own connection reaches the same cluster as the splits.
 */
package org.miteto.hadoop.formats.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.configuration.ConfigOption;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.hadoop.config.MiteToHadoopConfiguration;

/**
 * Reads the rows of the graph's HBase table, only the column families in COLUMN_FAMILY_NAME.
 */
public class HBaseBinaryInputFormat extends TableInputFormat {

  @Override
  public void setConf(Configuration conf) {
    super.setConf(toHBaseConfiguration(conf));
  }

  /**
   * A copy of conf pointed at the graph's table and ZooKeeper, from the copied graph keys.
   */
  public static Configuration toHBaseConfiguration(Configuration conf) {
    Configuration hbaseConf = new Configuration(conf);
    // Each key is the graph prefix plus the option path without its root, so HBASE_TABLE is read
    // from mitetomr.mapred.graph.storage.hbase.table.
    hbaseConf.set(INPUT_TABLE, graphKey(conf, GraphDatabaseConfiguration.HBASE_TABLE));
    String hosts = graphKey(conf, GraphDatabaseConfiguration.STORAGE_HOSTS);
    // The quorum and port are set only when given; otherwise the values already in conf stay.
    if (hosts != null) {
      hbaseConf.set(HConstants.ZOOKEEPER_QUORUM, hosts);
    }
    String port = graphKey(conf, GraphDatabaseConfiguration.STORAGE_PORT);
    if (port != null) {
      hbaseConf.set(HConstants.ZOOKEEPER_CLIENT_PORT, port);
    }
    // The comma-separated family list becomes the space-separated form that TableInputFormat
    // reads, for example "vertexstore,edgestore" becomes "vertexstore edgestore".
    hbaseConf.set(SCAN_COLUMNS, String.join(" ",
        conf.getStrings(ConfigElement.getPath(MiteToHadoopConfiguration.COLUMN_FAMILY_NAME, true))));
    return hbaseConf;
  }

  private static String graphKey(Configuration conf, ConfigOption<?> option) {
    return conf.get(ConfigElement.getPath(MiteToHadoopConfiguration.GRAPH_CONFIG_KEYS, true) + "."
        + ConfigElement.getPath(option));
  }
}
