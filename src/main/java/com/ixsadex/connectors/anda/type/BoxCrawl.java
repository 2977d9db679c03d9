package com.ixsadex.connectors.anda.type;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Does a crawler host's part for a Box crawl: builds the crawl from BoxAndaType, opens its FS and
 * walks the start links, printing each file. Arguments are key=value: the FS settings that the
 * type names, startLinks (comma separated) and container (the crawl's container folder).
 */
public class BoxCrawl {

  public static void main(String[] args) {
    try {
      crawl(args);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    // The SDK's idle-connection monitor thread would keep the JVM alive
    System.exit(0);
  }

  private static void crawl(String[] args) throws Exception {
    Map<String, String> arguments = new HashMap<String, String>();
    for (String arg : args) {
      String[] kv = arg.split("=", 2);
      arguments.put(kv[0], kv[1]);
    }

    // Build the crawl's settings from the type
    FSAndaType type = new BoxAndaType();
    String[] startLinks = arguments.get("startLinks").split(",");
    Map<String, Object> globals = type.getGlobalStaticProperties();
    globals.put("startLinks", startLinks);
    Map<String, String> fsSettings = new HashMap<String, String>();
    for (String key : type.getFSProperties()) {
      if (arguments.containsKey(key))
        fsSettings.put(key, arguments.get(key));
    }
    CrawlConfig config =
        new CrawlConfig(globals, new CrawlerContainer(Paths.get(arguments.get("container"))));

    // Create, init and open the FS, then walk
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    fs.init(config.getView(fs.getClass(), fsSettings));
    fs.open();
    try {
      for (String link : startLinks)
        walk(fs, link);
    }
    finally {
      fs.shutdown();
    }
  }

  private static void walk(FS fs, String path) throws FSException {
    if (fs.isDirectory(path)) {
      for (String child : fs.getDirectoryListing(path))
        walk(fs, child);
      return;
    }
    Map<String, FS.Metadata> metadata = fs.getMetadata(path);
    System.out.println(path + " name=" + metadata.get("name").value + " owner="
        + metadata.get("owner").value + " group=" + metadata.get("group").value + " created="
        + metadata.get("created").value + " length=" + fs.getLength(path) + " lastModified="
        + fs.getLastModified(path) + " read=" + fs.read(path).length);
  }
}
