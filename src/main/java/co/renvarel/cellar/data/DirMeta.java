/*
 * Directory metadata, holding only the fields it shares with files through its base class.
 */
package co.renvarel.cellar.data;

/**
 * Metadata of a directory
 */
public class DirMeta extends BaseMeta {
  public DirMeta(String owner, String name, String title, String description, long createTime) {
    super(owner, name, title, description, createTime);
  }
}
