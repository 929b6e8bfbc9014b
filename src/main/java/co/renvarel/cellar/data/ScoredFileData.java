package co.renvarel.cellar.data;

/**
 * FileMeta with an additional score attached, indicating how relevant it is to a particular query of the index.
 * The higher the score, the better the match.
 */
public class ScoredFileData extends FileMeta implements Comparable<ScoredFileData> {
  private final String parent;
  private final double score;

  public ScoredFileData(FileData data, double score) {
    super(data.getOwner(), data.getName(), data.getTitle(), data.getDescription(),
          data.getCreateTime(), data.getExtension(), data.getSize());
    this.parent = data.getParent();
    this.score = score;
  }

  public String getParent() {
    return parent;
  }

  public double getScore() {
    return score;
  }

  // highest score should be first
  @Override
  public int compareTo(ScoredFileData o) {
    // The arguments are swapped to sort in descending order; NaN compares greater than any score,
    // so it sorts first.
    return Double.compare(o.score, score);
  }
}
