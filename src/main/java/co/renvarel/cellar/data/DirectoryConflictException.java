package co.renvarel.cellar.data;

/**
 * Thrown to indicate a situation in which a directory with the same name already exists.
 */
public class DirectoryConflictException extends Exception {
  public DirectoryConflictException(String errorMessage) {
    super(errorMessage);
  }
}
