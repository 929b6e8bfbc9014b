/*
 * Holds the files and directories found at one path as two immutable lists, filled through a
 * builder in any order and fixed by build.
 */
package co.renvarel.cellar.data;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Structure for holding a list of items at a given path
 */
public class NodeList {
  private final List<FileMeta> files;
  private final List<DirMeta> directories;

  private NodeList(List<FileMeta> files, List<DirMeta> directories) {
    this.files = files;
    this.directories = directories;
  }

  public List<FileMeta> getFiles() {
    return files;
  }

  public List<DirMeta> getDirectories() {
    return directories;
  }

  /**
   * True only when the path has neither files nor directories, as for a directory row holding just
   * its created marker.
   */
  public boolean isEmpty() {
    return files.isEmpty() && directories.isEmpty();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Backed by Guava immutable-list builders, so each build returns a snapshot and null entries are
   * rejected when added.
   */
  public static class Builder {
    ImmutableList.Builder<FileMeta> fileBuilder = ImmutableList.builder();
    ImmutableList.Builder<DirMeta> dirBuilder = ImmutableList.builder();

    public Builder addFile(FileMeta file) {
      fileBuilder.add(file);
      return this;
    }

    public Builder addDirectory(DirMeta dir) {
      dirBuilder.add(dir);
      return this;
    }

    public NodeList build() {
      return new NodeList(fileBuilder.build(), dirBuilder.build());
    }
  }
}
