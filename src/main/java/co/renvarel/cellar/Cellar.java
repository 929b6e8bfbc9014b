/*
 * Declares the cellar application: it registers a file service, an indexing worker and the web UI
 * service, and creates the three datasets they share. The two tables hold path metadata and the
 * search index, and the partitioned file set holds uploaded bytes, split by extension and creation
 * time.
 */
package co.renvarel.cellar;

import co.renvarel.cdap.api.app.AbstractApplication;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSet;
import co.renvarel.cdap.api.dataset.lib.PartitionedFileSetProperties;
import co.renvarel.cdap.api.dataset.lib.Partitioning;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cellar.indexer.IndexerWorker;
import co.renvarel.cellar.service.FileService;
import co.renvarel.cellar.service.web.WebUIHandler;

import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Cellar Application.
 */
public class Cellar extends AbstractApplication {
  /**
   * Name under which the web UI is registered; it is the services/webui segment of the browse URL
   * given in the description.
   */
  public static final String WEBUI_SERVICE_NAME = "webui";

  @Override
  public void configure() {
    setName("cellar");
    setDescription("Where your casks are stored. After starting all programs, " +
                     "go to <host>:11015/v3/namespaces/<namespace>/apps/cellar/services/webui/methods/browse.html.");
    addService(new FileService());
    addWorker(new IndexerWorker());

    createDataset("cellarMeta", Table.class, DatasetProperties.EMPTY);
    createDataset("cellarIndex", Table.class, DatasetProperties.EMPTY);
    // The partition fields must match the keys FileStore builds: a string extension and a long
    // creation time rounded down to five minutes.
    createDataset("cellarFiles", PartitionedFileSet.class,
                  PartitionedFileSetProperties.builder()
                    .setPartitioning(
                      Partitioning.builder()
                        .addField("extension", Partitioning.FieldType.STRING)
                        .addField("time", Partitioning.FieldType.LONG)
                        .build())
                    .setInputFormat(TextInputFormat.class)
                    .build());

    addService(WEBUI_SERVICE_NAME, new WebUIHandler());
  }
}
