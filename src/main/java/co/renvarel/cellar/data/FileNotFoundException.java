package co.renvarel.cellar.data;

/**
 * Thrown to indicate that a file cannot be found.
 */
public class FileNotFoundException extends Exception {
  /**
   * Unrelated to java.io.FileNotFoundException; FileStore rethrows it unwrapped from transaction
   * failures.
   */
  public FileNotFoundException(String errorMessage) {
    super(errorMessage);
  }
}
