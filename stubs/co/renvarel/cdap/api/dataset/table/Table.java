// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.table;

/**
 * A table of rows, each a sorted map of columns to values, rows sorted by key bytes.
 */
public interface Table {
  /**
   * The row's columns; an empty row, never null, where the row has none.
   */
  Row get(byte[] row);

  /**
   * The value of one column, or null.
   */
  byte[] get(byte[] row, byte[] column);

  void put(byte[] row, byte[] column, byte[] value);

  void delete(byte[] row, byte[] column);

  /**
   * Adds to the 8-byte long kept in the column, taking a missing one as 0, and gives the sum.
   */
  long increment(byte[] row, byte[] column, long amount);

  /**
   * The rows from the scan's start row, inclusive, to its stop row, exclusive, in key order.
   */
  Scanner scan(Scan scan);
}
