// Part of the stand-in for the platform's host, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.runner;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.api.dataset.table.Table;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A {@link Table} kept in memory, safe for several threads. Reads give copies, so a row or scan
 * read earlier does not change under its reader.
 */
final class MemoryTable implements Table {
  private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();
  private final NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = new TreeMap<>(ORDER);

  @Override
  public synchronized Row get(byte[] row) {
    return copy(row, rows.get(row));
  }

  @Override
  public synchronized byte[] get(byte[] row, byte[] column) {
    NavigableMap<byte[], byte[]> columns = rows.get(row);
    return columns == null ? null : columns.get(column);
  }

  @Override
  public synchronized void put(byte[] row, byte[] column, byte[] value) {
    NavigableMap<byte[], byte[]> columns = rows.get(row);
    if (columns == null) {
      columns = new TreeMap<>(ORDER);
      rows.put(row, columns);
    }
    columns.put(column, value);
  }

  @Override
  public synchronized void delete(byte[] row, byte[] column) {
    NavigableMap<byte[], byte[]> columns = rows.get(row);
    if (columns != null) {
      columns.remove(column);
      if (columns.isEmpty()) {
        rows.remove(row);
      }
    }
  }

  @Override
  public synchronized long increment(byte[] row, byte[] column, long amount) {
    byte[] value = get(row, column);
    long sum = (value == null ? 0 : Bytes.toLong(value)) + amount;
    put(row, column, Bytes.toBytes(sum));
    return sum;
  }

  @Override
  public synchronized Scanner scan(Scan scan) {
    NavigableMap<byte[], NavigableMap<byte[], byte[]>> range = rows;
    if (scan.getStartRow() != null) {
      range = range.tailMap(scan.getStartRow(), true);
    }
    if (scan.getStopRow() != null) {
      range = range.headMap(scan.getStopRow(), false);
    }
    List<Row> found = new ArrayList<>();
    for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> entry : range.entrySet()) {
      found.add(copy(entry.getKey(), entry.getValue()));
    }
    final Iterator<Row> iterator = found.iterator();
    return new Scanner() {
      @Override
      public Row next() {
        return iterator.hasNext() ? iterator.next() : null;
      }

      @Override
      public void close() {
        // the rows are copies, so there is nothing to release
      }
    };
  }

  private static Row copy(byte[] row, NavigableMap<byte[], byte[]> columns) {
    NavigableMap<byte[], byte[]> copy = new TreeMap<>(ORDER);
    if (columns != null) {
      copy.putAll(columns);
    }
    return new Row(row, copy);
  }
}
