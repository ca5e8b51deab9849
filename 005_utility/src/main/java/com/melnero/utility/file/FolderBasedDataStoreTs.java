package com.melnero.utility.file;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Adds age-based queries and cleanup to FolderBasedDataStore, using the last-modified time of each
 * key folder as the age of that entry. Lookups here use findFolder, so they do not create folders
 * for keys that are absent.
 */
public class FolderBasedDataStoreTs extends FolderBasedDataStore
    {
    public FolderBasedDataStoreTs(String aFolder, String aFilename, boolean aZip)
        {
        super(aFolder, aFilename, aZip);
        }

    /**
     * Returns null when the domain or key folder does not exist.
     */
    public Date getLastModDate(String aDomain, String aKey)
        {
        File folder = findFolder(aDomain, aKey);

        if(folder != null)
            return new Date(folder.lastModified());
        else
            return null;
        }

    /**
     * Every listed key folder whose timestamp is strictly earlier than the cutoff is deleted with
     * all its contents, "key.txt" included. With folders stamped 500 and 1500 and a cutoff of
     * 1000, one folder goes and 1 is returned. An IOException stops the loop and is rethrown
     * unchecked, and folders already deleted stay deleted.
     */
    public int deleteDataPriorTo(String aDomain, Date aDate)
        {
        long         cutoff      = aDate.getTime();
        // getAllKeys creates the domain folder when it is missing, in which case the list is empty
        // and 0 is returned.
        List<String> keys        = getAllKeys(aDomain);
        int          numDeleted  = 0;
        File         dataFolder  = null;

        try
            {
            for(String key: keys)
                {
                dataFolder = findFolder(aDomain, key);

                if(dataFolder.lastModified() < cutoff)
                    {
                    FileUtils.deleteDirectory(dataFolder);
                    numDeleted++;
                    }
                }

            return numDeleted;
            }
        catch(IOException ex)
            {
            throw new RuntimeException("unable to delete: " + dataFolder, ex);
            }
        }
    }
