// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api;

import co.renvarel.cdap.api.data.DatasetContext;

/**
 * Work to run inside a transaction.
 */
public interface TxRunnable {
  void run(DatasetContext context) throws Exception;
}
