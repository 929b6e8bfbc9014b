// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.table;

/**
 * Reads the rows of a {@link Scan} one by one.
 */
public interface Scanner {
  /**
   * The next row, or null after the last.
   */
  Row next();
}
