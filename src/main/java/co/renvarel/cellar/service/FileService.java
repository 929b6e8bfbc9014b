/*
 * Registers FileHandler under the service name "cooper" so that its HTTP endpoints are exposed.
 */
package co.renvarel.cellar.service;

import co.renvarel.cdap.api.service.AbstractService;

/**
 * Service that exposes APIs to add and delete files and directories
 */
public class FileService extends AbstractService {

  @Override
  protected void configure() {
    setName("cooper");
    setDescription("Exposes APIs to add and delete files and directories");
    addHandler(new FileHandler());
  }
}
