// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.lib;

import org.apache.twill.filesystem.Location;

/**
 * A partition of a {@link PartitionedFileSet}.
 */
public interface PartitionDetail {
  Location getLocation();
}
