// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset;

/**
 * Thrown when a dataset operation fails.
 */
public class DataSetException extends RuntimeException {
  public DataSetException(String message) {
    super(message);
  }
}
