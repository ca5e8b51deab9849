package com.melnero.utility.file;

import java.util.List;

public interface BinaryDataStore
    {
    // return null if there is no such data
    public byte[] getData (String aDomain, String aKey);

    // do nothing if no such data
    public void deleteData (String aDomain, String aKey);
    /**
     * Removes every key stored under the domain.
     */
    public void deleteDomain (String aDomain);

    public void saveData (String aDomain, String aKey, byte data[]);

    /**
     * Lists the keys in the domain that currently hold data.
     */
    public List<String> getAllKeys (String aDomain);
    }
