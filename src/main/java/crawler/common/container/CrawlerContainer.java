/*
 * Keeps the crawl's named resources as files directly under one folder; each name resolves against
 * that folder, and writing creates the folder first, so callers need not.
 */
package crawler.common.container;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The crawl's own store of named resources, kept as files in a folder.
 */
public class CrawlerContainer {
  private final Path folder;

  public CrawlerContainer(Path folder) {
    this.folder = folder;
  }

  public boolean resourceExists(String name) {
    return Files.exists(this.folder.resolve(name));
  }

  public byte[] readResource(String name) throws IOException {
    return Files.readAllBytes(this.folder.resolve(name));
  }

  public void writeResource(String name, byte[] bytes) throws IOException {
    // Creates the folder and any missing parents; Files.write then replaces a resource that
    // already exists.
    Files.createDirectories(this.folder);
    Files.write(this.folder.resolve(name), bytes);
  }
}
