// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service.http;

import co.renvarel.cdap.api.Transactional;
import co.renvarel.cdap.api.data.DatasetContext;

/**
 * What a handler gets from the host: its application's datasets and transactions.
 */
public interface HttpServiceContext extends DatasetContext, Transactional {
}
