package oracle.pgx.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file or directory that {@link VirtualFileManager} resolved, on the local file system.
 */
public final class VirtualFile {

  private final Path path;

  VirtualFile(Path path) {
    this.path = path;
  }

  public boolean exists() {
    // Files.exists returns false, not an error, when existence cannot be determined.
    return Files.exists(path);
  }

  /**
   * Returns the regular files of this directory, in name order.
   */
  public Stream<VirtualFile> listFiles() throws IOException {
    // Files.list throws NotDirectoryException when this is not a directory; sorted() orders by the
    // Path comparison.
    try (Stream<Path> entries = Files.list(path)) {
      // collected first, so the directory stream is closed before the caller reads the files
      return entries.filter(Files::isRegularFile).sorted().map(VirtualFile::new)
          .collect(Collectors.toList()).stream();
    }
  }

  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(path);
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
