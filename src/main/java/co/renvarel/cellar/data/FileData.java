/*
 * Extends FileMeta with a file's id and parent; the inherited part is built from a given
 * FileMeta's owner, name, title, description, create time and extension, while the size comes from
 * the separate argument.
 */
package co.renvarel.cellar.data;

/**
 * Metadata of a stored file, with the id it is kept under in its partition and its parent directory
 */
public class FileData extends FileMeta {
  private final String id;
  private final String parent;

  public FileData(FileMeta fileMeta, String id, String parent, long size) {
    super(fileMeta.getOwner(), fileMeta.getName(), fileMeta.getTitle(), fileMeta.getDescription(),
          fileMeta.getCreateTime(), fileMeta.getExtension(), size);
    this.id = id;
    this.parent = parent;
  }

  public String getId() {
    return id;
  }

  public String getParent() {
    return parent;
  }
}
