// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.app;

import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.service.AbstractService;
import co.renvarel.cdap.api.service.http.AbstractHttpServiceHandler;
import co.renvarel.cdap.api.worker.AbstractWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application: its name, services, workers and datasets, declared in {@link #configure()}, which
 * the host calls when it deploys the application.
 */
public abstract class AbstractApplication {
  private final Map<String, List<AbstractHttpServiceHandler>> services = new LinkedHashMap<>();
  private final List<AbstractWorker> workers = new ArrayList<>();
  private final Map<String, Class<?>> datasets = new LinkedHashMap<>();
  private String name;
  private String description;

  public abstract void configure();

  protected void setName(String name) {
    this.name = name;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  protected void addService(AbstractService service) {
    List<AbstractHttpServiceHandler> handlers = service.deploy();
    services.put(service.getName(), handlers);
  }

  /**
   * Adds a service of one handler.
   */
  protected void addService(String name, AbstractHttpServiceHandler handler) {
    services.put(name, Collections.singletonList(handler));
  }

  protected void addWorker(AbstractWorker worker) {
    worker.deploy();
    workers.add(worker);
  }

  /**
   * Declares a dataset that the host creates at deploy; the stand-in knows Table and
   * PartitionedFileSet.
   */
  protected void createDataset(String name, Class<?> type, DatasetProperties properties) {
    // The properties are ignored in this stub, which keeps only the type, while the platform
    // creates the dataset with them.
    datasets.put(name, type);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Map<String, List<AbstractHttpServiceHandler>> getServices() {
    return services;
  }

  public List<AbstractWorker> getWorkers() {
    return workers;
  }

  public Map<String, Class<?>> getDatasets() {
    return datasets;
  }
}
