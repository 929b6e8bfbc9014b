// Stand-in for the platform's host, not the platform itself: see stubs/ in the README. It does the
// host's part for one application in this JVM and no more.
package co.renvarel.cdap.runner;

import co.renvarel.cdap.api.TxRunnable;
import co.renvarel.cdap.api.annotation.UseDataSet;
import co.renvarel.cdap.api.app.AbstractApplication;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.DatasetContext;
import co.renvarel.cdap.api.dataset.DataSetException;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.service.http.AbstractHttpServiceHandler;
import co.renvarel.cdap.api.service.http.HttpContentConsumer;
import co.renvarel.cdap.api.service.http.HttpServiceContext;
import co.renvarel.cdap.api.service.http.HttpServiceRequest;
import co.renvarel.cdap.api.service.http.HttpServiceResponder;
import co.renvarel.cdap.api.worker.AbstractWorker;
import co.renvarel.cdap.api.worker.WorkerContext;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.tephra.TransactionFailureException;
import org.apache.twill.filesystem.LocalLocationFactory;
import org.apache.twill.filesystem.Location;

/**
 * Deploys an application as the platform's host would: calls its {@code configure()}, creates its
 * datasets (a Table in memory, a PartitionedFileSet in a local folder), serves its handlers over
 * HTTP on 127.0.0.1 under {@code /v3/namespaces/default/apps/<app>/services/<service>/methods/}, and
 * runs each worker as instance 0 of 1 in a thread of its own. Transactions run one at a time and are
 * not rolled back. Settings: the system properties {@code runner.port} (11015; 0 takes a free port)
 * and {@code runner.dataDir} (target/cellar-data).
 */
public final class AppRunner {
  private static final Gson GSON = new Gson();
  private static final Pattern PATH_PARAM = Pattern.compile("\\{(\\w+)\\}");

  private final List<Route> routes = new ArrayList<>();
  private final List<AbstractWorker> workers;
  private final Context context;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  private AppRunner(AbstractApplication app) throws Exception {
    app.configure();
    File dataDir = new File(System.getProperty("runner.dataDir", "target/cellar-data"));
    Map<String, Object> datasets = new HashMap<>();
    for (Map.Entry<String, Class<?>> dataset : app.getDatasets().entrySet()) {
      datasets.put(dataset.getKey(), dataset.getValue() == Table.class ? new MemoryTable() :
        new LocalFileSet(new LocalLocationFactory(new File(dataDir, dataset.getKey())).create("/")));
    }
    context = new Context(datasets);

    String appPath = "/v3/namespaces/default/apps/" + app.getName() + "/services/";
    for (Map.Entry<String, List<AbstractHttpServiceHandler>> service : app.getServices().entrySet()) {
      for (AbstractHttpServiceHandler handler : service.getValue()) {
        useDatasets(handler, datasets);
        handler.initialize(context);
        addRoutes(appPath + service.getKey() + "/methods/", handler);
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("runner.port", 11015)), 0);
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) {
        try {
          dispatch(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    workers = app.getWorkers();
  }

  /**
   * Deploys the application, then starts serving it and running its workers.
   */
  public static AppRunner start(AbstractApplication app) throws Exception {
    AppRunner runner = new AppRunner(app);
    runner.server.start();
    for (AbstractWorker worker : runner.workers) {
      worker.initialize(runner.context);
      new Thread(worker, "worker-" + worker.getName()).start();
    }
    return runner;
  }

  /**
   * Runs the application class named by the first argument until the JVM is stopped.
   */
  public static void main(String[] args) throws Exception {
    AbstractApplication app = (AbstractApplication) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    final AppRunner runner = start(app);
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        runner.stop();
      }
    });
    System.out.println(app.getName() + ": " + app.getDescription());
    for (Route route : runner.routes) {
      System.out.println(route.verb + " http://127.0.0.1:" + runner.getPort() + route.template);
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * Stops the workers and the HTTP server.
   */
  public void stop() {
    for (AbstractWorker worker : workers) {
      worker.stop();
    }
    server.stop(0);
    executor.shutdownNow();
  }

  private static void useDatasets(Object handler, Map<String, Object> datasets) throws IllegalAccessException {
    for (Class<?> type = handler.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        UseDataSet use = field.getAnnotation(UseDataSet.class);
        if (use != null) {
          field.setAccessible(true);
          field.set(handler, datasets.get(use.value()));
        }
      }
    }
  }

  private void addRoutes(String prefix, AbstractHttpServiceHandler handler) {
    for (Method method : handler.getClass().getMethods()) {
      Path path = method.getAnnotation(Path.class);
      String verb = method.isAnnotationPresent(GET.class) ? "GET" : method.isAnnotationPresent(POST.class) ? "POST" : null;
      if (path == null || verb == null) {
        continue;
      }
      String template = prefix + path.value().replaceFirst("^/", "");
      // Each {name} matches one path segment, as the named group "name".
      Matcher param = PATH_PARAM.matcher(template);
      StringBuilder regex = new StringBuilder();
      int last = 0;
      while (param.find()) {
        regex.append(Pattern.quote(template.substring(last, param.start())))
          .append("(?<").append(param.group(1)).append(">[^/]+)");
        last = param.end();
      }
      regex.append(Pattern.quote(template.substring(last)));
      routes.add(new Route(verb, template, Pattern.compile(regex.toString()), handler, method));
    }
  }

