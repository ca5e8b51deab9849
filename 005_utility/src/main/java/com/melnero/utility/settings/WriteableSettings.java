/*
 * Extends ReadableSettings with mutators keyed by the same group and key pair. List values can be
 * replaced whole through setStringList or setLongList, or grown one element at a time through
 * addStringToList and addLongToList.
 */
package com.melnero.utility.settings;

import java.util.List;

public interface WriteableSettings extends ReadableSettings
{

    public void remove(String aGroup, String aKey) ;

    public void setString(String aGroup, String aKey, String aValue) ;

    public void setBoolean(String aGroup, String aKey, boolean aValue) ;

    public void setInt(String aGroup, String aKey, int aValue) ;

    public void setLong(String aGroup, String aKey, long aValue) ;

    public void setFloat(String aGroup, String aKey, float aValue) ;

    public void setDouble(String aGroup, String aKey, double aValue) ;

    public void setStringList(String aGroup, String aKey, List<String> aValues) ;

    public void addStringToList(String aGroup, String aKey, String aValue) ;

    public void setLongList(String aGroup, String aKey, List<Long> aValues) ;

    public void addLongToList(String aGroup, String aKey, long aValue) ;
}
