// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service.http;

import co.renvarel.cdap.api.Transactional;

import java.nio.ByteBuffer;

/**
 * Returned by a handler method to take a request's body in chunks: {@link #onReceived} for each
 * chunk, then {@link #onFinish} in a transaction, or {@link #onError} where the body could not be
 * read or taken.
 */
public abstract class HttpContentConsumer {
  public abstract void onReceived(ByteBuffer chunk, Transactional transactional) throws Exception;

  public abstract void onFinish(HttpServiceResponder responder) throws Exception;

  public abstract void onError(HttpServiceResponder responder, Throwable failureCause);
}
