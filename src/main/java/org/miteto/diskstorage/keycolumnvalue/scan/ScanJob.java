package org.miteto.diskstorage.keycolumnvalue.scan;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;

/**
 * A job that a mapper sets up once per task, then hands the rows of the graph's table.
 */
public abstract class ScanJob {

  /** The qualifier that holds an element's label in its family. */
  public static final byte[] LABEL = Bytes.toBytes("~label");

  protected Table table;
  protected ScanMetrics metrics;
  private long startTime;

  /**
   * @param options the job's options, by element of the namespace that they are read against
   */
  public void setup(Configuration conf, Map<ConfigElement, String> options, Table table, ScanMetrics metrics) {
    this.table = table;
    this.metrics = metrics;
    startTime = Long.parseLong(options.get(GraphDatabaseConfiguration.JOB_START_TIME));
  }

  public abstract void process(Result row) throws IOException;

  /**
   * A delete of row that spares cells written after the job was built.
   */
  protected Delete newDelete(byte[] row) {
    return new Delete(row, startTime);
  }
}
