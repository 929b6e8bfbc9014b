// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.table;

import java.io.Closeable;

/**
 * Reads the rows of a {@link Scan} one by one.
 */
public interface Scanner extends Closeable {
  /**
   * The next row, or null after the last.
   */
  Row next();

  /**
   * Releases the scan.
   */
  @Override
  void close();
}
