/*
 * Starts the Cellar application once through AppRunner, on a free port with its data in a
 * temporary folder, then calls the cooper and webui services with Java's HttpClient and asserts on
 * status codes, JSON listings and search results. Directory and file calls pass user, parent and
 * name as headers, a listing takes its path as a query parameter, and a search posts its query in
 * the URL. Indexing does not finish with the upload, so searches poll through awaitSearch.
 */
package co.renvarel.cellar;

import co.renvarel.cdap.runner.AppRunner;

import com.google.common.base.Charsets;
import com.google.common.primitives.Bytes;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Cellar's jobs, then the rules and error paths they rest on, over HTTP to Cellar as the runner
 * deploys it. Each test works as a user of its own.
 */
public class CellarTest {
  /**
   * As a class rule, JUnit creates the folder before start and deletes it after stop, so every run
   * begins with no stored data.
   */
  @ClassRule
  public static final TemporaryFolder DATA = new TemporaryFolder();
  /**
   * Pinned to HTTP/1.1 so the client never asks the server to upgrade these plain-http requests to
   * HTTP/2.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private static AppRunner runner;
  private static String services;

  @BeforeClass
  public static void start() throws Exception {
    // Both properties must be set before AppRunner.start, which reads them while deploying; port 0
    // lets the system pick a free port, which is read back through getPort.
    System.setProperty("runner.port", "0");
    System.setProperty("runner.dataDir", DATA.getRoot().getPath());
    runner = AppRunner.start(new Cellar());
    services = "http://127.0.0.1:" + runner.getPort() + "/v3/namespaces/default/apps/cellar/services/";
  }

  @AfterClass
  public static void stop() {
    runner.stop();
  }

  @Test
  public void makesAndListsDirectory() throws Exception {
    assertEquals(200, makeDirectory("dora", "/", "docs"));
    assertEquals(Arrays.asList("docs"), names(list("dora", "/").getAsJsonArray("directories")));
  }

  @Test
  public void uploadsListsAndDownloadsFile() throws Exception {
    // The seeded bytes are the same on every run, and they exceed the runner's 64 KiB read buffer:
    // since 3 × 65536 = 196608 is less than 200000, the upload reaches the handler in at least
    // four chunks.
    byte[] content = new byte[200000];
    new Random(7).nextBytes(content);
    assertEquals(200, upload("ulla", "/", "photo.jpg", content));
    JsonObject file = list("ulla", "/").getAsJsonArray("files").get(0).getAsJsonObject();
    assertEquals("photo.jpg", file.get("name").getAsString());
    assertEquals(content.length, file.get("size").getAsLong());
    // Download names the file in the path and its directory in the parent query parameter, where
    // upload passes both as headers.
    HttpResponse<byte[]> download = call("GET", "cooper/methods/files/download/photo.jpg?user=ulla&parent=/", null);
    assertEquals(200, download.statusCode());
    assertArrayEquals(content, download.body());
  }

  @Test
  public void deletesFile() throws Exception {
    upload("dave", "/", "old.txt", bytes("stale"));
    assertEquals(200, call("POST", "cooper/methods/files/delete/old.txt?user=dave&parent=/", null).statusCode());
    assertEquals(0, list("dave", "/").getAsJsonArray("files").size());
    assertEquals(404, call("GET", "cooper/methods/files/download/old.txt?user=dave&parent=/", null).statusCode());
  }

  @Test
  public void searchFindsIndexedText() throws Exception {
    byte[] content = bytes("Apples and pears grow in the orchard");
    upload("sam", "/", "notes.txt", content);
    // The single hit carries the file's name and its size in bytes, which is 36 for this sentence.
    JsonObject found = awaitSearch("sam", "orchard", 1).get(0).getAsJsonObject();
    assertEquals("notes.txt", found.get("name").getAsString());
    assertEquals(content.length, found.get("size").getAsLong());
    // An upload that outlasts a pass of the indexer is indexed too.
    HttpRequest slowUpload = HttpRequest.newBuilder(URI.create(services + "cooper/methods/files/add"))
      .headers("user", "sam", "parent", "/", "name", "slow.txt")
      .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(bytes("walrus")) {
        @Override
        public synchronized int read(byte[] buffer, int offset, int length) {
          // pos, the stream's position, is 0 only before the first read and 6 once "walrus" has
          // been read, so only the first read sleeps and the body arrives about 3 seconds late.
          if (pos == 0) {
            Uninterruptibles.sleepUninterruptibly(3, TimeUnit.SECONDS);
          }
          return super.read(buffer, offset, length);
        }
      })).build();
    assertEquals(200, CLIENT.send(slowUpload, HttpResponse.BodyHandlers.discarding()).statusCode());
    assertEquals(Arrays.asList("slow.txt"), names(awaitSearch("sam", "walrus", 1)));
  }

  @Test
  public void servesBrowsePage() throws Exception {
    HttpResponse<byte[]> page = call("GET", "webui/methods/browse.html", null);
    assertEquals(200, page.statusCode());
    assertEquals("text/html", page.headers().firstValue("Content-Type").get());
    // Checks only the page text: from services/webui/methods/browse.html, '../../cooper/methods/'
    // resolves to services/cooper/methods/.
    assertTrue(text(page).contains("'../../cooper/methods/'"));
  }

  @Test
  public void missingUserOrNameAnswers400() throws Exception {
    // The first four calls drop name or user in turn; the listing and the search send no user
    // header at all, and the search keeps its query so that only the user is missing.
    assertEquals(400, call("POST", "cooper/methods/directories/add", null, "name", "docs").statusCode());
    assertEquals(400, call("POST", "cooper/methods/directories/add", null, "user", "nina").statusCode());
    assertEquals(400, call("POST", "cooper/methods/files/add", bytes("x"), "name", "a.txt").statusCode());
    assertEquals(400, call("POST", "cooper/methods/files/add", bytes("x"), "user", "nina").statusCode());
    assertEquals(400, call("GET", "cooper/methods/nodes", null).statusCode());
    assertEquals(400, call("POST", "cooper/methods/files/search?query=x", null).statusCode());
  }

  @Test
  public void unknownPathAnswers404ButListsEmpty() throws Exception {
    assertEquals(404, makeDirectory("pia", "/nowhere", "docs"));
    assertEquals(404, upload("pia", "/nowhere", "a.txt", bytes("x")));
    JsonObject listing = list("pia", "/nowhere");
    // list ignores the status but parses the body, so a missing path must still yield a JSON
    // object whose directories and files arrays are both empty.
    assertEquals(0, listing.getAsJsonArray("directories").size() + listing.getAsJsonArray("files").size());
  }

  @Test
  public void nestedDirectoriesListUnderTheirParent() throws Exception {
    makeDirectory("nell", "/", "docs");
    assertEquals(200, makeDirectory("nell", "/docs", "a"));
    assertEquals(200, upload("nell", "/docs/a", "b.txt", bytes("x")));
    assertEquals(Arrays.asList("docs"), names(list("nell", "/").getAsJsonArray("directories")));
    assertEquals(Arrays.asList("a"), names(list("nell", "/docs").getAsJsonArray("directories")));
    assertEquals(Arrays.asList("b.txt"), names(list("nell", "/docs/a").getAsJsonArray("files")));
  }

  @Test
  public void searchSkipsStopWordsAndOtherUsersAndRanksByScoreWithinLimit() throws Exception {
    upload("otto", "/", "cider.txt", bytes("cider"));
    upload("rita", "/", "once.txt", bytes("the cider"));
    upload("rita", "/", "thrice.txt", bytes("cider cider cider"));
    awaitSearch("otto", "cider", 1);
    // Rita's search must find exactly her two files, leaving out otto's cider.txt, with three
    // occurrences of cider ranked above one.
    assertEquals(Arrays.asList("thrice.txt", "once.txt"), names(awaitSearch("rita", "cider", 2)));
    // The limit header cuts the ranked list to its first entry; both files are already indexed,
    // because the await above returned.
    assertEquals(Arrays.asList("thrice.txt"), names(search("rita", "cider", "limit", "1")));
    // A query that is only a stop word finds nothing, even though once.txt contains "the".
    assertEquals(0, search("rita", "the").size());
  }

  @Test
  public void binaryContentIsNotIndexedButItsNameAndPunctuatedTextAre() throws Exception {
    // The 120 bytes of value 1 put control characters ahead of the text; the test expects this
    // content, including the word quokka after it, to stay out of the index.
    byte[] control = new byte[120];
    Arrays.fill(control, (byte) 1);
    upload("bina", "/", "zebra.bin", Bytes.concat(control, bytes("\nquokka\n")));
    // The marker is uploaded later, so the indexer has finished the binary file when it finds it.
    Thread.sleep(5);
    upload("bina", "/", "marker.csv", bytes("\"id\",\"animal\"\n1, quokka\n"));
    // Exactly one hit means the quokka in zebra.bin was not indexed, while the quotes and commas
    // around the word in marker.csv did not keep it from being found.
    assertEquals(Arrays.asList("marker.csv"), names(awaitSearch("bina", "quokka", 1)));
    // A word from the binary file's name still finds the file, even though its content is not
    // indexed.
    assertEquals(Arrays.asList("zebra.bin"), names(search("bina", "zebra")));
  }

  /**
   * headers holds name-value pairs in order, as HttpRequest.Builder.headers expects; the call is
   * skipped when there are none, because headers() rejects an empty or odd-length array.
   */
  private static HttpResponse<byte[]> call(String method, String path, byte[] body, String... headers)
    throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(services + path))
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    if (headers.length > 0) {
      request.headers(headers);
    }
    // send returns the response for any status, 4xx and 5xx included, so callers check statusCode
    // themselves.
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static int makeDirectory(String user, String parent, String name) throws Exception {
    return call("POST", "cooper/methods/directories/add", null, "user", user, "parent", parent, "name", name)
      .statusCode();
  }

  private static int upload(String user, String parent, String name, byte[] content) throws Exception {
    return call("POST", "cooper/methods/files/add", content, "user", user, "parent", parent, "name", name)
      .statusCode();
  }

  private static JsonObject list(String user, String path) throws Exception {
    // The body is parsed as a JSON object whatever the status, so a text error answer fails the
    // test while parsing rather than in an assertion.
    return JsonParser.parseString(text(call("GET", "cooper/methods/nodes?path=" + path, null, "user", user)))
      .getAsJsonObject();
  }

  private static JsonArray search(String user, String query, String... headers) throws Exception {
    List<String> all = new ArrayList<>(Arrays.asList("user", user));
    all.addAll(Arrays.asList(headers));
    return JsonParser.parseString(text(call("POST", "cooper/methods/files/search?query=" + query, null,
                                            all.toArray(new String[0])))).getAsJsonArray();
  }

  /**
   * Searches until the indexer has indexed enough to find the given number of files.
   */
  private static JsonArray awaitSearch(String user, String query, int count) throws Exception {
    // Up to 200 tries 100 ms apart, about 20 seconds plus request time; only an exact count
    // returns, so too many hits also keep it polling until it fails.
    for (int i = 0; i < 200; i++) {
      JsonArray found = search(user, query);
      if (found.size() == count) {
        return found;
      }
      Thread.sleep(100);
    }
    fail("search for " + query + " did not find " + count + " files");
    return null;
  }

  private static List<String> names(JsonArray nodes) {
    List<String> names = new ArrayList<>();
    // Keeps the order the server returned, so comparing these lists also checks ranking.
    for (JsonElement node : nodes) {
      names.add(node.getAsJsonObject().get("name").getAsString());
    }
    return names;
  }

  private static byte[] bytes(String text) {
    return text.getBytes(Charsets.UTF_8);
  }

  private static String text(HttpResponse<byte[]> response) {
    return new String(response.body(), Charsets.UTF_8);
  }
}
