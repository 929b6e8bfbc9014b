/*
 * Reads and writes the cellar's directory tree, file bytes and search index. Each user path is a
 * meta row keyed user:path; its d: columns hold directory JSON, its f: columns file JSON, and a
 * created column marks that the row exists. File bytes live in the partitioned file set under an
 * extension and five-minute time bucket, named by a random id kept in the file JSON. Table access
 * runs inside transactional.execute, results leave through AtomicReferences, and checked
 * exceptions thrown inside are unwrapped from TransactionFailureException. Uploads finish in two
 * stages: the location is resolved first, and the metadata and index row are written once the
 * upload completes.
 */
package co.renvarel.cellar.data;

import co.renvarel.cdap.api.Transactional;
import co.renvarel.cdap.api.TxRunnable;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.DatasetContext;
import co.renvarel.cdap.api.dataset.DataSetException;
import co.renvarel.cdap.api.dataset.lib.PartitionDetail;
import co.renvarel.cdap.api.dataset.lib.PartitionKey;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSet;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.service.http.HttpContentConsumer;
import co.renvarel.cdap.api.service.http.HttpServiceResponder;

import com.google.common.io.Closeables;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tephra.TransactionFailureException;
import org.apache.twill.filesystem.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the metadata table and files.
 */
public class FileStore {
  private static final Logger LOG = LoggerFactory.getLogger(FileStore.class);
  private static final Gson GSON = new Gson();
  private final Table meta;
  /**
   * Rows keyed "i:" plus a timestamp with one column per file id, written by the upload consumer
   * in addFile.
   */
  private final Table index;
  private final PartitionedFileSet files;
  private final Transactional transactional;

  public FileStore(Table meta, PartitionedFileSet files, Table index, Transactional transactional) {
    this.meta = meta;
    this.files = files;
    this.index = index;
    this.transactional = transactional;
  }

