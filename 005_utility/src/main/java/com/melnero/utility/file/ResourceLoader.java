/*
 * Static helpers find a named resource on the file system or through the class loaders and return
 * it as a File, as text, or as a deserialized object. The two loaders search in different orders:
 * text checks the file system first, while objects check the classpath first and the file system
 * last.
 */
package com.melnero.utility.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;

/**
Tools for loading embedded resources, such as files in the classpath.
*/
public final class ResourceLoader {

  /** Work-around for getting a file as a resource. */
  public static File resourceFile(String aName) {
    URL url = Thread.currentThread().getContextClassLoader().getResource(aName);

    if (url != null) {
      try {
        return new File(url.toURI());
      } catch (URISyntaxException ex) {
        // If the URL is not a valid URI, its path part is used directly as the file name.
        return new File(url.getFile());
      }
    }

    // When the name is not on the classpath, it is taken as a path relative to the working
    // directory, so the returned File may not exist.
    return new File(aName);
  }

  /** Load text resource from the file system or the classpath. */
  public static StringBuilder loadTextResource(String aFileName) throws IOException {
    StringBuilder str = new StringBuilder();
    char[] buffer = new char[2048];
    InputStream is = null;

    File file = new File(aFileName);
    if (file.exists()) {
      is = new BufferedInputStream(new FileInputStream(file));
    }

    if (is == null) {
      is = Thread.currentThread().getContextClassLoader().getResourceAsStream(aFileName);
    }
    if (is == null) {
      is = ResourceLoader.class.getResourceAsStream(aFileName);
    }
    if (is == null) {
      throw new IllegalArgumentException("unable to locate: " + aFileName);
    }

    Reader rdr = new InputStreamReader(is);

    int numRead = 0;
    // The loop ends when read returns -1 at end of stream, or 0. The whole buffer is always
    // appended, then a short read is trimmed back. For example, with 3000 chars the first pass
    // appends 2048; the second reads 952, appends 2048, and setLength cuts the builder to 3000,
    // which drops the stale chars left from the earlier pass.
    while ((numRead = rdr.read(buffer)) > 0) {
      if (numRead < buffer.length) {
        int finalLen = str.length() + numRead;
        str.append(buffer);
        str.setLength(finalLen);
      } else {
        str.append(buffer);
      }
    }

    rdr.close();
    return str;
  }

  /** Load an object from a serialized resource in the classpath. */
  public static Object loadObjectResource(String aFileName)
    throws IOException, ClassNotFoundException {
    InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(aFileName);
    if (is == null) {
      is = ResourceLoader.class.getResourceAsStream(aFileName);
    }
    if (is == null) {
      File file = new File(aFileName);
      if (file.exists()) {
        is = new FileInputStream(file);
      }
    }

    ObjectInputStream ois = new ObjectInputStream(is);
    Object o = ois.readObject();
    ois.close();
    return o;
  }

}
