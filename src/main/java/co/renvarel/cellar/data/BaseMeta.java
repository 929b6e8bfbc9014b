/*
 * Carries five metadata values that are fixed at construction and read through getters, with a
 * toString that lists all five.
 */
package co.renvarel.cellar.data;

/**
 * Metadata shared by files and directories
 */
public class BaseMeta {
  private final String owner;
  private final String name;
  private final String title;
  private final String description;
  private final long createTime;

  /**
   * Nothing is checked, so any of the strings may be null and createTime may hold any long.
   */
  public BaseMeta(String owner, String name, String title, String description, long createTime) {
    this.owner = owner;
    this.name = name;
    this.title = title;
    this.description = description;
    this.createTime = createTime;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public long getCreateTime() {
    return createTime;
  }

  @Override
  public String toString() {
    // Strings go between single quotes without escaping, so a null shows as 'null' and a quote
    // inside a value is not marked.
    return "BaseMeta{" +
      "owner='" + owner + '\'' +
      ", name='" + name + '\'' +
      ", title='" + title + '\'' +
      ", description='" + description + '\'' +
      ", createTime=" + createTime +
      '}';
  }
}
