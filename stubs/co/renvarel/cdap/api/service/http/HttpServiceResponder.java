// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service.http;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.twill.filesystem.Location;

/**
 * Sends the response to a request; only the first response of a request is sent.
 */
public interface HttpServiceResponder {
  void sendJson(int status, Object object);

  void sendError(int status, String errorMessage);

  void sendStatus(int status);

  /**
   * Sends the content of a file.
   */
  void send(int status, Location location, String contentType) throws IOException;

  void send(int status, ByteBuffer content, String contentType);
}
