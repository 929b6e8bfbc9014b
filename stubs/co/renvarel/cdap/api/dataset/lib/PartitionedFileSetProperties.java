// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.lib;

import co.renvarel.cdap.api.dataset.DatasetProperties;

/**
 * Builds the properties of a {@link PartitionedFileSet}; the stand-in keeps none (see
 * DatasetProperties).
 */
public final class PartitionedFileSetProperties {
  private PartitionedFileSetProperties() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder of a file set's properties.
   */
  public static final class Builder {
    public Builder setPartitioning(Partitioning partitioning) {
      return this;
    }

    public Builder setInputFormat(Class<?> inputFormat) {
      return this;
    }

    public DatasetProperties build() {
      return new DatasetProperties();
    }
  }
}
