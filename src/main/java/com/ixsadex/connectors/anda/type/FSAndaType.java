package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;

import java.util.Map;

/**
 * Anda type of a filesystem crawl: names the FS class, its config keys and the crawl's fixed
 * global settings.
 */
public abstract class FSAndaType {
  private final String kind;
  private final String description;
  private final String name;

  protected FSAndaType(String kind, String description, String name) {
    this.kind = kind;
    this.description = description;
    this.name = name;
  }

  public String getKind() {
    return this.kind;
  }

  public String getDescription() {
    return this.description;
  }

  public String getName() {
    return this.name;
  }

  public abstract Class<? extends FS> getFSClass();

  public abstract String[] getFSProperties();

  public abstract Map<String, Object> getGlobalStaticProperties();
}
