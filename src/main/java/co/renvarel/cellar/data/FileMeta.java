/*
 * Carries a file's metadata: the shared base fields plus an extension, which selects the storage
 * partition, and a size in bytes.
 */
package co.renvarel.cellar.data;

/**
 * Metadata of a file
 */
public class FileMeta extends BaseMeta {
  private final String extension;
  private final long size;

  /**
   * Size defaults to 0 for metadata built before any bytes have been received.
   */
  public FileMeta(String owner, String name, String title, String description, long createTime, String extension) {
    this(owner, name, title, description, createTime, extension, 0);
  }

  public FileMeta(String owner, String name, String title, String description,
                  long createTime, String extension, long size) {
    super(owner, name, title, description, createTime);
    this.extension = extension;
    this.size = size;
  }

  public String getExtension() {
    return extension;
  }

  public long getSize() {
    return size;
  }

  @Override
  public String toString() {
    return "FileMeta{" +
      "extension='" + extension + '\'' +
      ", size=" + size +
      "} " + super.toString();
  }
}
