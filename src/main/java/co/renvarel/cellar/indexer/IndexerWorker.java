/*
 * Runs as a background worker that turns uploaded files into word counts in the index table. Each
 * pass of the loop in run reads pending upload rows under the "i:" prefix from this instance's
 * saved progress up to the current time, keeps only the rows whose finish time maps to this
 * instance, and indexes each file. It then saves that time as the new progress. indexFile feeds
 * the file name without extension, title, description and, for text files, every line to
 * indexText. indexText adds one per word to the "w:<word>" row in the document's column.
 * initialize must run before run, since it sets the table, the instance numbers and the FileStore.
 */
package co.renvarel.cellar.indexer;

import co.renvarel.cdap.api.TxRunnable;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.DatasetContext;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSet;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.worker.AbstractWorker;
import co.renvarel.cdap.api.worker.WorkerContext;
import co.renvarel.cellar.StopWords;
import co.renvarel.cellar.data.FileData;
import co.renvarel.cellar.data.FileNotFoundException;
import co.renvarel.cellar.data.FileStore;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.tephra.TransactionFailureException;
import org.apache.twill.filesystem.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes text from uploaded files.
 */
public class IndexerWorker extends AbstractWorker {
  private static final Logger LOG = LoggerFactory.getLogger(IndexerWorker.class);
  private static final Gson GSON = new Gson();
  /**
   * Shared with the FileStore built in initialize; holds the "i:" upload rows, the "state"
   * progress row and the "w:" word rows.
   */
  private Table index;
  private int workerId;
  private int numWorkers;
  private FileStore fileStore;
  /**
   * Volatile so that a stop call from another thread is seen by the run loop at its next check.
   */
  private volatile boolean running;

  @Override
  protected void configure() {
    setName("indexer");
  }

  @Override
  public void initialize(WorkerContext context) throws Exception {
    super.initialize(context);
    this.workerId = context.getInstanceId();
    this.numWorkers = context.getInstanceCount();
    this.index = context.getDataset("cellarIndex");
    Table meta = context.getDataset("cellarMeta");
    PartitionedFileSet files = context.getDataset("cellarFiles");
    this.fileStore = new FileStore(meta, files, index, context);
    this.running = true;
  }

  public void stop() {
    running = false;
  }

