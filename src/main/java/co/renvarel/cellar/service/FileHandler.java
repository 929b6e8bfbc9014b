/*
 * Serves the HTTP API for adding directories, uploading, listing, downloading, deleting and
 * searching files. Most endpoints check the user and name values, set a missing parent or path to
 * "/", and hand the work to a FileStore built in initialize over the meta table, the file set and
 * the index table. Search splits the query into words and reads each word's "w:" row from the
 * index, which the indexer fills. It keeps counts only for files the user owns, scales them by how
 * many of those files have the word, and sums them per file. It then sorts the results and returns
 * up to a limit. Every endpoint uses explicit transaction control, so the work runs in
 * transactions opened by FileStore or by getContext().execute rather than one per request.
 */
package co.renvarel.cellar.service;

import co.renvarel.cdap.api.TxRunnable;
import co.renvarel.cdap.api.annotation.TransactionControl;
import co.renvarel.cdap.api.annotation.TransactionPolicy;
import co.renvarel.cdap.api.annotation.UseDataSet;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.DatasetContext;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSet;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.service.http.AbstractHttpServiceHandler;
import co.renvarel.cdap.api.service.http.HttpContentConsumer;
import co.renvarel.cdap.api.service.http.HttpServiceContext;
import co.renvarel.cdap.api.service.http.HttpServiceRequest;
import co.renvarel.cdap.api.service.http.HttpServiceResponder;
import co.renvarel.cellar.StopWords;
import co.renvarel.cellar.data.DirMeta;
import co.renvarel.cellar.data.DirectoryNotFoundException;
import co.renvarel.cellar.data.FileData;
import co.renvarel.cellar.data.FileMeta;
import co.renvarel.cellar.data.FileNotFoundException;
import co.renvarel.cellar.data.FileStore;
import co.renvarel.cellar.data.ScoredFileData;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.tephra.TransactionFailureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests related to files and directories.
 */
public class FileHandler extends AbstractHttpServiceHandler {
  private static final Logger LOG = LoggerFactory.getLogger(FileHandler.class);
  private FileStore fileStore;

  /**
   * Injected by the framework. It is read directly by search and is also handed to the FileStore,
   * so both share the index written by the indexer.
   */
  @UseDataSet("cellarIndex")
  private Table index;

  @Override
  public void initialize(HttpServiceContext context) throws Exception {
    super.initialize(context);
    PartitionedFileSet files = context.getDataset("cellarFiles");
    Table meta = context.getDataset("cellarMeta");
    this.fileStore = new FileStore(meta, files, index, context);
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @POST
  @Path("/directories/add")
  public void addDirectory(HttpServiceRequest request, HttpServiceResponder responder,
                           @HeaderParam("parent") String parent,
                           @HeaderParam("name") String name,
                           @HeaderParam("title") String title,
                           @HeaderParam("description") String description,
                           @HeaderParam("user") String user) throws TransactionFailureException {
    if (Strings.isNullOrEmpty(user)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "user header must be set.");
      return;
    }
    if (Strings.isNullOrEmpty(name)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "name header must be set.");
      return;
    }

