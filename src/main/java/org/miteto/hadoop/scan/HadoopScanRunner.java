/*
 * Assembles map-only MapReduce jobs with no output and runs them to completion. runJob builds the
 * job through getMrJob, blocks until it ends and wraps the job-wide counters in ScanMetrics, so
 * callers read totals summed over all tasks.
 */
package org.miteto.hadoop.scan;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;

/**
 * Builds and runs the map-only Hadoop jobs of the scans.
 */
public class HadoopScanRunner {

  /**
   * A map-only job; each jar in the folder mapreduce.dependency.remote.path goes on its classpath.
   */
  public static Job getMrJob(Configuration conf, Class<? extends InputFormat> inputFormat, String jobName,
                             Class<? extends Mapper> mapperClass) throws IOException {
    Job job = Job.getInstance(conf, jobName);
    job.setJarByClass(mapperClass);
    job.setInputFormatClass(inputFormat);
    job.setMapperClass(mapperClass);
    // With zero reducers, map output goes straight to NullOutputFormat, so the job exists only for
    // the mappers' side effects.
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(NullOutputFormat.class);
    // mapreduce.dependency.remote.path must name a folder. Only entries ending in .jar are added,
    // and other files there are ignored.
    Path dependencies = new Path(conf.get("mapreduce.dependency.remote.path"));
    for (FileStatus file : dependencies.getFileSystem(conf).listStatus(dependencies)) {
      if (file.getPath().getName().endsWith(".jar")) {
        job.addFileToClassPath(file.getPath());
      }
    }
    return job;
  }

  /**
   * Runs the job and waits for it; a job that fails throws IOException.
   */
  public static ScanMetrics runJob(Configuration conf, Class<? extends InputFormat> inputFormat, String jobName,
                                   Class<? extends Mapper> mapperClass)
      throws IOException, InterruptedException, ClassNotFoundException {
    Job job = getMrJob(conf, inputFormat, jobName, mapperClass);
    if (!job.waitForCompletion(true)) {
      throw new IOException("Job " + jobName + " failed: " + job.getStatus().getFailureInfo());
    }
    // findCounter under ScanMetrics.GROUP reads the same counters that the tasks incremented.
    return new ScanMetrics(job.getCounters()::findCounter);
  }
}
