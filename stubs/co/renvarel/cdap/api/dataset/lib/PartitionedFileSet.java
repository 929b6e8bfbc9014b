// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.lib;

/**
 * A set of files kept in partitions, each partition a folder found by its key.
 */
public interface PartitionedFileSet {
  /**
   * The partition with this key, or null where there is none.
   */
  PartitionDetail getPartition(PartitionKey key);

  /**
   * Adds a partition at a path relative to the file set's folder; throws a DataSetException where
   * the key has one already.
   */
  void addPartition(PartitionKey key, String relativePath);
}
