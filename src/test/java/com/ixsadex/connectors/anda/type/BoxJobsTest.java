/*
 * Runs BoxFS end to end through the steps a crawler host takes, against a BoxServer rebuilt before
 * each test from a fresh temporary tree, so one test's uploads and deletes never reach another.
 */
package com.ixsadex.connectors.anda.type;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.WriteableFS;
import crawler.common.filesystem.impl.BoxFS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BoxServer;

/**
 * What a crawler does through BoxAndaType and BoxFS, joined as a host joins them, against the
 * Box API replacement serving: 0 /, 1 a.txt, 2 docs/, 3 docs/b.txt, 4 docs/big/ (150 files).
 */
public class BoxJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private Path tree;
  private Path container;
  private BoxServer server;

  @Before
  public void startBox() throws Exception {
    this.tree = tmp.newFolder("tree").toPath();
    // Not created here; CrawlerContainer.writeResource creates a missing folder before it writes.
    this.container = tmp.getRoot().toPath().resolve("container");
    // The server loads children sorted and depth first, so ids match the class comment: b.txt
    // sorts before big because '.' comes before 'i', and the 150 big files take ids 5 to 154.
    Files.createDirectories(tree.resolve("docs/big"));
    Files.write(tree.resolve("a.txt"), "hello".getBytes(UTF_8));
    Files.write(tree.resolve("docs/b.txt"), "box".getBytes(UTF_8));
    for (int i = 0; i < 150; i++)
      Files.write(tree.resolve("docs/big/" + i), new byte[0]);
    // Port 0 lets the system pick a free port, read back through server.port(); these credentials
    // are the only ones the token call accepts.
    this.server = new BoxServer(0, tree, "key", "secret", "token");
  }

  @After
  public void stopBox() {
    this.server.stop();
  }

  /**
   * Mirrors BoxCrawl's setup but passes settings directly; the cast holds only while BoxAndaType
   * names a class that is a WriteableFS.
   */
  private WriteableFS open(String secret, String startLink) throws Exception {
    FSAndaType type = new BoxAndaType();
    Map<String, Object> globals = type.getGlobalStaticProperties();
    globals.put("startLinks", new String[] { startLink });
    Map<String, String> settings = new HashMap<>();
    settings.put(BoxFS.API_URL_PROP, "http://localhost:" + server.port());
    settings.put(BoxFS.API_KEY_PROP, "key");
    settings.put(BoxFS.API_SECRET_PROP, secret);
    settings.put(BoxFS.OAUTH_REFRESH_TOKEN_PROP, "token");
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    fs.init(new CrawlConfig(globals, new CrawlerContainer(container)).getView(fs.getClass(), settings));
    fs.open();
    return (WriteableFS) fs;
  }

  private String savedToken() throws Exception {
    return new String(Files.readAllBytes(container.resolve("refresh_token.txt")), UTF_8);
  }

  @Test
  public void connectorTypeNamesBoxFSAndItsSettings() {
    FSAndaType type = new BoxAndaType();
    assertEquals("Filesystem", type.getKind());
    assertEquals("Box.com file storage", type.getDescription());
    assertEquals("Box.com", type.getName());
    assertEquals(BoxFS.class, type.getFSClass());
    assertEquals(Set.of("apiKey", "apiSecret", "refreshToken", "refreshTokenFile", "apiUrl"),
        Set.of(type.getFSProperties()));
    // The put does not reach the next call's map, whose restrictToTree stays false.
    type.getGlobalStaticProperties().put("restrictToTree", true);
    assertEquals(false, type.getGlobalStaticProperties().get("restrictToTree"));
  }

  @Test
  public void openSavesEachRotatedTokenAndTheSavedOneWins() throws Exception {
    open("secret", "0").shutdown();
    String first = savedToken();
    assertNotEquals("token", first);
    // The configured token is spent now, so this open works only from the saved one
    assertTrue(open("secret", "0").isOpen());
    // Each open rotates the token again and saves the new one over the first.
    assertNotEquals(first, savedToken());
  }

  @Test
  public void openFailsOnAuthErrorsButNotOnAMissingStartLink() throws Exception {
    FSException e = assertThrows(FSException.class, () -> open("wrong", "0"));
    // A wrong secret makes the server's token call answer 400 invalid_grant, and open reports that
    // with this message.
    assertEquals("Testing access to Box failed", e.getMessage());
    // Open succeeds with a start link the server lacks, so its access check does not use the start
    // link.
    assertTrue(open("secret", "999").isOpen());
  }

  @Test
  public void browse() throws Exception {
    FS fs = open("secret", "0");
    assertTrue(fs.exists("1"));
    assertFalse(fs.exists("999"));
    assertFalse(fs.isDirectory("box://1"));
    assertTrue(fs.isDirectory("box:///2"));
    assertArrayEquals(new String[] { "1", "2" }, fs.getDirectoryListing("0"));
    assertArrayEquals(new String[] { "box://3", "box://4" }, fs.getDirectoryListing("box://2"));
    String[] big = fs.getDirectoryListing("box:///4");
    // Folder 4 holds 150 children but its own item_collection only 100, so 150 distinct ids means
    // the listing paged through the items call.
    assertEquals(150, Set.of(big).size());
    assertTrue(Arrays.stream(big).allMatch(id -> id.startsWith("box:///")));
  }

  @Test
  public void itemInfo() throws Exception {
    FS fs = open("secret", "0");
    PosixFileAttributes a = Files.readAttributes(tree.resolve("docs/b.txt"), PosixFileAttributes.class);
    assertEquals(3, fs.getLength("3"));
    // The server sends whole seconds, so the expected time drops the milliseconds: 12345 ms
    // becomes 12000.
    assertEquals(a.lastModifiedTime().toMillis() / 1000 * 1000, fs.getLastModified("3"));
    assertEquals(0, fs.getLastModified("2"));
    Map<String, FS.Metadata> metadata = fs.getMetadata("3");
    // name is the full path from the root folder All Files, not the bare file name.
    assertEquals("/All Files/docs/b.txt", metadata.get("name").value);
    // owner and group come from the server's owned_by login and role, which it fills from the
    // file's POSIX owner and group.
    assertEquals(a.owner().getName(), metadata.get("owner").value);
    assertEquals(a.group().getName(), metadata.get("group").value);
    assertEquals(a.creationTime().toMillis() / 1000 * 1000, metadata.get("created").value);
  }

  /**
   * The timeout turns a read that waits forever for a pooled connection into a failure instead of
   * a hang.
   */
  @Test(timeout = 60000)
  public void read() throws Exception {
    FS fs = open("secret", "0");
    assertEquals("hello", new String(fs.read("box://1"), UTF_8));
    byte[] buffer = new byte[3];
    fs.read("3", buffer);
    assertEquals("box", new String(buffer, UTF_8));
    // More reads than the client pools connections for: each read must give its connection back
    for (int i = 0; i < 1000; i++)
      fs.read("3");
  }

  @Test
  public void writeUploadsIntoTheFolderThePathNames() throws Exception {
    WriteableFS fs = open("secret", "0");
    fs.write("2", "new".getBytes(UTF_8), true);
    // The upload lands in docs, named 2, and is its third child after b.txt and big because the
    // server lists children in the order they were added.
    String id = fs.getDirectoryListing("2")[2];
    assertEquals("/All Files/docs/2", fs.getMetadata(id).get("name").value);
    assertEquals("new", new String(fs.read(id), UTF_8));
  }

  @Test
  public void makeDirectory() throws Exception {
    WriteableFS fs = open("secret", "0");
    fs.makeDirectory("2");
    assertTrue(fs.isDirectory(fs.getDirectoryListing("2")[2]));
  }

  @Test
  public void delete() throws Exception {
    WriteableFS fs = open("secret", "0");
    fs.delete("1");
    assertFalse(fs.exists("1"));
  }

  @Test
  public void closeRefusesCallsAndALaterOpenSeesBoxAfresh() throws Exception {
    WriteableFS fs = open("secret", "0");
    assertThrows(FSException.class, fs::open);
    assertTrue(fs.exists("1"));
    fs.delete("1");
    fs.close();
    assertThrows(FSException.class, () -> fs.exists("1"));
    fs.open();
    // The server kept the delete, and the reopened filesystem reports a.txt gone although it
    // reported it present before close.
    assertFalse(fs.exists("1"));
    fs.shutdown();
    assertFalse(fs.isOpen());
  }
}
