/*
 * Runs the batch delete and ghost removal MapReduce jobs against one mini HBase cluster that the
 * whole class shares. Each test loads its own named table, so deletions in one test stay out of
 * the others. Some tests read the Future from batchDelete as ScanMetrics, and others build the
 * Job, run it and read its counters. The last two only inspect the Configuration that the job
 * builder writes.
 */
package org.miteto.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.miteto.core.MiteTo;
import org.miteto.core.MiteToRelation;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.example.BatchDeleteExample;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.olap.job.BatchDeleteJob;
import org.miteto.graphdb.olap.job.GhostVertexRemover;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.hadoop.config.MiteToHadoopConfiguration;

/**
 * The jobs and their configuration, on Hadoop's local job runner and a mini HBase.
 */
public class MapReduceJobsTest {

  /**
   * Its root is the path passed to every job builder; JUnit creates it before the class's setup
   * and removes it afterwards.
   */
  @ClassRule
  public static final TemporaryFolder dependencies = new TemporaryFolder();

  private static final HBaseTestingUtility hbase = new HBaseTestingUtility();

  private static final List<PredicateCondition<String, MiteToRelation>> OVER_30 =
      Collections.singletonList(new PredicateCondition<>("age", MiteToPredicate.GREATER_THAN, 30));
  private static final String[] PERSON = {"person"};

  @BeforeClass
  public static void startHBase() throws Exception {
    hbase.startMiniCluster();
  }

  @AfterClass
  public static void stopHBase() throws Exception {
    hbase.shutdownMiniCluster();
  }

  /**
   * Hands the cluster's connection and the table name to BatchDeleteExample.load; the expected id
   * lists below show that each loaded table holds e1, e2, ge, gv and v1 to v4.
   */
  private static Table load(String name) throws Exception {
    return BatchDeleteExample.load(hbase.getConnection(), TableName.valueOf(name));
  }

  private static MiteTo graph(String table) {
    return BatchDeleteExample.graph("localhost", String.valueOf(hbase.getZkCluster().getClientPort()), table);
  }

  private static String path() {
    return dependencies.getRoot().getPath();
  }

  /**
   * Builds a batch delete job without running it and returns its Hadoop configuration for the
   * encoding checks.
   */
  private static Configuration conf(MiteTo graph, ElementCategory category,
                                    List<PredicateCondition<String, MiteToRelation>> conditions, String... labels)
      throws Exception {
    return new MapReduceBatchDelete(graph).getBatchDeleteJob(path(), category, conditions, labels).getConfiguration();
  }

  private static org.apache.commons.configuration.Configuration local(MiteTo graph) {
    return ((StandardMiteTo) graph).getConfiguration().getLocalConfiguration();
  }

  private static String[] families(Configuration conf) {
    return conf.getStrings(ConfigElement.getPath(MiteToHadoopConfiguration.COLUMN_FAMILY_NAME, true));
  }

  @Test
  public void batchDeleteDeletesMatchingVertices() throws Exception {
    Table table = load("vertices");
    // Two person vertices, v2 and v3, are expected to match age above 30, and the remaining ids
    // lose exactly those two.
    Future future = new MapReduceBatchDelete(graph("vertices")).batchDelete(path(), ElementCategory.VERTEX, OVER_30, PERSON);
    assertEquals(2, ((ScanMetrics) future.get()).getCustom(BatchDeleteJob.DELETED));
    assertEquals(Arrays.asList("e1", "e2", "ge", "gv", "v1", "v4"), BatchDeleteExample.ids(table));
    // A value holding ',', ';' and '%' checks that the condition encoding, which separates fields
    // with ',' and conditions with ';', still lets EQUAL find v1.
    BatchDeleteExample.put(table, "v1", "vertexstore", "name", "a,b;c%");
    future = new MapReduceBatchDelete(graph("vertices")).batchDelete(path(), ElementCategory.VERTEX,
        Collections.singletonList(new PredicateCondition<>("name", MiteToPredicate.EQUAL, "a,b;c%")), PERSON);
    assertEquals(1, ((ScanMetrics) future.get()).getCustom(BatchDeleteJob.DELETED));
  }

  @Test
  public void batchDeleteDeletesEdgesAndProperties() throws Exception {
    Table table = load("edges");
    MapReduceBatchDelete batchDelete = new MapReduceBatchDelete(graph("edges"));
    // The one edge whose since is earlier than the given Date is expected to go, which removes e2;
    // a null label array is accepted for edges.
    ScanMetrics edges = (ScanMetrics) batchDelete.batchDelete(path(), ElementCategory.EDGE, Collections.singletonList(
        new PredicateCondition<>("since", MiteToPredicate.LESS_THAN, new Date(1420070400000L))), null).get();
    assertEquals(1, edges.getCustom(BatchDeleteJob.DELETED));
    assertEquals(Arrays.asList("e1", "ge", "gv", "v1", "v2", "v3", "v4"), BatchDeleteExample.ids(table));

    // PROPERTY deletes only the matching property cell and not its vertex, so v1 stays with three
    // cells and loses place.
    ScanMetrics properties = (ScanMetrics) batchDelete.batchDelete(path(), ElementCategory.PROPERTY, Collections.singletonList(
        new PredicateCondition<>("place", MiteToPredicate.WITHIN, Geoshape.circle(48.8, 2.1, 50))), PERSON).get();
    assertEquals(1, properties.getCustom(BatchDeleteJob.DELETED));
    Result v1 = table.get(new Get(Bytes.toBytes("v1")));
    assertFalse(v1.containsColumn(Bytes.toBytes("vertexstore"), Bytes.toBytes("place")));
    assertEquals(3, v1.size());
  }

