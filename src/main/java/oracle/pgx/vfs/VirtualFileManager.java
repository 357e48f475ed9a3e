package oracle.pgx.vfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves locations to {@link VirtualFile}s. A location is a {@code file:} URI or a path of the
 * local file system.
 */
public final class VirtualFileManager {

  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  private VirtualFileManager() {
  }

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the file at the location, whether or not it exists.
   */
  public VirtualFile resolve(String location) throws IOException {
    return new VirtualFile(toPath(location));
  }

  /**
   * Returns the file at the location.
   *
   * @throws FileNotFoundException if there is no file there
   */
  public VirtualFile find(String location) throws IOException {
    VirtualFile file = resolve(location);
    // A missing file is reported here rather than at the first read.
    if (!file.exists()) {
      throw new FileNotFoundException(location);
    }
    return file;
  }

  public InputStream getInputStream(String location) throws IOException {
    return find(location).getInputStream();
  }

  private static Path toPath(String location) throws IOException {
    // Only file: URIs go through URI parsing, so percent-escapes are decoded there and kept
    // literally in a plain path.
    if (location.startsWith("file:")) {
      try {
        // URI.create rejects bad syntax, and Paths.get rejects a URI it cannot map, both with
        // IllegalArgumentException; wrapping keeps callers to IOException.
        return Paths.get(URI.create(location));
      } catch (IllegalArgumentException e) {
        throw new IOException(location, e);
      }
    }
    return Paths.get(location);
  }
}
