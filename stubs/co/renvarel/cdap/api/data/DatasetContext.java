// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.data;

import co.renvarel.cdap.api.dataset.DataSetException;

/**
 * Gives a program the datasets of its application.
 */
public interface DatasetContext {
  <T> T getDataset(String name) throws DataSetException;
}