    // A missing or empty parent header means the root directory.
    parent = Strings.isNullOrEmpty(parent) ? "/" : parent;
    DirMeta dirMeta = new DirMeta(user, name, title, description, System.currentTimeMillis());
    try {
      fileStore.addDirectory(user, parent, dirMeta);
      responder.sendStatus(HttpURLConnection.HTTP_OK);
    } catch (DirectoryNotFoundException e) {
      responder.sendError(HttpURLConnection.HTTP_NOT_FOUND,
                          "parent directory " + parent + " not found");
    }
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @GET
  @Path("/nodes")
  public void listNodes(HttpServiceRequest request, HttpServiceResponder responder,
                          @HeaderParam("user") String user,
                            @QueryParam("path") String path) throws TransactionFailureException {
    if (Strings.isNullOrEmpty(user)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "user header must be set.");
      return;
    }
    path = Strings.isNullOrEmpty(path) ? "/" : path;
    responder.sendJson(HttpURLConnection.HTTP_OK, fileStore.list(user, path));
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @POST
  @Path("/files/add")
  public HttpContentConsumer addFile(HttpServiceRequest request, HttpServiceResponder responder,
                                     @HeaderParam("parent") String parent,
                                     @HeaderParam("name") String name,
                                     @HeaderParam("title") String title,
                                     @HeaderParam("description") String description,
                                     @HeaderParam("user") String user) throws TransactionFailureException {
    if (Strings.isNullOrEmpty(user)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "user header must be set.");
      return null;
    }
    if (Strings.isNullOrEmpty(name)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "name header must be set.");
      return null;
    }

    parent = Strings.isNullOrEmpty(parent) ? "/" : parent;
    FileMeta fileMeta =
      new FileMeta(user, name, title, description, System.currentTimeMillis(), getExtension(name));
    try {
      return fileStore.addFile(user, parent, fileMeta);
    } catch (IOException e) {
      responder.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Exception while trying to write file: "
        + e.getMessage());
    } catch (DirectoryNotFoundException e) {
      responder.sendError(HttpURLConnection.HTTP_NOT_FOUND,
                          "parent directory " + parent + " not found");
    }
    return null;
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @GET
  @Path("/files/download/{name}")
  public void downloadFile(HttpServiceRequest request, HttpServiceResponder responder,
                           @QueryParam("user") String user,
                           @QueryParam("parent") String parent,
                           @PathParam("name") String name) throws TransactionFailureException {
    try {
      responder.send(HttpURLConnection.HTTP_OK, fileStore.getFile(user, parent, name), "application/octet-stream");
    } catch (FileNotFoundException e) {
      responder.sendError(HttpURLConnection.HTTP_NOT_FOUND,
                          String.format("File %s in directory %s not found.", name, parent));
    } catch (IOException e) {
      responder.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Exception fetching file from store.");
    }
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @POST
  @Path("/files/delete/{name}")
  public void deleteFile(HttpServiceRequest request, HttpServiceResponder responder,
                           @QueryParam("user") String user,
                           @QueryParam("parent") String parent,
                           @PathParam("name") String name) throws TransactionFailureException {
    try {
      fileStore.deleteFile(user, parent, name);
      responder.sendStatus(HttpURLConnection.HTTP_OK);
    } catch (IOException e) {
      responder.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Exception deleting file from store.");
    }
  }

  @TransactionPolicy(TransactionControl.EXPLICIT)
  @POST
  @Path("/files/search")
  public void searchFile(HttpServiceRequest request, HttpServiceResponder responder,
                         @QueryParam("query") String query,
                         @HeaderParam("user") String user,
                         @HeaderParam("limit") Integer limit) throws TransactionFailureException {
    if (Strings.isNullOrEmpty(user)) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "user header must be set.");
      return;
    }
    if (query == null) {
      responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "query parameter must be set.");
      return;
    }
    // Keyed by file id. Its key set limits scoring to the caller's own files.
    Map<String, FileData> userFiles = fileStore.getFiles(user);
    // Logs the whole map of the user's files on every search.
    LOG.error("user files = {} for user = {}", userFiles, user);
    Map<String, Double> fileScores = new HashMap<>();

    StringTokenizer tokenizer = new StringTokenizer(query);
    while (tokenizer.hasMoreTokens()) {
      String word = tokenizer.nextToken();
      if (!StopWords.isStopWord(word)) {
        // Scores from each word are added per file. For example, a file scoring 0.5 for "red" and
        // 1.0 for "apple" ends at 1.5 for "red apple". A repeated word in the query counts again.
        Map<String, Double> termScores = getTermScores(word, userFiles.keySet());
        for (Map.Entry<String, Double> termScore : termScores.entrySet()) {
          Double fileScore = fileScores.get(termScore.getKey());
          fileScore = fileScore == null ? termScore.getValue() : termScore.getValue() + fileScore;
          fileScores.put(termScore.getKey(), fileScore);
        }
      }
    }

    // With no limit header, at most 50 results are returned.
    limit = limit == null ? 50 : limit;
    List<ScoredFileData> scores = new ArrayList<>();
    for (Map.Entry<String, Double> fileScore : fileScores.entrySet()) {
      // Every scored id came from the key set of userFiles, so this lookup always finds an entry.
      FileData fileData = userFiles.get(fileScore.getKey());
      scores.add(new ScoredFileData(fileData, fileScore.getValue()));
    }
    // The order comes from ScoredFileData's own ordering.
    Collections.sort(scores);

    // Copies at most the first limit entries of the sorted list. A limit of 0 returns an empty
    // list.
    List<ScoredFileData> limitedScores = new ArrayList<>(limit);
    int i = 0;
    for (ScoredFileData fileScore : scores) {
      if (i < limit) {
        limitedScores.add(fileScore);
        i++;
      } else {
        break;
      }
    }
    responder.sendJson(HttpURLConnection.HTTP_OK, limitedScores);
  }

  private Map<String, Double> getTermScores(final String word, Set<String> fileIds)
    throws TransactionFailureException {
    Map<String, Double> scores = new HashMap<>();
    // Carries the row out of the anonymous TxRunnable, because a local variable cannot be assigned
    // from inside it.
    final AtomicReference<Row> rowRef = new AtomicReference<>();
    getContext().execute(new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        rowRef.set(index.get(Bytes.toBytes("w:" + word)));
      }
    });

    Row row = rowRef.get();
    // A word that was never indexed has no row, so it adds nothing to any file.
    if (row == null) {
      return scores;
    }

    for (Map.Entry<byte[], byte[]> column : row.getColumns().entrySet()) {
      String docid = Bytes.toString(column.getKey());
      // Skips counts that belong to other users' files.
      if (!fileIds.contains(docid)) {
        continue;
      }
      // term counts are written by Table.increment and are therefore stored as longs
      Long termCount = Bytes.toLong(column.getValue());
      Double currentCount = scores.get(docid);
      // Column keys in a row are distinct, so each document id is seen once here and its score
      // starts as its raw count.
      scores.put(docid, currentCount == null ? termCount : currentCount + termCount);
    }

    // Falls as more of the user's files contain the word. For example, a word in 3 files gives 1 /
    // (1 + 3) = 0.25, and a count of 4 in one of them scores 1.0.
    double idf = 1 / (1 + (double) scores.size());
    for (Map.Entry<String, Double> scoreEntry : scores.entrySet()) {
      // Replacing the value of an existing key during iteration does not change the map's
      // structure, so the loop runs safely.
      scores.put(scoreEntry.getKey(), scoreEntry.getValue() * idf);
    }
    return scores;
  }


  private String getExtension(String name) {
    int dotIndex = name.lastIndexOf('.');
    // With no dot the extension is empty. "a.tar.gz" gives "gz", "a." gives "", and ".profile"
    // gives "profile".
    return dotIndex < 0 ? "" : name.substring(dotIndex + 1);
  }
}
