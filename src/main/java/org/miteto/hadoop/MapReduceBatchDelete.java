/*
 * Builds a Hadoop MapReduce scan that runs BatchDeleteJob over the graph's HBase stores, filtered
 * by encoded predicate conditions and optional labels. Both public entry points first call init,
 * which rebuilds the shared hadoopConf, mapperClass, inputFormat and jobName fields, and then pass
 * those fields to HadoopScanRunner. batchDelete runs the job and wraps either its metrics or its
 * checked exception in a Future that is already finished. getBatchDeleteJob only returns the
 * configured Job for the caller to submit. Calls that overlap on one instance share and overwrite
 * the same fields.
 */
package org.miteto.hadoop;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.miteto.core.MiteTo;
import org.miteto.core.MiteToRelation;
import org.miteto.core.attribute.Geoshape;
import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.olap.job.BatchDeleteJob;
import org.miteto.graphdb.query.condition.PredicateCondition;
import org.miteto.hadoop.config.MiteToHadoopConfiguration;
import org.miteto.hadoop.config.ModifiableHadoopConfiguration;
import org.miteto.hadoop.formats.hbase.HBaseBinaryInputFormat;
import org.miteto.hadoop.scan.HadoopScanMapper;
import org.miteto.hadoop.scan.HadoopScanRunner;
import org.miteto.hadoop.scan.HadoopVertexScanMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceBatchDelete {

  private static final Logger log = LoggerFactory.getLogger(MapReduceBatchDelete.class);

  /**
   * Keys that init writes into hadoopConf for the scan job: the encoded conditions, the element
   * category name and the joined labels.
   */
  public static final String PREDICATE_CONDITION = "batchDelete.predicateCondition";
  public static final String ELEMENT_CATEGORY = "batchDelete.elementCategory";
  public static final String LABLE = "batchDelete.label";

  /**
   * Supplies the local configuration copied into the job; the constructor's cast throws
   * ClassCastException if the graph is not a StandardMiteTo.
   */
  private final StandardMiteTo graph;

  private Class<BatchDeleteJob> batchDeleteJobClass;
  private Class<? extends Mapper> mapperClass;
  private Class<? extends InputFormat> inputFormat;

  /**
   * Like the class fields above, reset by every init call and read straight afterwards by the
   * calling method.
   */
  private Configuration hadoopConf;
  private String jobName;

  public MapReduceBatchDelete(MiteTo g) {
    graph = (StandardMiteTo) g;
  }

  /**
   * runJob returns the scan metrics, so the CompletedJobFuture built from them is complete on
   * return. IOException, InterruptedException and ClassNotFoundException become a FailedJobFuture
   * whose get throws ExecutionException. Runtime exceptions, such as NullPointerException or
   * UnsupportedOperationException from init, propagate to the caller.
   */
  public Future batchDelete(String mapreduceDependencyPath, ElementCategory element,
                            List<PredicateCondition<String, MiteToRelation>> conditions, String[] labels) throws BackendException {
    init(mapreduceDependencyPath, element, conditions, labels);

    try {
      return new CompletedJobFuture(HadoopScanRunner.runJob(hadoopConf, inputFormat, jobName, mapperClass));
    } catch (IOException e) {
      log.error("The HadoopScanRunner job falied because of IOException ", e.getMessage());
      return new FailedJobFuture(e);
    } catch (InterruptedException e) {
      log.error("The HadoopScanRunner job falied because of InterruptedException ", e.getMessage());
      return new FailedJobFuture(e);
    } catch (ClassNotFoundException e) {
      log.error("The HadoopScanRunner job falied because of ClassNotFoundException  ", e.getMessage());
      return new FailedJobFuture(e);
    }
  }

  /**
   * Uses the same setup as batchDelete, but only builds the Job; any exception from getMrJob is
   * rethrown wrapped in a RuntimeException.
   */
  public Job getBatchDeleteJob(String mapreduceDependencyPath, ElementCategory element,
                               List<PredicateCondition<String, MiteToRelation>> conditions, String[] labels) throws BackendException {
    init(mapreduceDependencyPath, element, conditions, labels);
    try {
      return HadoopScanRunner.getMrJob(hadoopConf, inputFormat, jobName, mapperClass);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A null element or null conditions throws NullPointerException before any field is touched. The
   * labels argument may be null.
   */
  private void init (String mapreduceDependencyPath, ElementCategory element,
                     List<PredicateCondition<String, MiteToRelation>> conditions, String[] labels) {
    Preconditions.checkNotNull(element, "ElementCategory parameter must not be null", element);
    Preconditions.checkNotNull(conditions, "%s parameter must not be null", conditions);

    // A fresh HBase-aware configuration on each call keeps settings from an earlier call out of
    // this job.
    hadoopConf = HBaseConfiguration.create();
    final ModifiableHadoopConfiguration mitetomrConf = ModifiableHadoopConfiguration.of(MiteToHadoopConfiguration.MAPRED_NS,
            hadoopConf);
    batchDeleteJobClass = BatchDeleteJob.class;
    mapperClass = HadoopVertexScanMapper.class;

    // EDGE scans only edgestore and VERTEX only vertexstore; every other category scans both
    // column families.
    if (element.equals(ElementCategory.EDGE)) {
      mitetomrConf.set(MiteToHadoopConfiguration.COLUMN_FAMILY_NAME, new String[]{"edgestore"}, new String[0]);
    } else if (element.equals(ElementCategory.VERTEX)) {
      mitetomrConf.set(MiteToHadoopConfiguration.COLUMN_FAMILY_NAME, new String[]{"vertexstore"}, new String[0]);
    } else {
      mitetomrConf.set(MiteToHadoopConfiguration.COLUMN_FAMILY_NAME, new String[]{"vertexstore", "edgestore"}, new String[0]);
    }
    inputFormat = HBaseBinaryInputFormat.class;

    mitetomrConf.set(MiteToHadoopConfiguration.SCAN_JOB_CLASS, batchDeleteJobClass.getName());
    // Stores the epoch milliseconds under the scan job's key namespace, so the recorded start is
    // the time of init, not of submission.
    hadoopConf.set(ConfigElement.getPath(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_KEYS, true) + "." + ConfigElement.getPath(GraphDatabaseConfiguration.JOB_START_TIME), String.valueOf(System.currentTimeMillis()));
    mitetomrConf.set(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_ROOT, GraphDatabaseConfiguration.class.getName() + "#JOB_NS");

    // gremlin.graph is removed and batch loading is switched on before the keys are copied, so the
    // copied graph settings carry these two changes.
    org.apache.commons.configuration.Configuration localbc = graph.getConfiguration().getLocalConfiguration();
    localbc.clearProperty("gremlin.graph");
    localbc.setProperty("storage.batch-loading", "true");
    copyInputKeys(hadoopConf, localbc);

    // Yields "HadoopScanMapper[BatchDeleteJob]", even though the mapper set above is
    // HadoopVertexScanMapper.
    jobName = HadoopScanMapper.class.getSimpleName() + "["  + batchDeleteJobClass.getSimpleName() + "]";

    // Each condition is encoded as "key,predicate[,value];"
    StringBuilder predicateCondition = new StringBuilder();
    // Each condition becomes "key,predicate[,value];" using the toString of the key and the
    // predicate. For example, key "name", predicate text P and value "a;b%" give
    // "name,P,a%3Bb%25;". A null value gives "name,P;", and an empty list stores an empty string.
    for (int i = 0; i < conditions.size(); i++) {
      // A null key or predicate throws NullPointerException partway through init, after the
      // earlier settings are already in hadoopConf.
      Preconditions.checkNotNull(conditions.get(i).getKey());
      Preconditions.checkNotNull(conditions.get(i).getPredicate());

      predicateCondition.append(conditions.get(i).getKey().toString());
      predicateCondition.append(",");
      predicateCondition.append(conditions.get(i).getPredicate().toString());

      Object value = conditions.get(i).getValue();
      if (value == null) {
        predicateCondition.append(";");
      }else if (value instanceof Date) {
        predicateCondition.append(",");
        // Dates travel as epoch milliseconds, not in a formatted form.
        predicateCondition.append(((Date)value).getTime());
        predicateCondition.append(";");
      } else if (value instanceof Geoshape) {
        predicateCondition.append(",");
        predicateCondition.append(makeGeoshapeFormatString((Geoshape)value));
        predicateCondition.append(";");
      } else {
        predicateCondition.append(",");
        // "%" must be escaped before ";", otherwise the "%" in each "%3B" would be escaped again
        // into "%253B". Keys and predicates are not escaped.
        predicateCondition.append(value.toString().replace("%", "%25").replace(";", "%3B"));
        predicateCondition.append(";");
      }
    }
    hadoopConf.set(PREDICATE_CONDITION, predicateCondition.toString());

    hadoopConf.set(ELEMENT_CATEGORY, element.getName());

    // Labels are joined with a trailing comma, so {"a","b"} becomes "a,b,". When labels is null or
    // empty, the key is not set at all.
    if (labels != null && labels.length != 0) {
      StringBuilder labelStringBuilder = new StringBuilder();
      for (int i = 0; i < labels.length; i++) {
        labelStringBuilder.append(labels[i]);
        labelStringBuilder.append(",");
      }
      hadoopConf.set(LABLE,labelStringBuilder.toString());
    }

    hadoopConf.set("mapreduce.dependency.remote.path", mapreduceDependencyPath);
  }

  /**
   * Writes coordinates joined by colons: a point gives "lat:lon" (1.5, 2.0 gives "1.5:2.0"), a
   * circle gives "lat:lon:radius", and a box gives both corner points as "lat0:lon0:lat1:lon1".
   * Polygons and any other type throw UnsupportedOperationException, which escapes through init.
   */
  private String makeGeoshapeFormatString(Geoshape geoShapeValue) {
    Preconditions.checkNotNull(geoShapeValue, "parameter must not be null", geoShapeValue);
    StringBuilder geoShapeFormatValue = new StringBuilder();
    switch (geoShapeValue.getType()) {
      case POINT:
        geoShapeFormatValue.append(geoShapeValue.getPoint().getLatitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getPoint().getLongitude());
        break;
      case CIRCLE:
        geoShapeFormatValue.append(geoShapeValue.getPoint().getLatitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getPoint().getLongitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getRadius());
        break;
      case BOX:
        geoShapeFormatValue.append(geoShapeValue.getPoint(0).getLatitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getPoint(0).getLongitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getPoint(1).getLatitude());
        geoShapeFormatValue.append(":");
        geoShapeFormatValue.append(geoShapeValue.getPoint(1).getLongitude());
        break;
      case POLYGON:
        throw new UnsupportedOperationException("Ploygons are not supported");
      default:
        throw new UnsupportedOperationException(geoShapeValue.getType() + " Type are not supported");
    }
    return geoShapeFormatValue.toString();
  }

  /**
   * Copies each key of source that parses as an option under the root namespace into hadoopConf,
   * prefixed with the graph-config key path. Keys that parse to non-option elements are skipped. A
   * key that fails to parse is logged and its exception rethrown, which aborts the copy partway.
   */
  private static void copyInputKeys(final Configuration hadoopConf,
                                    final org.apache.commons.configuration.Configuration source) {
    final Iterator<String> keyIter = source.getKeys();
    while (keyIter.hasNext()) {
      final String key = keyIter.next();
      final ConfigElement.PathIdentifier pid;
      try {
        pid = ConfigElement.parse(GraphDatabaseConfiguration.ROOT_NS, key);
      } catch (RuntimeException e) {
        log.error("[inputkeys] Skipping {}", key, e);
        throw e;
      }
      if (!pid.element.isOption()) {
        continue;
      }

      final String k = ConfigElement.getPath(MiteToHadoopConfiguration.GRAPH_CONFIG_KEYS, true) + "." + key;
      String v = source.getProperty(key).toString();
      // Strips the brackets from a list-style value, so "[a, b]" is stored as "a, b".
      if (v.startsWith("[") && v.endsWith("]")) {
        v = v.substring(1, v.length() - 1);
      }
      hadoopConf.set(k, v);
      log.debug("[inputkeys] Set {}={}", k, v);
    }
  }

  /**
   * Holds the metrics of a job that has already run: cancel always fails, isDone is always true,
   * and both get methods return the metrics immediately, ignoring any timeout.
   */
  private static class CompletedJobFuture implements Future {

    private final ScanMetrics completedJobMetrics;

    private CompletedJobFuture(ScanMetrics completedJobMetrics) {
      this.completedJobMetrics = completedJobMetrics;
    }

    public ScanMetrics getIntermediateResult() {
      return this.completedJobMetrics;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public ScanMetrics get() throws InterruptedException, ExecutionException {
      return this.completedJobMetrics;
    }

    @Override
    public ScanMetrics get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return this.completedJobMetrics;
    }
  }

  /**
   * Holds the exception of a job that failed to run: every get, and getIntermediateResult, throws
   * an ExecutionException that wraps the stored cause.
   */
  private static class FailedJobFuture implements Future {

    private final Throwable cause;

    public FailedJobFuture(Throwable cause) {
      this.cause = cause;
    }

    public ScanMetrics getIntermediateResult() throws ExecutionException {
      throw new ExecutionException(this.cause);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public ScanMetrics get() throws InterruptedException, ExecutionException {
      throw new ExecutionException(this.cause);
    }

    @Override
    public ScanMetrics get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      throw new ExecutionException(this.cause);
    }
  }
}
