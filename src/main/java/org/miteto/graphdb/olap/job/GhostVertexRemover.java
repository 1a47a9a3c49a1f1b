package org.miteto.graphdb.olap.job;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanJob;

/**
 * Deletes the cells of each ghost: a row with cells in a scanned family but no label there.
 */
public class GhostVertexRemover extends ScanJob {

  /** Counts the removed ghosts. */
  public static final String REMOVED = "removed";

  @Override
  public void process(Result row) throws IOException {
    Delete delete = newDelete(row.getRow());
    row.getNoVersionMap().forEach((family, cells) -> {
      if (!cells.containsKey(LABEL)) {
        delete.addFamily(family);
      }
    });
    if (!delete.isEmpty()) {
      table.delete(delete);
      metrics.incrementCustom(REMOVED, 1);
    }
  }
}
