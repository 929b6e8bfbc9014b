// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service.http;

/**
 * The request a handler method answers; Cellar reads it through its parameters alone.
 */
public interface HttpServiceRequest {
}