  @Override
  public void run() {
    while (running) {
      // Taken once per pass: it is the exclusive end of this pass's scan and the progress saved
      // afterwards, so the next pass starts exactly where this one stopped.
      final long endTime = System.currentTimeMillis();
      try {
        List<FileData> filesToIndex = new ArrayList<>();
        // read the files that need to be indexed first
        getContext().execute(new TxRunnable() {
          @Override
          public void run(DatasetContext datasetContext) throws Exception {
            // state rows have a separate row prefix from index rows, so that we can run rowkey based scans on indexes
            byte[] startKey = index.get(Bytes.toBytes("state"), Bytes.toBytes(workerId));
            // With no saved progress, such as on a first run, the scan starts at time 0 and covers
            // every upload row.
            startKey = startKey == null ? Bytes.toBytes(0L) : startKey;
            Scan scan = new Scan(Bytes.concat(Bytes.toBytes("i:"), startKey),
                                 Bytes.concat(Bytes.toBytes("i:"), Bytes.toBytes(endTime)));
            try (Scanner scanner = index.scan(scan)) {
              Row row;
              while ((row = scanner.next()) != null) {
                // the row key is "i:" followed by the time the upload finished
                long finishTime = Bytes.toLong(row.getRow(), 2);
                // Splits the work among instances without coordination, for example with 3
                // instances a finish time of 1000 gives 1000 % 3 = 1 and only instance 1 takes
                // that row.
                if (finishTime % numWorkers == workerId) {
                  // Each column of an upload row holds one file's metadata as JSON.
                  for (byte[] fileDataBytes : row.getColumns().values()) {
                    FileData fileData = GSON.fromJson(Bytes.toString(fileDataBytes), FileData.class);
                    filesToIndex.add(fileData);
                  }
                }
              }
            }
          }
        });

        // index the files
        for (FileData fileData : filesToIndex) {
          try {
            indexFile(fileData);
          } catch (FileNotFoundException e) {
            // if the files doesn't exist anymore, no need to log an error. It was probably deleted.
            LOG.debug("file to index does not exist anymore.");
          } catch (IOException | TransactionFailureException e) {
            LOG.warn("Could not index file {}", fileData, e);
          }
        }

        // remember how far we got in this batch for this worker
        getContext().execute(new TxRunnable() {
          @Override
          public void run(DatasetContext datasetContext) throws Exception {
            // state rows have a separate row prefix from index rows, so that we can run rowkey based scans on indexes
            index.put(Bytes.toBytes("state"), Bytes.toBytes(workerId), Bytes.toBytes(endTime));
          }
        });
      } catch (TransactionFailureException e) {
        LOG.error("Error indexing files.", e);
      }

      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        // An interrupt ends the worker by leaving run through an unchecked exception.
        throw new RuntimeException(e);
      }
    }
  }

  private void indexFile(final FileData fileData) throws FileNotFoundException, TransactionFailureException,
    IOException {
    // Looks the file up before anything is counted, so a file that is gone throws
    // FileNotFoundException and adds nothing to the index.
    Location fileLocation = fileStore.getFile(fileData.getOwner(), fileData.getParent(), fileData.getName());

    // index the filename name, title, and description as if they were text
    indexText(stripExtension(fileData.getName()), fileData.getId());
    indexText(fileData.getTitle(), fileData.getId());
    indexText(fileData.getDescription(), fileData.getId());

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(fileLocation.getInputStream(), "UTF-8"))) {
      // check that we're dealing with a text file by checking the first 100 characters.
      // if over 10% of those are unprintable characters, don't continue.
      reader.mark(200);
      int nonTextChars = 0;
      int charsRead = 0;
      int currentChar;
      while ((currentChar = reader.read()) > 0) {
        // count unprintable characters: controls other than whitespace, and bytes that are not valid UTF-8.
        if (Character.isISOControl(currentChar) && !Character.isWhitespace(currentChar) || currentChar == 0xFFFD) {
          nonTextChars++;
        }
        if (++charsRead >= 100) {
          break;
        }
      }

      // For example, 9 bad characters in 100 gives 90 < 100, which is text; 10 gives 100 < 100,
      // which is not. An empty file reads 0 characters and is treated as non-text.
      boolean isText = nonTextChars * 10 < charsRead;
      if (!isText) {
        // don't index non-text files
        return;
      }

      // reset back to start of file
      reader.reset();
      String line;
      while ((line = reader.readLine()) != null) {
        indexText(line, fileData.getId());
      }
    }
  }

  private String stripExtension(String filename) {
    int idx = filename.lastIndexOf('.');
    // The check idx > 0 rather than >= 0 keeps names that only start with a dot, such as
    // ".profile", whole.
    return idx > 0 ? filename.substring(0, idx) : filename;
  }

  private void indexText(final String text, final String docId)
    throws TransactionFailureException {
    // Returns before opening a transaction, so missing titles or descriptions cost nothing.
    if (text == null || text.isEmpty()) {
      return;
    }
    // Each call runs in its own transaction, so a file's lines are counted one transaction per
    // line.
    getContext().execute(new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        // Splits on whitespace only, so punctuation stays part of a word and the case is kept.
        StringTokenizer tokenizer = new StringTokenizer(text);
        while (tokenizer.hasMoreTokens()) {
          String word = tokenizer.nextToken();
          if (!StopWords.isStopWord(word)) {
            byte[] rowkey = Bytes.toBytes("w:" + word);
            // Adds 1 to the document's count in the word's row, so repeated words build up counts;
            // the "w:" prefix keeps word rows apart from the "i:" and "state" rows.
            index.increment(rowkey, Bytes.toBytes(docId), 1L);
          }
        }
      }
    });
  }

}