  /**
   * Return the list of files and directories found at the specified path.
   */
  public NodeList list(final String user, final String path) throws TransactionFailureException {
    NodeList.Builder nodes = NodeList.builder();

    // The row is read inside the transaction but parsed after it commits, so the reference carries
    // it out of the anonymous class.
    final AtomicReference<Row> row = new AtomicReference<>();
    transactional.execute(new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        row.set(meta.get(getRowKey(user, path)));
      }
    });

    // Columns without a d: or f: prefix, such as created, are skipped, and an unknown path yields
    // a row with no columns and so an empty list. The f: values hold FileData JSON, and Gson drops
    // the fields FileMeta lacks.
    for (Map.Entry<byte[], byte[]> columnVal : row.get().getColumns().entrySet()) {
      String columnKey = Bytes.toString(columnVal.getKey());
      if (columnKey.startsWith("d:")) {
        nodes.addDirectory(GSON.fromJson(Bytes.toString(columnVal.getValue()), DirMeta.class));
      } else if (columnKey.startsWith("f:")) {
        nodes.addFile(GSON.fromJson(Bytes.toString(columnVal.getValue()), FileMeta.class));
      }
    }

    return nodes.build();
  }

  /**
   * Get the location to read a file from.
   */
  public Location getFile(final String user, final String parent,
                          final String name) throws FileNotFoundException, IOException, TransactionFailureException {
    final AtomicReference<Location> locationRef = new AtomicReference<>();
    try {
      transactional.execute(new TxRunnable() {
        @Override
        public void run(DatasetContext datasetContext) throws Exception {
          // A missing f: column means there is no such file; the exception is wrapped by the
          // transaction and unwrapped in the catch below.
          byte[] val = meta.get(getRowKey(user, parent), getFileColumn(name));
          if (val == null) {
            throw new FileNotFoundException("File " + name + " in directory " + parent + " not found.");
          }
          FileData data = GSON.fromJson(Bytes.toString(val), FileData.class);
          PartitionKey partitionKey = getPartitionKey(data);
          // The bytes sit in the file's partition directory under its random id, such as
          // txt/900000/id relative to the file set.
          locationRef.set(files.getPartition(partitionKey).getLocation().append(data.getId()));
        }
      });
    } catch (TransactionFailureException e) {
      if (e.getCause() instanceof FileNotFoundException) {
        throw (FileNotFoundException) e.getCause();
      }
      throw e;
    }
    return locationRef.get();
  }

  /**
   * Delete a file given its parent path and name.
   */
  public void deleteFile(final String user, final String parent, final String name)
    throws IOException, TransactionFailureException {
    final AtomicReference<Location> locationRef = new AtomicReference<>();
    transactional.execute(new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        // The column is deleted whether or not it held a value; when it held none, no location is
        // recorded and nothing is removed from storage.
        byte[] val = meta.get(getRowKey(user, parent), getFileColumn(name));
        meta.delete(getRowKey(user, parent), getFileColumn(name));
        if (val == null) {
          locationRef.set(null);
          return;
        }
        FileData data = GSON.fromJson(Bytes.toString(val), FileData.class);
        PartitionKey partitionKey = getPartitionKey(data);
        locationRef.set(files.getPartition(partitionKey).getLocation().append(data.getId()));
      }
    });
    // The bytes are deleted only after the transaction commits, so the metadata disappears before
    // the file does.
    Location location = locationRef.get();
    if (location != null) {
      location.delete();
    }
  }

  /**
   * Scans every row whose key starts with user:, which covers all of that user's directories, and
   * collects each file's FileData keyed by its id.
   */
  public Map<String, FileData> getFiles(final String user) throws TransactionFailureException {
    final byte[] startRow = Bytes.toBytes(user + ":");
    // The first key past the prefix, used as the exclusive end of the scan.
    final byte[] endRow = Bytes.stopKeyForPrefix(startRow);
    final Map<String, FileData> files = new HashMap<>();
    // 180 is passed as the transaction timeout because the scan visits all of the user's rows.
    transactional.execute(180, new TxRunnable() {
      @Override
      public void run(DatasetContext datasetContext) throws Exception {
        try (Scanner scanner = meta.scan(new Scan(startRow, endRow))) {
          Row row;
          while ((row = scanner.next()) != null) {
            for (Map.Entry<byte[], byte[]> column : row.getColumns().entrySet()) {
              String columnKey = Bytes.toString(column.getKey());
              LOG.error("jdoe - looking at column {}", columnKey);
              if (columnKey.startsWith("f:")) {
                FileData fileData = GSON.fromJson(Bytes.toString(column.getValue()), FileData.class);
                files.put(fileData.getId(), fileData);
              }
            }
          }
        }
      }
    });
    return files;
  }

  /**
   * Adds a directory under parent: its JSON goes into a d: column on the parent row, and the child
   * gets its own row with a created column, so the child is non-empty and can act as a parent
   * later. Only / is created on demand; any other missing parent fails with
   * DirectoryNotFoundException.
   */
  public void addDirectory(final String user, final String parent,
                           final DirMeta dirMeta) throws DirectoryNotFoundException, TransactionFailureException {
    try {
      transactional.execute(new TxRunnable() {
        @Override
        public void run(DatasetContext datasetContext) throws Exception {
          byte[] parentRowKey = getRowKey(user, parent);
          if (meta.get(parentRowKey).isEmpty()) {
            if (!parent.equals("/")) {
              throw new DirectoryNotFoundException("Parent directory " + parent + " does not exist.");
            }
            // add / if it does not exist
            meta.put(getRowKey(user, "/"), Bytes.toBytes("created"), Bytes.toBytes(dirMeta.getCreateTime()));
          }

          byte[] dirColumnKey = Bytes.toBytes(String.format("d:%s", dirMeta.getName()));
          meta.put(parentRowKey, dirColumnKey, Bytes.toBytes(GSON.toJson(dirMeta)));
          meta.put(getRowKey(user, parent, dirMeta.getName()), Bytes.toBytes("created"),
                   Bytes.toBytes(dirMeta.getCreateTime()));
        }
      });
    } catch (TransactionFailureException e) {
      if (e.getCause() instanceof DirectoryNotFoundException) {
        throw (DirectoryNotFoundException) e.getCause();
      }
      throw e;
    }
  }

  /**
   * Prepares an upload and returns the consumer that streams it in. The transaction checks the
   * parent as addDirectory does and finds or creates the partition for the file's extension and
   * time bucket; the output stream is opened after it commits. Metadata and index are written only
   * in onFinish, so an upload that fails leaves no f: column.
   */
  public HttpContentConsumer addFile(final String user, final String parent,
                                     final FileMeta fileMeta) throws IOException, DirectoryNotFoundException,
    TransactionFailureException {
    final byte[] parentRowKey = getRowKey(user, parent);
    final byte[] columnKey;
    final PartitionKey partitionKey = getPartitionKey(fileMeta);
    final AtomicReference<Location> locationRef = new AtomicReference<>();
    // The random id names the stored object, so two uploads with the same name never share bytes.
    final String id = UUID.randomUUID().toString();
    try {
      transactional.execute(new TxRunnable() {
        @Override
        public void run(DatasetContext datasetContext) throws Exception {
          if (meta.get(parentRowKey).isEmpty()) {
            if (!parent.equals("/")) {
              throw new DirectoryNotFoundException("Parent directory " + parent + " does not exist.");
            }
            // add / if it does not exist
            meta.put(getRowKey(user, "/"), Bytes.toBytes("created"), Bytes.toBytes(fileMeta.getCreateTime()));
          }
          PartitionDetail partitionDetail = files.getPartition(partitionKey);
          if (partitionDetail == null) {
            try {
              // The partition path is extension/timebase, such as txt/900000 for a txt file
              // created at millisecond 1,000,000.
              files.addPartition(partitionKey, String.format("%s/%s", fileMeta.getExtension(), getTimebase(
                fileMeta.getCreateTime())));
            } catch (DataSetException ignored) {
              // the partition may already exist; it is fetched again below
            }
            partitionDetail = files.getPartition(partitionKey);
          }
          locationRef.set(partitionDetail.getLocation().append(id));
        }
      });
    } catch (TransactionFailureException e) {
      if (e.getCause() instanceof DirectoryNotFoundException) {
        throw (DirectoryNotFoundException) e.getCause();
      }
      throw e;
    }

    final Location destination = locationRef.get();
    final WritableByteChannel channel = Channels.newChannel(destination.getOutputStream());
    columnKey = getFileColumn(fileMeta.getName());
    return new HttpContentConsumer() {
      // Counts the bytes the channel actually wrote; this becomes the stored size.
      long size = 0;
      @Override
      public void onReceived(ByteBuffer chunk, Transactional transactional) throws Exception {
        size += channel.write(chunk);
      }

      @Override
      public void onFinish(HttpServiceResponder responder) throws Exception {
        channel.close();
        // FileData adds the id and parent that getFile, deleteFile and getFiles need to locate the
        // bytes; its f: column replaces any earlier file of the same name on the parent row.
        FileData fileData = new FileData(fileMeta, id, parent, size);
        byte[] dataBytes = Bytes.toBytes(GSON.toJson(fileData));

        // save the file
        meta.put(parentRowKey, columnKey, dataBytes);

        // now index it
        byte[] rowkey = Bytes.concat(Bytes.toBytes("i:"), Bytes.toBytes(System.currentTimeMillis()));
        // The index row is "i:" plus the 8-byte time the upload finished, so rows sort in the order
        // they are written and an upload that outlasts a pass of the indexer is not keyed behind it;
        // files finished in the same millisecond share a row and differ by id column.
        index.put(rowkey, Bytes.toBytes(fileData.getId()), dataBytes);
        responder.sendStatus(HttpURLConnection.HTTP_OK);
      }

      @Override
      public void onError(HttpServiceResponder responder, Throwable failureCause) {
        // Closes the stream without hiding the original failure; no f: column or index row is
        // written, so the partly written object is never listed.
        Closeables.closeQuietly(channel);
        responder.sendError(HttpURLConnection.HTTP_BAD_REQUEST,
                            String.format("Unable to write path '%s'. Reason: '%s'", destination,
                                          failureCause.getMessage()));
      }
    };
  }

  /**
   * Fields mirror the partitioning declared for cellarFiles: a long time bucket and a string
   * extension.
   */
  private PartitionKey getPartitionKey(FileMeta fileMeta) {
    return PartitionKey.builder()
      .addLongField("time", getTimebase(fileMeta.getCreateTime()))
      .addStringField("extension", fileMeta.getExtension())
      .build();
  }

  // truncate to 5 minute interval
  private long getTimebase(long ts) {
    // Example: ts 1,000,000 leaves remainder 100,000 and returns 900,000, so files created within
    // the same 300,000 ms window share one partition.
    return ts - (ts % 300000);
  }

  /**
   * The path is used exactly as given, so /docs and /docs/ address different rows.
   */
  private byte[] getRowKey(String user, String path) {
    return Bytes.toBytes(String.format("%s:%s", user, path));
  }

  /**
   * Adds a slash only when the parent lacks a trailing one: u, /docs, a gives u:/docs/a and u, /,
   * a gives u:/a, the same key getRowKey(user, path) builds for the child's full path.
   */
  private byte[] getRowKey(String user, String parent, String name) {
    String rowStr = parent.endsWith("/") ?
      String.format("%s:%s%s", user, parent, name) :
      String.format("%s:%s/%s", user, parent, name);
    return Bytes.toBytes(rowStr);
  }

  private byte[] getFileColumn(String name) {
    return Bytes.toBytes(String.format("f:%s", name));
  }
}
