/*
 * Runs a batch delete and then a ghost removal against a small sample graph in HBase, printing the
 * row keys left after each. main parses conditions and labels from its arguments. graph builds the
 * configuration that the jobs read, load creates and fills the table, and ids lists the surviving
 * row keys.
 */
package org.miteto.example;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.miteto.core.MiteTo;
import org.miteto.core.MiteToRelation;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.olap.job.BatchDeleteJob;
import org.miteto.graphdb.olap.job.GhostVertexRemover;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.hadoop.MapReduceBatchDelete;
import org.miteto.hadoop.MapReduceGhostRemove;

/**
 * Loads a small graph into the HBase at localhost:2181, deletes the vertices that match the
 * conditions and labels given, then removes the ghost vertices.
 */
public class BatchDeleteExample {

  public static void main(String[] args) throws Exception {
    MiteTo graph = graph("localhost", "2181", "example");
    List<PredicateCondition<String, MiteToRelation>> conditions = new ArrayList<>();
    // args[0] holds "key,PREDICATE[,value]" entries joined by ";", and the predicate must be an
    // exact MiteToPredicate constant name. args[1] holds optional comma-separated labels. With
    // "age,GREATER_THAN,30" and "person", v2 (35) and v3 (40) match, v1 fails on 25, and v4 is
    // excluded by its robot label.
    for (String condition : args[0].split(";")) {
      String[] parts = condition.split(",", 3);
      conditions.add(new PredicateCondition<>(parts[0], MiteToPredicate.valueOf(parts[1]), parts.length > 2 ? parts[2] : null));
    }
    // An empty temporary folder serves as the dependency path, so no extra jars reach the job
    // classpath.
    String dependencies = Files.createTempDirectory("dependencies").toString();
    // This connection uses the HBase configuration found on the classpath, while the jobs use the
    // graph's localhost:2181 settings.
    try (Connection connection = ConnectionFactory.createConnection();
         Table table = load(connection, TableName.valueOf("example"))) {
      ScanMetrics metrics = (ScanMetrics) new MapReduceBatchDelete(graph)
          .batchDelete(dependencies, ElementCategory.VERTEX, conditions, args.length > 1 ? args[1].split(",") : null).get();
      // On a fresh table the example above deletes the vertexstore cells of v2 and v3, so the
      // count is 2 and their rows drop out of the listing.
      System.out.println("Deleted " + metrics.getCustom(BatchDeleteJob.DELETED) + ", remaining: " + ids(table));
      Job job = new MapReduceGhostRemove(graph).getGhostRemoveJob(dependencies, ElementCategory.VERTEX);
      job.waitForCompletion(false);
      // The ghost job is run directly, so its count is read from the job counters under
      // ScanMetrics.GROUP.
      System.out.println("Removed ghosts " + job.getCounters().findCounter(ScanMetrics.GROUP, GhostVertexRemover.REMOVED)
          .getValue() + ", remaining: " + ids(table));
    }
  }

  public static MiteTo graph(String hostname, String port, String table) {
    BaseConfiguration conf = new BaseConfiguration();
    // The keys are the option paths below the graph root, such as storage.hbase.table, matching
    // the options in GraphDatabaseConfiguration.
    conf.setProperty("storage.backend", "hbase");
    conf.setProperty("storage.hostname", hostname);
    conf.setProperty("storage.port", port);
    conf.setProperty("storage.hbase.table", table);
    return new StandardMiteTo(new GraphDatabaseConfiguration(conf));
  }

  /** Puts vertices v1 to v4, edges e1 and e2, a ghost vertex gv and a ghost edge ge. */
  public static Table load(Connection connection, TableName tableName) throws Exception {
    try (Admin admin = connection.getAdmin()) {
      // Creating the table only when it is absent lets the example rerun; puts to existing rows
      // then write newer versions.
      if (!admin.tableExists(tableName)) {
        admin.createTable(TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("vertexstore"))
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("edgestore")).build());
      }
    }
    Table table = connection.getTable(tableName);
    put(table, "v1", "vertexstore", "~label", "person", "age", "25", "name", "ann", "place", "48.85:2.35");
    put(table, "v2", "vertexstore", "~label", "person", "age", "35", "name", "bob", "place", "51.5:-0.12");
    put(table, "v3", "vertexstore", "~label", "person", "age", "40", "name", "cid");
    put(table, "v4", "vertexstore", "~label", "robot", "age", "50");
    put(table, "e1", "edgestore", "~label", "knows", "since", "1577836800000");
    put(table, "e2", "edgestore", "~label", "likes", "since", "1262304000000");
    // gv and ge have cells but no ~label, which makes them ghosts and keeps them out of label
    // matching.
    put(table, "gv", "vertexstore", "name", "ghost");
    put(table, "ge", "edgestore", "since", "1262304000000");
    return table;
  }

  public static void put(Table table, String row, String family, String... keyValues) throws Exception {
    Put put = new Put(Bytes.toBytes(row));
    // keyValues alternates qualifier and value, so it needs an even length.
    for (int i = 0; i < keyValues.length; i += 2) {
      put.addColumn(Bytes.toBytes(family), Bytes.toBytes(keyValues[i]), Bytes.toBytes(keyValues[i + 1]));
    }
    table.put(put);
  }

  public static List<String> ids(Table table) throws Exception {
    List<String> ids = new ArrayList<>();
    // A full scan lists only rows that still have cells, so a row whose only family was deleted
    // drops out.
    try (ResultScanner scanner = table.getScanner(new Scan())) {
      for (Result row : scanner) {
        ids.add(Bytes.toString(row.getRow()));
      }
    }
    return ids;
  }
}
