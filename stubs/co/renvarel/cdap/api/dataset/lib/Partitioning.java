// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.lib;

/**
 * The fields that partition a {@link PartitionedFileSet}. The stand-in's file set does not check
 * keys against them (see DatasetProperties).
 */
public final class Partitioning {
  private Partitioning() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The type of a partitioning field.
   */
  public enum FieldType {
    /**
     * This stub has only STRING and LONG; the platform's FieldType also has INT.
     */
    STRING, LONG
  }

  /**
   * Builds a {@link Partitioning}.
   */
  public static final class Builder {
    public Builder addField(String name, FieldType type) {
      return this;
    }

    public Partitioning build() {
      return new Partitioning();
    }
  }
}
