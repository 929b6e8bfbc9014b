/*
 * Answers, through one static method over a fixed immutable set of lower-case words, whether a
 * given word is one of them.
 */
package co.renvarel.cellar;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * Common English words, too frequent to be worth indexing or searching for.
 */
public final class StopWords {
  private static final Set<String> STOP_WORDS = ImmutableSet.of(
    "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "from", "has", "have", "if", "in", "into",
    "is", "it", "its", "no", "not", "of", "on", "or", "so", "such", "that", "the", "their", "then", "there",
    "these", "they", "this", "to", "was", "were", "will", "with");

  private StopWords() {
  }

  /**
   * Whether the word, in any case, is a stop word.
   */
  public static boolean isStopWord(String word) {
    // Locale.ENGLISH keeps the lowering the same under any default locale, so "The" and "THE" both
    // match "the"; a null word throws NullPointerException.
    return STOP_WORDS.contains(word.toLowerCase(Locale.ENGLISH));
  }
}
