/*
 * Adds writing to a property file. Each setter stores the value's string form in the shared
 * internal Properties under key(domain, key), then writes the whole set back to the file. The
 * backing file is found with ResourceLoader.resourceFile and created empty if absent, and reload
 * then reads from it. startBatch and saveBatch bracket a run of changes so the file is written
 * once at the end; in-memory values change at once either way.
 */
package com.melnero.utility.file;

import com.melnero.utility.settings.WriteableSettings;
import com.melnero.utility.string.EscapeString;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
Property file that can be written to.
*/
public class WriteableProperties extends ReadableProperties implements WriteableSettings {

  private File file;
  private boolean batch = false;

  public WriteableProperties(String aFilename, Character aDelimiter) {
    super(aFilename, aDelimiter);
    // Any failure in finding, creating or loading the file leaves file null. After that, a
    // non-batched change still updates memory, but save throws UnsupportedOperationException.
    try {
      file = ResourceLoader.resourceFile(aFilename);

      // if file does not exist, just create it
      if(!file.exists()) {
        file.createNewFile();
      }
      // Reload runs only after file is set, so getInputStream reads the on-disk file instead of
      // falling back to the parent's source.
      reload();
    } catch (Exception ex) {
      getLog().warn("Writing will be disabled: " + ex);
      file = null;
    }
  }

  @Override public void setBoolean(String aDomain, String aKey, boolean aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, String.valueOf(aValue));
    save();
  }

  @Override public void setFloat(String aDomain, String aKey, float aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, String.valueOf(aValue));
    save();
  }

  @Override public void setDouble(String aDomain, String aKey, double aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, String.valueOf(aValue));
    save();
  }

  @Override public void setInt(String aDomain, String aKey, int aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, String.valueOf(aValue));
    save();
  }

  @Override public void setLong(String aDomain, String aKey, long aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, String.valueOf(aValue));
    save();
  }

  @Override public void setString(String aDomain, String aKey, String aValue) {
    String key = key(aDomain, aKey);
    getInternalProps().setProperty(key, aValue);
    save();
  }

  @Override public void setLongList(String aDomain, String aKey, List<Long> aValue) {
    String key = key(aDomain, aKey);
    // The list is joined into one string with the configured delimiter and escape, so a single
    // property holds the whole list.
    String val = EscapeString.toEscapedDelimitedString(aValue, getDelimiter(), getEscape());
    getInternalProps().setProperty(key, val);
    save();
  }

  @Override public void addLongToList(String aDomain, String aKey, long aValue) {
    // A fresh list is built so the list returned by getLongList is not modified. For example, a
    // stored [3, 5] plus 7 is written back as [3, 5, 7] in one save.
    List<Long> list = new ArrayList<>();
    list.addAll(getLongList(aDomain, aKey));
    list.add(aValue);
    setLongList(aDomain, aKey, list);
  }

  @Override public void setStringList(String aDomain, String aKey, List<String> aValue) {
    String key = key(aDomain, aKey);
    String val = EscapeString.toEscapedDelimitedString(aValue, getDelimiter(), getEscape());
    getInternalProps().setProperty(key, val);
    save();
  }

  @Override public void addStringToList(String aDomain, String aKey, String aValue) {
    List<String> list = new ArrayList<>();
    list.addAll(getStringList(aDomain, aKey));
    list.add(aValue);
    setStringList(aDomain, aKey, list);
  }

  @Override public void remove(String aDomain, String aKey) {
    String key = key(aDomain, aKey);
    getInternalProps().remove(key);
    save();
  }

  /**
  No save will happen until saveBatch is called.

  Allows for multiple additions without saving file until done.
  */
  public void startBatch() {
    batch = true;
  }

  /**
  Save prior additions.
  */
  public void saveBatch() {
    // The flag is cleared before saving because save returns early while it is set.
    batch = false;
    save();
  }

  @Override protected InputStream getInputStream() {
    // The file is preferred when it exists; if it cannot be opened, the error is printed and the
    // parent's stream is used.
    if (file != null && file.exists()) {
      try {
        return new FileInputStream(file);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return super.getInputStream();
  }

  private synchronized void save() {
    // During a batch nothing is checked or written, so a missing or read-only file only shows up
    // at saveBatch.
    if(batch) {
      return;
    }

    if(file == null) {
      throw new UnsupportedOperationException(getFilename() + " cannot be written to");
    }

    if (!file.exists()) {
      throw new UnsupportedOperationException(file + " cannot be found");
    }
    if (!file.canWrite()) {
      throw new UnsupportedOperationException(file + " is read only");
    }

    getLog().info("saving " + file);
    try {
      FileOutputStream fos = new FileOutputStream(file);
      BufferedOutputStream out = new BufferedOutputStream(fos);
      // The full Properties set is rewritten over the file. A write error is logged, not thrown,
      // so the caller's change then lives only in memory.
      getInternalProps().store(out, "");
      out.close();
    } catch (IOException ex) {
      getLog().error("unable to save properties", ex);
    }
  }


}
