// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset;

/**
 * Properties a dataset is created with. The stand-in keeps none: its tables need none, and its
 * file set keeps each partition in a folder of its own whatever the partitioning.
 */
public class DatasetProperties {
  public static final DatasetProperties EMPTY = new DatasetProperties();
}
