/*
 * Mapper that builds one ScanJob per task and feeds it each row it receives. setup derives the
 * HBase configuration, instantiates the job class named in the configuration, collects its
 * options, opens an HBase connection and calls job.setup with a table and the task counters. map
 * then only delegates, and cleanup closes the connection.
 */
package org.miteto.hadoop.scan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.configuration.ConfigNamespace;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanJob;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.hadoop.config.MiteToHadoopConfiguration;
import org.miteto.hadoop.formats.hbase.HBaseBinaryInputFormat;

/**
 * Runs the scan job named by SCAN_JOB_CLASS over every row of the task's split.
 */
public class HadoopScanMapper extends Mapper<ImmutableBytesWritable, Result, NullWritable, NullWritable> {

  private Connection connection;
  private ScanJob job;

  @Override
  protected void setup(Context context) throws IOException {
    Configuration conf = HBaseBinaryInputFormat.toHBaseConfiguration(context.getConfiguration());
    Map<ConfigElement, String> options = new HashMap<>();
    try {
      job = (ScanJob) conf.getClassByName(conf.get(ConfigElement.getPath(MiteToHadoopConfiguration.SCAN_JOB_CLASS, true)))
          .getDeclaredConstructor().newInstance();
      // The options are read against the namespace that SCAN_JOB_CONFIG_ROOT names as "class#field".
      String[] root = conf.get(ConfigElement.getPath(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_ROOT, true)).split("#");
      ConfigNamespace ns = (ConfigNamespace) conf.getClassByName(root[0]).getField(root[1]).get(null);
      // For a field naming JOB_NS the prefix is "mitetomr.mapred.scan-job.job.", because getPath
      // drops the root. The key "start-time" left after stripping then parses to JOB_START_TIME,
      // which ScanJob.setup requires.
      String prefix = ConfigElement.getPath(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_KEYS, true) + "."
          + ConfigElement.getPath(ns) + ".";
      // getPropsWithPrefix strips the prefix; an unknown key throws IllegalArgumentException and
      // fails the task.
      conf.getPropsWithPrefix(prefix).forEach((key, value) -> options.put(ConfigElement.parse(ns, key).element, value));
    } catch (ReflectiveOperationException e) {
      // Wrapping keeps setup within the IOException that Mapper.setup declares.
      throw new IOException(e);
    }
    // The connection lives until cleanup because the table given to the job uses it for every
    // delete.
    connection = ConnectionFactory.createConnection(conf);
    job.setup(conf, options, connection.getTable(TableName.valueOf(conf.get(TableInputFormat.INPUT_TABLE))),
        new ScanMetrics(context::getCounter));
  }

  @Override
  protected void map(ImmutableBytesWritable key, Result row, Context context) throws IOException {
    job.process(row);
  }

  @Override
  protected void cleanup(Context context) throws IOException {
    connection.close();
  }
}
