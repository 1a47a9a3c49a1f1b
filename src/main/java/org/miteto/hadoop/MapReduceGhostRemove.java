/*
 * Builds, without submitting, a Hadoop MapReduce Job that runs GhostVertexRemover as a scan over
 * the graph's HBase stores. getGhostRemoveJob calls init, which resets the shared configuration,
 * mapper, input format and job name fields, and then passes them to HadoopScanRunner.getMrJob.
 * init copies the graph's local options into the job in the same way the batch-delete setup does,
 * and also asks Hadoop to prefer the job's own classpath. Because the fields are overwritten on
 * each call, overlapping calls on one instance interfere with each other.
 */
package org.miteto.hadoop;

import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.miteto.core.MiteTo;
import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.olap.job.GhostVertexRemover;
import org.miteto.hadoop.config.MiteToHadoopConfiguration;
import org.miteto.hadoop.config.ModifiableHadoopConfiguration;
import org.miteto.hadoop.formats.hbase.HBaseBinaryInputFormat;
import org.miteto.hadoop.scan.HadoopScanMapper;
import org.miteto.hadoop.scan.HadoopScanRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceGhostRemove {
  private static final Logger log = LoggerFactory.getLogger(MapReduceGhostRemove.class);

  private final StandardMiteTo graph;

  private Class<GhostVertexRemover> ghostRemoveJobClass;
  private Class<? extends Mapper> mapperClass;
  private Class<? extends InputFormat> inputFormat;

  private Configuration hadoopConf;
  private String jobName;

  public MapReduceGhostRemove(MiteTo g) {
    graph = (StandardMiteTo) g;
  }

  /**
   * A null element throws NullPointerException inside init; any exception from getMrJob is
   * rethrown wrapped in a RuntimeException.
   */
  public Job getGhostRemoveJob(String mapreduceDependencyPath, ElementCategory element) throws BackendException {
    init(mapreduceDependencyPath, element);
    try {
      return HadoopScanRunner.getMrJob(hadoopConf, inputFormat, jobName, mapperClass);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void init (String mapreduceDependencyPath, ElementCategory element) {
    // A new configuration on every call keeps settings from a previous call out of this job.
    hadoopConf = HBaseConfiguration.create();
    final ModifiableHadoopConfiguration mitetomrConf = ModifiableHadoopConfiguration.of(MiteToHadoopConfiguration.MAPRED_NS,
            hadoopConf);
    ghostRemoveJobClass = GhostVertexRemover.class;
    // Uses the generic HadoopScanMapper, which matches the job name built below as
    // "HadoopScanMapper[GhostVertexRemover]".
    mapperClass = HadoopScanMapper.class;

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

    mitetomrConf.set(MiteToHadoopConfiguration.SCAN_JOB_CLASS, ghostRemoveJobClass.getName());
    // The start time is the epoch milliseconds at init, stored under the scan job's key namespace.
    hadoopConf.set(ConfigElement.getPath(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_KEYS, true) + "." + ConfigElement.getPath(GraphDatabaseConfiguration.JOB_START_TIME), String.valueOf(System.currentTimeMillis()));
    mitetomrConf.set(MiteToHadoopConfiguration.SCAN_JOB_CONFIG_ROOT, GraphDatabaseConfiguration.class.getName() + "#JOB_NS");

    // gremlin.graph is cleared and batch loading enabled before copying, so the job receives the
    // modified local settings.
    org.apache.commons.configuration.Configuration localbc = graph.getConfiguration().getLocalConfiguration();
    localbc.clearProperty("gremlin.graph");
    localbc.setProperty("storage.batch-loading", "true");
    copyInputKeys(hadoopConf, localbc);

    jobName = HadoopScanMapper.class.getSimpleName() + "["  + ghostRemoveJobClass.getSimpleName() + "]";

    hadoopConf.set("mapreduce.dependency.remote.path", mapreduceDependencyPath);

    // Asks Hadoop to load classes from the job's own jars ahead of the cluster's when tasks run.
    hadoopConf.set("mapreduce.job.user.classpath.first", "true");
    hadoopConf.set("mapreduce.task.classpath.user.precedence", "true");
  }

  /**
   * Copies each root-namespace option from source into hadoopConf under the graph-config prefix.
   * Non-option entries are skipped and an unparsable key aborts the copy after logging. List
   * values have their brackets stripped, so "[a, b]" becomes "a, b".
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
      if (v.startsWith("[") && v.endsWith("]")) {
        v = v.substring(1, v.length() - 1);
      }
      hadoopConf.set(k, v);
      log.debug("[inputkeys] Set {}={}", k, v);
    }
  }
}
