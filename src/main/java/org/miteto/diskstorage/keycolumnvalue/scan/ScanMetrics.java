package org.miteto.diskstorage.keycolumnvalue.scan;

import java.util.function.BiFunction;

import org.apache.hadoop.mapreduce.Counter;

/**
 * The counts of a scan, kept as Hadoop counters of one group: a task's counters while the scan
 * runs, the job's counters when it is done.
 */
public class ScanMetrics {

  public static final String GROUP = ScanMetrics.class.getName();

  private final BiFunction<String, String, Counter> counters;

  public ScanMetrics(BiFunction<String, String, Counter> counters) {
    this.counters = counters;
  }

  public void incrementCustom(String metric, long delta) {
    counters.apply(GROUP, metric).increment(delta);
  }

  public long getCustom(String metric) {
    return counters.apply(GROUP, metric).getValue();
  }
}
