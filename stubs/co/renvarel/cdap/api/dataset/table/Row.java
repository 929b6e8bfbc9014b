// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.table;

import java.util.NavigableMap;

/**
 * A row read from a {@link Table}, its columns in byte order.
 */
public final class Row {
  private final byte[] row;
  private final NavigableMap<byte[], byte[]> columns;

  public Row(byte[] row, NavigableMap<byte[], byte[]> columns) {
    this.row = row;
    this.columns = columns;
  }

  public byte[] getRow() {
    return row;
  }

  public NavigableMap<byte[], byte[]> getColumns() {
    return columns;
  }

  public boolean isEmpty() {
    return columns.isEmpty();
  }
}
