/*
 * Deletes matching graph elements, or selected properties of them, from HBase rows during a map
 * task. setup must run first: it parses the conditions, labels and element category from the
 * Hadoop configuration into fields that process then reads for each row. process checks each
 * column family of the row with matches and gathers every removal into one Delete stamped with the
 * job start time. It sends that Delete only if something matched.
 */
package org.miteto.graphdb.olap.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.configuration.ConfigElement;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanJob;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanMetrics;
import org.miteto.graphdb.internal.ElementCategory;
import org.miteto.graphdb.query.MiteToPredicate;
import org.miteto.hadoop.MapReduceBatchDelete;

/**
 * Deletes the elements that carry one of the labels and meet every condition; for PROPERTY, only
 * the properties that the conditions name.
 */
public class BatchDeleteJob extends ScanJob {

  /** Counts the deleted elements, or for PROPERTY the deleted properties. */
  public static final String DELETED = "deleted";

  /** Each as key, predicate and, if given, value. */
  private final List<String[]> conditions = new ArrayList<>();
  /** Null when any label will do. */
  private Set<String> labels;
  private boolean wholeElement;

  @Override
  public void setup(Configuration conf, Map<ConfigElement, String> options, Table table, ScanMetrics metrics) {
    super.setup(conf, options, table, metrics);
    // Conditions arrive as "key,PREDICATE[,value]" entries joined by ";". Empty entries, such as
    // after a trailing ";", are skipped. The limit 3 keeps commas inside a value, so
    // "name,EQUAL,a,b" gives key name, predicate EQUAL and value "a,b".
    for (String condition : conf.get(MapReduceBatchDelete.PREDICATE_CONDITION).split(";")) {
      if (!condition.isEmpty()) {
        conditions.add(condition.split(",", 3));
      }
    }
    String labelList = conf.get(MapReduceBatchDelete.LABLE);
    labels = labelList == null ? null : new HashSet<>(Arrays.asList(labelList.split(",")));
    // Any category other than property, including none set, deletes whole families.
    wholeElement = !ElementCategory.PROPERTY.getName().equals(conf.get(MapReduceBatchDelete.ELEMENT_CATEGORY));
  }

  @Override
  public void process(Result row) throws IOException {
    Delete delete = newDelete(row.getRow());
    long deleted = 0;
    for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> family : row.getNoVersionMap().entrySet()) {
      if (!matches(family.getValue())) {
        continue;
      }
      if (wholeElement) {
        // Each matching family counts once, so a row that matches in two families adds 2.
        delete.addFamily(family.getKey());
        deleted++;
        continue;
      }
      for (String[] condition : conditions) {
        byte[] key = Bytes.toBytes(condition[0]);
        if (family.getValue().containsKey(key)) {
          delete.addColumns(family.getKey(), key);
          deleted++;
        }
      }
    }
    if (!delete.isEmpty()) {
      table.delete(delete);
      metrics.incrementCustom(DELETED, deleted);
    }
  }

  private boolean matches(Map<byte[], byte[]> cells) {
    byte[] label = cells.get(LABEL);
    // A family without a label cell never matches; a null label set accepts every label.
    if (label == null || labels != null && !labels.contains(Bytes.toString(label))) {
      return false;
    }
    for (String[] condition : conditions) {
      String stored = Bytes.toString(cells.get(Bytes.toBytes(condition[0])));
      // %3B is undone before %25, so "%253B" becomes "%3B" rather than ";". A condition such as
      // "age,GREATER_THAN,30" against a stored "35" compares numerically and holds.
      if (!MiteToPredicate.valueOf(condition[1])
          .test(stored, condition.length > 2 ? condition[2].replace("%3B", ";").replace("%25", "%") : null)) {
        return false;
      }
    }
    return true;
  }
}
