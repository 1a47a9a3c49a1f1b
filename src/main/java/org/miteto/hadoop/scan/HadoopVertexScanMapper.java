package org.miteto.hadoop.scan;

import java.io.IOException;

import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.miteto.diskstorage.keycolumnvalue.scan.ScanJob;

/**
 * Hands the scan job only the rows that are elements: those with a label.
 */
public class HadoopVertexScanMapper extends HadoopScanMapper {

  @Override
  protected void map(ImmutableBytesWritable key, Result row, Context context) throws IOException {
    if (row.listCells().stream().anyMatch(cell -> CellUtil.matchingQualifier(cell, ScanJob.LABEL))) {
      super.map(key, row, context);
    }
  }
}
