// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.worker;

/**
 * A program that the host runs in a thread of its own until it stops it.
 */
public abstract class AbstractWorker implements Runnable {
  private WorkerContext context;
  private String name;

  protected abstract void configure();

  protected void setName(String name) {
    this.name = name;
  }

  /**
   * Called once by the application at deploy: runs {@link #configure()}.
   */
  public final void deploy() {
    configure();
  }

  public String getName() {
    return name;
  }

  /**
   * Called once by the host before {@link #run()}.
   */
  public void initialize(WorkerContext context) throws Exception {
    this.context = context;
  }

  protected WorkerContext getContext() {
    return context;
  }

  /**
   * Called by the host at shutdown; {@link #run()} should return soon after.
   */
  public void stop() {
  }
}