  @Test
  public void submittedBatchDeleteJobSparesLaterWrites() throws Exception {
    Table table = load("job");
    Job job = new MapReduceBatchDelete(graph("job")).getBatchDeleteJob(path(), ElementCategory.VERTEX, OVER_30, PERSON);
    // The sleep gives the later cell a newer timestamp than the job's build time. v2 still counts
    // among the two deletions yet keeps that one cell, so the delete covers only cells written
    // before the job was built.
    Thread.sleep(5);
    BatchDeleteExample.put(table, "v2", "vertexstore", "late", "x");
    assertTrue(job.waitForCompletion(false));
    assertEquals(2, job.getCounters().findCounter(ScanMetrics.GROUP, BatchDeleteJob.DELETED).getValue());
    assertEquals(Arrays.asList("e1", "e2", "ge", "gv", "v1", "v2", "v4"), BatchDeleteExample.ids(table));
    assertEquals(1, table.get(new Get(Bytes.toBytes("v2"))).size());
  }

  @Test
  public void batchDeleteOnMissingTableFails() throws Exception {
    // No table named missing is loaded, so the failure appears only when the Future is read,
    // wrapped in ExecutionException.
    Future future = new MapReduceBatchDelete(graph("missing")).batchDelete(path(), ElementCategory.VERTEX, OVER_30, PERSON);
    assertThrows(ExecutionException.class, future::get);
  }

  @Test
  public void ghostRemoveJobRemovesGhostVertices() throws Exception {
    Table table = load("ghosts");
    Job job = new MapReduceGhostRemove(graph("ghosts")).getGhostRemoveJob(path(), ElementCategory.VERTEX);
    assertTrue(job.waitForCompletion(false));
    assertEquals(1, job.getCounters().findCounter(ScanMetrics.GROUP, GhostVertexRemover.REMOVED).getValue());
    assertEquals(Arrays.asList("e1", "e2", "ge", "v1", "v2", "v3", "v4"), BatchDeleteExample.ids(table));
  }

  @Test
  public void encodesCategoryConditionsLabelsAndGraphKeys() throws Exception {
    MiteTo graph = graph("t");
    // A list value is expected to reach the job configuration joined with ', '.
    local(graph).setProperty("storage.hostname", Arrays.asList("zk1", "zk2"));
    Configuration conf = conf(graph, ElementCategory.PROPERTY, Arrays.asList(
        new PredicateCondition<>("since", MiteToPredicate.LESS_THAN, new Date(5)),
        new PredicateCondition<>("place", MiteToPredicate.WITHIN, Geoshape.circle(1.5, 2.0, 10.0)),
        new PredicateCondition<>("area", MiteToPredicate.WITHIN, Geoshape.box(1, 2, 3, 4)),
        new PredicateCondition<>("name", MiteToPredicate.EQUAL, null)), "a", "b");
    // Each condition is key,PREDICATE,value ending in ';'. A Date becomes its milliseconds (new
    // Date(5) gives 5), a circle becomes lat:lon:radius and a box its four numbers. A null value
    // drops the value field, and each label ends with ','.
    assertEquals("since,LESS_THAN,5;place,WITHIN,1.5:2.0:10.0;area,WITHIN,1.0:2.0:3.0:4.0;name,EQUAL;",
        conf.get(MapReduceBatchDelete.PREDICATE_CONDITION));
    assertEquals("a,b,", conf.get(MapReduceBatchDelete.LABLE));
    // PROPERTY scans both families, VERTEX only vertexstore and EDGE only edgestore, as the last
    // two asserts check.
    assertArrayEquals(new String[] {"vertexstore", "edgestore"}, families(conf));
    String graphKeys = ConfigElement.getPath(MiteToHadoopConfiguration.GRAPH_CONFIG_KEYS, true) + ".";
    // Batch loading is expected to be on in the copied graph keys, though this test never sets it.
    assertEquals("true", conf.get(graphKeys + "storage.batch-loading"));
    assertEquals("zk1, zk2", conf.get(graphKeys + "storage.hostname"));

    List<PredicateCondition<String, MiteToRelation>> none = Collections.emptyList();
    assertArrayEquals(new String[] {"vertexstore"}, families(conf(graph, ElementCategory.VERTEX, none)));
    assertArrayEquals(new String[] {"edgestore"}, families(conf(graph, ElementCategory.EDGE, none)));
  }

  @Test
  public void rejectsUnknownKeysMissingCategoryAndPolygons() {
    List<PredicateCondition<String, MiteToRelation>> polygon = Collections.singletonList(
        new PredicateCondition<>("area", MiteToPredicate.WITHIN, Geoshape.polygon(0, 0, 0, 1, 1, 1)));
    MiteTo graph = graph("t");
    assertThrows(UnsupportedOperationException.class, () -> conf(graph, ElementCategory.VERTEX, polygon));
    // With a null category the same polygon list yields NullPointerException, so the category is
    // checked before the conditions are encoded.
    assertThrows(NullPointerException.class, () -> conf(graph, null, polygon));
    local(graph).setProperty("storage.unknown", "x");
    // An unknown storage key in the graph's local configuration yields IllegalArgumentException
    // before the polygon is reached.
    assertThrows(IllegalArgumentException.class, () -> conf(graph, ElementCategory.VERTEX, polygon));
  }
}
