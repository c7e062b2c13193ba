/*
 * Wraps each directory entry that ArchiveFileFilter accepts in a ResourceEntry2. Lookups ask those
 * entries in array order and return the first non-null URL or stream.
 */
package app.linkage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

// Looks up resources in every archive found in a directory.
final class DirResourceLoader implements ResourceSource {
  ResourceEntry2[] entries;

  DirResourceLoader(String path) throws BuildException {
    File[] files = new File(path).listFiles(new ArchiveFileFilter(this));
    // listFiles returns null when the path is not a readable directory; entries then stays null
    // and both lookups return null.
    if (files == null) return;
    this.entries = new ResourceEntry2[files.length];
    for (int i = 0; i < files.length; i++) this.entries[i] = new ResourceEntry2(files[i].getPath());
  }

  @Override
  public URL findResource(String name) {
    if (this.entries == null) return null;
    for (int i = 0; i < this.entries.length; i++) {
      URL url = this.entries[i].findResource(name);
      if (url != null) return url;
    }
    return null;
  }

  @Override
  public InputStream openStream(String name) throws BuildException {
    if (this.entries == null) return null;
    for (int i = 0; i < this.entries.length; i++) {
      InputStream stream = this.entries[i].openStream(name);
      if (stream != null) return stream;
    }
    return null;
  }
}
