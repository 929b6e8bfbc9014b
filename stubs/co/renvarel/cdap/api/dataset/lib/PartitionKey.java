// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.dataset.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * The field values that name a partition; keys with equal fields are equal.
 */
public final class PartitionKey {
  private final Map<String, Object> fields;

  private PartitionKey(Map<String, Object> fields) {
    this.fields = fields;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PartitionKey && fields.equals(((PartitionKey) o).fields);
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  @Override
  public String toString() {
    return "PartitionKey" + fields;
  }

  /**
   * Builds a {@link PartitionKey} field by field.
   */
  public static final class Builder {
    private final Map<String, Object> fields = new HashMap<>();

    public Builder addLongField(String name, long value) {
      fields.put(name, value);
      return this;
    }

    public Builder addStringField(String name, String value) {
      fields.put(name, value);
      return this;
    }

    public PartitionKey build() {
      return new PartitionKey(new HashMap<>(fields));
    }
  }
}
