// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service.http;

/**
 * A handler whose {@code @GET} and {@code @POST} {@code @Path} methods answer HTTP requests.
 */
public abstract class AbstractHttpServiceHandler {
  private HttpServiceContext context;

  /**
   * Called once by the host, after the handler's {@code @UseDataSet} fields are filled.
   */
  public void initialize(HttpServiceContext context) throws Exception {
    this.context = context;
  }

  protected HttpServiceContext getContext() {
    return context;
  }
}
