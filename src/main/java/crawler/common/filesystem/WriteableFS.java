package crawler.common.filesystem;

/**
 * A filesystem the crawler may also change.
 */
public interface WriteableFS extends FS {
  void delete(String path) throws FSException;

  void makeDirectory(String directoryPath) throws FSException;

  void write(String filePath, byte[] bytes, boolean sync) throws FSException;
}
