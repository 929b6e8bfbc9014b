// Part of the stand-in for the platform's host, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.runner;

import co.renvarel.cdap.api.dataset.DataSetException;
import co.renvarel.cdap.api.dataset.lib.PartitionDetail;
import co.renvarel.cdap.api.dataset.lib.PartitionKey;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSet;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.twill.filesystem.Location;

/**
 * A {@link PartitionedFileSet} with each partition a folder under one local folder. The partitions
 * are known while the runner runs; it does not read back those of an earlier run.
 */
final class LocalFileSet implements PartitionedFileSet {
  private final Location base;
  private final ConcurrentMap<PartitionKey, Location> partitions = new ConcurrentHashMap<>();

  LocalFileSet(Location base) {
    this.base = base;
  }

  @Override
  public PartitionDetail getPartition(PartitionKey key) {
    final Location location = partitions.get(key);
    if (location == null) {
      return null;
    }
    return new PartitionDetail() {
      @Override
      public Location getLocation() {
        return location;
      }
    };
  }

  @Override
  public void addPartition(PartitionKey key, String relativePath) {
    try {
      Location location = base.append(relativePath);
      location.mkdirs();
      if (partitions.putIfAbsent(key, location) != null) {
        throw new DataSetException("Partition " + key + " exists already.");
      }
    } catch (IOException e) {
      throw new DataSetException("Cannot make partition " + relativePath + ": " + e.getMessage());
    }
  }
}
