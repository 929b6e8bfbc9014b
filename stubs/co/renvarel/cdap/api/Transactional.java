// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api;

import org.apache.tephra.TransactionFailureException;

/**
 * Runs {@link TxRunnable}s in transactions. An exception thrown inside comes out as a
 * {@link TransactionFailureException} with that exception as its cause.
 */
public interface Transactional {
  void execute(TxRunnable runnable) throws TransactionFailureException;

  void execute(int timeoutSeconds, TxRunnable runnable) throws TransactionFailureException;
}
