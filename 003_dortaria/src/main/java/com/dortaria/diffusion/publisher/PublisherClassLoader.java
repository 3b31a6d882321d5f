package com.dortaria.diffusion.publisher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader whose search path is a base directory and every file beneath it.
 */
public class PublisherClassLoader extends URLClassLoader {

  private File baseDir = null;


  private static final Logger LOG =
      LoggerFactory.getLogger(PublisherClassLoader.class);

  /**
   * Constructor.
   * @param parent Parent class loader.
   * @param baseDir Base directory.
   */
  public PublisherClassLoader(ClassLoader parent, File baseDir) {
    // The search path starts empty and is filled by add.
    super(new URL[0], parent);
    this.baseDir = baseDir;
    try {
      // The tree is walked once, here. Files created later are not on the URL path and are reached
      // only by the findResource fallback.
      add(baseDir);
    }
    catch (MalformedURLException ex) {
      throw new IllegalArgumentException("Unable to instantiate PublisherClassLoader", ex);
    }
  }


  /**
   * Adds a file and, recursively, all files beneath it.
   * @param root Root path.
   * @throws MalformedURLException If name is malformed.
   */
  private void add(File root) throws MalformedURLException {
    if (root != null) {
      // Every file and directory gets its own URL. A directory URI from toURI ends in '/', so it
      // is searched as a directory, and other files are opened as archives.
      addURL(new URL(root.toURI().toString()));
      File[] files = root.listFiles();
      if (files != null) {
        for (File f : files) {
          add(f);
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see java.net.URLClassLoader#findResource(java.lang.String)
   */
  @Override
  public URL findResource(String name) {
    URL result = super.findResource(name);
    // Fallback used only when the URL path finds nothing. It resolves the name directly under
    // baseDir.
    if (result == null) {
      File f = new File(baseDir, name);
      if (f.exists()) {
        try {
          result = f.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException ex) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Failed to locate resource {}.", name);
          }
          // A URL that cannot be formed is reported like a missing resource.
          result = null;
        }
      }
    }
    return result;
  }

}
