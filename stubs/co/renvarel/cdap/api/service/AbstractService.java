// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.service;

import co.renvarel.cdap.api.service.http.AbstractHttpServiceHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A service: a name and the HTTP handlers that answer under it, declared in {@link #configure()}.
 */
public abstract class AbstractService {
  private final List<AbstractHttpServiceHandler> handlers = new ArrayList<>();
  private String name;

  protected abstract void configure();

  protected void setName(String name) {
    this.name = name;
  }

  /**
   * The stand-in shows no service descriptions.
   */
  protected void setDescription(String description) {
  }

  protected void addHandler(AbstractHttpServiceHandler handler) {
    handlers.add(handler);
  }

  /**
   * Called once by the application at deploy: runs {@link #configure()} and gives the handlers it
   * added.
   */
  public final List<AbstractHttpServiceHandler> deploy() {
    configure();
    return handlers;
  }

  public String getName() {
    return name;
  }
}