  private void dispatch(HttpExchange exchange) {
    Responder responder = new Responder(exchange);
    String path = exchange.getRequestURI().getPath();
    try {
      for (Route route : routes) {
        Matcher matcher = route.pattern.matcher(path);
        if (route.verb.equals(exchange.getRequestMethod()) && matcher.matches()) {
          // The method runs outside any transaction whatever its TransactionPolicy, unlike the
          // platform, where a handler method runs in a transaction of its own unless it is marked
          // EXPLICIT.
          Object result = route.method.invoke(route.handler, arguments(route.method, matcher, exchange, responder));
          if (result instanceof HttpContentConsumer) {
            consume(exchange, (HttpContentConsumer) result, responder);
          }
          return;
        }
      }
      responder.sendError(404, "No handler for " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    } catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      responder.sendError(500, String.valueOf(cause.getMessage()));
    }
  }

  private Object[] arguments(Method method, Matcher matcher, HttpExchange exchange, HttpServiceResponder responder) {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] nameValue = pair.split("=", 2);
      query.putIfAbsent(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
    }
    Parameter[] parameters = method.getParameters();
    Object[] arguments = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      String value = null;
      if (parameter.getType() == HttpServiceRequest.class) {
        arguments[i] = new HttpServiceRequest() { };
        continue;
      } else if (parameter.getType() == HttpServiceResponder.class) {
        arguments[i] = responder;
        continue;
      } else if (parameter.isAnnotationPresent(HeaderParam.class)) {
        value = exchange.getRequestHeaders().getFirst(parameter.getAnnotation(HeaderParam.class).value());
      } else if (parameter.isAnnotationPresent(QueryParam.class)) {
        value = query.get(parameter.getAnnotation(QueryParam.class).value());
      } else if (parameter.isAnnotationPresent(PathParam.class)) {
        value = matcher.group(parameter.getAnnotation(PathParam.class).value());
      }
      // Only Integer parameters are converted in this stub. Types such as int or Long get the
      // String or null, so invoke throws and dispatch answers 500. The platform follows JAX-RS and
      // converts primitives and any type with a valueOf(String) method or a String constructor.
      arguments[i] = parameter.getType() == Integer.class && value != null ? Integer.valueOf(value) : value;
    }
    return arguments;
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, Charsets.UTF_8);
  }

  /**
   * Hands the request body to the consumer in chunks, then finishes it in a transaction.
   */
  private void consume(HttpExchange exchange, final HttpContentConsumer consumer,
                       final HttpServiceResponder responder) throws TransactionFailureException {
    byte[] buffer = new byte[64 * 1024];
    try (InputStream body = exchange.getRequestBody()) {
      int read;
      while ((read = body.read(buffer)) >= 0) {
        consumer.onReceived(ByteBuffer.wrap(buffer, 0, read), context);
      }
    } catch (Exception e) {
      consumer.onError(responder, e);
      return;
    }
    context.execute(new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        consumer.onFinish(responder);
      }
    });
  }

  /**
   * A handler method and the requests it answers.
   */
  private static final class Route {
    private final String verb;
    private final String template;
    private final Pattern pattern;
    private final Object handler;
    private final Method method;

    private Route(String verb, String template, Pattern pattern, Object handler, Method method) {
      this.verb = verb;
      this.template = template;
      this.pattern = pattern;
      this.handler = handler;
      this.method = method;
    }
  }

  /**
   * Datasets and transactions for handlers and workers. A transaction holds one lock while it runs.
   */
  private static final class Context implements HttpServiceContext, WorkerContext {
    private final Map<String, Object> datasets;

    private Context(Map<String, Object> datasets) {
      this.datasets = datasets;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDataset(String name) {
      Object dataset = datasets.get(name);
      if (dataset == null) {
        throw new DataSetException("No dataset " + name);
      }
      return (T) dataset;
    }

    @Override
    public void execute(TxRunnable runnable) throws TransactionFailureException {
      execute(0, runnable);
    }

    /**
     * The stand-in sets no timeout.
     */
    @Override
    public synchronized void execute(int timeoutSeconds, TxRunnable runnable) throws TransactionFailureException {
      try {
        runnable.run(this);
      } catch (Exception e) {
        throw new TransactionFailureException("Transaction failed: " + e.getMessage(), e);
      }
    }

    @Override
    public int getInstanceId() {
      return 0;
    }

    @Override
    public int getInstanceCount() {
      return 1;
    }
  }

  /**
   * Answers one exchange; a second response to the same exchange is dropped.
   */
  private static final class Responder implements HttpServiceResponder {
    private final HttpExchange exchange;
    private boolean sent;

    private Responder(HttpExchange exchange) {
      this.exchange = exchange;
    }

    @Override
    public void sendJson(int status, Object object) {
      send(status, ByteBuffer.wrap(Bytes.toBytes(GSON.toJson(object))), "application/json");
    }

    @Override
    public void sendError(int status, String errorMessage) {
      send(status, ByteBuffer.wrap(Bytes.toBytes(errorMessage)), "text/plain; charset=utf-8");
    }

    @Override
    public void sendStatus(int status) {
      send(status, ByteBuffer.allocate(0), null);
    }

    @Override
    public void send(int status, Location location, String contentType) throws IOException {
      try (InputStream content = location.getInputStream()) {
        if (start(status, contentType, 0)) {
          ByteStreams.copy(content, exchange.getResponseBody());
        }
      }
    }

    @Override
    public void send(int status, ByteBuffer content, String contentType) {
      try {
        if (start(status, contentType, content.hasRemaining() ? content.remaining() : -1)) {
          exchange.getResponseBody().write(content.array(), content.arrayOffset() + content.position(),
                                           content.remaining());
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    /**
     * Sends the status and headers, unless a response was sent already; a length of 0 streams the
     * body, -1 sends none.
     */
    private boolean start(int status, String contentType, long length) throws IOException {
      if (sent) {
        return false;
      }
      sent = true;
      if (contentType != null) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
      }
      exchange.sendResponseHeaders(status, length);
      return true;
    }
  }
}
