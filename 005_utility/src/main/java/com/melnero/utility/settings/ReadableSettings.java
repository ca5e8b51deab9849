/*
 * Read-only contract for settings addressed by a group and a key, with one getter per value type.
 * The scalar getters each take a fallback of their own type, while the list getters take none.
 */
package com.melnero.utility.settings;

import java.util.List;
import java.util.Properties;

public interface ReadableSettings
{
    /**
     * No checked exceptions are declared, so implementations can report load failures only through
     * unchecked ones.
     */
    public void reload();

    public boolean hasValue(String aGroup, String aKey);

    public String getString(String aGroup, String aKey, String aDefault);

    public boolean getBoolean(String aGroup, String aKey, boolean aDefault);

    public int getInt(String aGroup, String aKey, int aDefault);

    public long getLong(String aGroup, String aKey, long aDefault);

    public float getFloat(String aGroup, String aKey, float aDefault);

    public double getDouble(String aGroup, String aKey, double aDefault);

    public List<String> getStringList(String aGroup, String aKey);

    public List<Long> getLongList(String aGroup, String aKey);

    /**
     * Use this to get all the properties.
     */
    public Properties getProperties();

}
