// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.annotation;

/**
 * Whether the platform or the method itself starts transactions.
 */
public enum TransactionControl {
  /**
   * Only EXPLICIT exists in this stub; the platform's enum also has IMPLICIT.
   */
  EXPLICIT
}
