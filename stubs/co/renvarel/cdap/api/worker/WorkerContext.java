// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.worker;

import co.renvarel.cdap.api.Transactional;
import co.renvarel.cdap.api.data.DatasetContext;

/**
 * What a worker gets from the host: datasets, transactions, and which of its instances it is.
 */
public interface WorkerContext extends DatasetContext, Transactional {
  int getInstanceId();

  int getInstanceCount();
}
