/*
 * Answers GET /browse.html by reading the classpath resource of that name afresh on each request
 * and sending its bytes as text/html with status 200.
 */
package co.renvarel.cellar.service.web;

import co.renvarel.cdap.api.service.http.AbstractHttpServiceHandler;
import co.renvarel.cdap.api.service.http.HttpServiceRequest;
import co.renvarel.cdap.api.service.http.HttpServiceResponder;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Serves the page that browses a user's directories and files.
 */
public class WebUIHandler extends AbstractHttpServiceHandler {

  @GET
  @Path("/browse.html")
  public void browse(HttpServiceRequest request, HttpServiceResponder responder) throws IOException {
    // The leading slash looks the resource up from the classpath root, not from this class's
    // package; when it is absent, Guava's getResource throws IllegalArgumentException before
    // anything is sent.
    byte[] page = Resources.toByteArray(Resources.getResource(WebUIHandler.class, "/browse.html"));
    responder.send(HttpURLConnection.HTTP_OK, ByteBuffer.wrap(page), "text/html");
  }
}
