/*
 * Wraps another ReadableSettings and answers every read, the raw Properties and reload by
 * forwarding the call unchanged, so a subclass can override only the calls it needs to alter and
 * inherit the rest. The wrapper keeps no values of its own, and its results are exactly those of
 * the wrapped object.
 */
package com.melnero.utility.file;

import com.melnero.utility.settings.ReadableSettings;

import java.util.List;
import java.util.Properties;

/**
Decorator pattern.
 */
public class ReadablePropertyWrapper implements ReadableSettings {

  private final ReadableSettings inner;

  /**
   * The wrapped object is stored as given; a null is accepted here and fails with a
   * NullPointerException only on the first forwarded call.
   */
  public ReadablePropertyWrapper(ReadableSettings aProps) {
    inner = aProps;
  }

  @Override public boolean getBoolean(String aDomain, String aKey, boolean aDefault) {
    return inner.getBoolean(aDomain, aKey, aDefault);
  }

  @Override public double getDouble(String aDomain, String aKey, double aDefault) {
    return inner.getDouble(aDomain, aKey, aDefault);
  }

  @Override public float getFloat(String aDomain, String aKey, float aDefault) {
    return inner.getFloat(aDomain, aKey, aDefault);
  }

  @Override public int getInt(String aDomain, String aKey, int aDefault) {
    return inner.getInt(aDomain, aKey, aDefault);
  }

  @Override public long getLong(String aDomain, String aKey, long aDefault) {
    return inner.getLong(aDomain, aKey, aDefault);
  }

  @Override public List<Long> getLongList(String aDomain, String aKey) {
    return inner.getLongList(aDomain, aKey);
  }

  @Override public Properties getProperties() {
    return inner.getProperties();
  }

  @Override public String getString(String aDomain, String aKey, String aDefault) {
    return inner.getString(aDomain, aKey, aDefault);
  }

  @Override public List<String> getStringList(String aDomain, String aKey) {
    return inner.getStringList(aDomain, aKey);
  }

  @Override public boolean hasValue(String aDomain, String aKey) {
    return inner.hasValue(aDomain, aKey);
  }

  @Override public void reload() {
    inner.reload();
  }

}
