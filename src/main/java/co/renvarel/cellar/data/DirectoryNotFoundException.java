package co.renvarel.cellar.data;

/**
 * Thrown to indicate that a directory cannot be found.
 */
public class DirectoryNotFoundException extends Exception {
  /**
   * FileStore unwraps this from TransactionFailureException, so callers can catch it directly.
   */
  public DirectoryNotFoundException(String errorMessage) {
    super(errorMessage);
  }
}
