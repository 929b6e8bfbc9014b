// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.table;

/**
 * A range of rows: the start row inclusive, the stop row exclusive; null leaves that end open.
 */
public final class Scan {
  private final byte[] startRow;
  private final byte[] stopRow;

  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }
}
