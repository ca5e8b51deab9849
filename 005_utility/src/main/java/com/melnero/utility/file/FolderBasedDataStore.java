/*
 * Stores byte arrays on disk in a folder tree, one folder per key under an optional domain folder
 * under a root folder. Each key folder holds a data file with the configured name, compressed
 * through BlobHelper when zip is on, and may also hold "key.txt" with the original key text. All
 * public lookups go through findOrMakeFolder, so reading or deleting a key creates its folders as
 * a side effect, while getAllKeys lists only key folders that hold a data file. The protected
 * findFolder variants look up without creating and are what the timestamp subclass uses.
 */
package com.melnero.utility.file;

import com.melnero.utility.translate.BlobHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FolderBasedDataStore implements BinaryDataStore
    {
    /**
     * Created, with any missing parents, by the constructor; every path below is resolved under
     * it.
     */
    private final File   rootFolder;
    private final String filename;
    /**
     * Kept in the same key folder as the data file, so deleting that folder removes both.
     */
    private final String keyFile = "key.txt";
    /**
     * Must match the setting used when the data was written; zipped data read with zip off comes
     * back still compressed.
     */
    private       boolean zip = true;


    /**
     * Throws IllegalArgumentException when the root path exists as a file or cannot be created.
     */
    public FolderBasedDataStore(String aFolder, String aFilename)
        {
        this.rootFolder = findOrMakeRoot(aFolder);
        this.filename   = aFilename;
        }

    public FolderBasedDataStore(String aFolder, String aFilename, boolean aZip)
        {
        this.rootFolder = findOrMakeRoot(aFolder);
        this.filename   = aFilename;
        this.zip        = aZip;
        }

    public String getRoot ()
        {
        return rootFolder.getAbsolutePath();
        }

    /**
     * A missing key returns null, but its domain and key folders are still created. An empty data
     * file also reads back as null.
     */
    @Override
    public byte[] getData(String aDomain, String aKey)
        {
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        File file   = new File(folder, this.filename);

        if(file.canRead())
            {
            try
                {
                return loadAndUnzipBytes(file);
                }
            catch(IOException ex)
                {
                throw new RuntimeException("unable to read file: " + file, ex);
                }
            }
        else
            return null;
        }

    /**
     * Compresses first when zip is on; any IOException is rethrown unchecked with the file path.
     */
    @Override
    public void saveData(String aDomain, String aKey, byte[] aData)
        {
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        File file   = new File(folder, this.filename);

        if(file.exists())
            file.delete();

        try
            {
            zipAndSaveBytes(file, aData);
            }
        catch(IOException ex)
            {
            throw new RuntimeException("unable to save to file: " + file, ex);
            }
        }

    /**
     * A key counts only if its folder holds the data file, so folders left by lookups or deletes,
     * or holding only "key.txt", are not listed. The order is whatever listFiles returns.
     */
    @Override
    public List<String> getAllKeys(String aDomain)
        {
        File domain = findOrMakeFolder(this.rootFolder, aDomain);
        List<String> keys = new ArrayList<String>();

        if(domain.isDirectory())
            for(File file: domain.listFiles())
                {
                if(file.isDirectory())
                    {
                    File data = new File(file, this.filename);

                    if(data.exists())
                        keys.add(file.getName());
                    }
                }

        return keys;
        }

    /**
     * Removes only the data file; the key folder and any "key.txt" stay, and the call does nothing
     * when the file is missing or not writable.
     */
    @Override
    public void deleteData (String aDomain, String aKey)
        {
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        File file   = new File(folder, this.filename);

        if(file.canWrite())
            file.delete();
        }

    @Override
    public void deleteDomain (String aDomain)
        {
        // The lookup creates a missing domain folder, which is then deleted along with all key
        // folders in it.
        File folder = findOrMakeFolder(this.rootFolder, aDomain);

        try
            {
            if(folder.exists())
                FileUtils.deleteDirectory(folder);
            }
        catch(IOException ex)
            {
            throw new RuntimeException("unable to delete: " + folder, ex);
            }
        }

    // You probably do not need to use this
    public File getFileForData (String aDomain, String aKey)
        {
        // Creates the folders when missing but does not check that the data file exists.
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        return new File(folder, this.filename);
        }

    /**
     * The text is written with the platform default charset, and getOriginalKey decodes it the
     * same way, so both must run with the same default.
     */
    public void saveOriginalKey(String aDomain, String aKey, String aOriginal)
        {
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        File file   = new File(folder, this.keyFile);

        if(file.exists())
            file.delete();

        try
            {
            FileOutputStream fout = new FileOutputStream(file);
            fout.write(aOriginal.getBytes());
            fout.close();
            }
        catch(IOException ex)
            {
            throw new RuntimeException("unable to save key file: " + file, ex);
            }
        }

    public String getOriginalKey(String aDomain, String aKey)
        {
        File folder = findOrMakeFolder(this.rootFolder, aDomain, aKey);
        File file   = new File(folder, this.keyFile);

        if(file.canRead())
            {
            try
                {
                FileInputStream fis = new FileInputStream(file);
                return new String(BlobHelper.readBytes(fis));
                }
            catch(IOException ex)
                {
                throw new RuntimeException("unable to read file: " + file, ex);
                }
            }
        else
            return null;
        }

// ====================== Private Methods ===========================

    private byte[] loadAndUnzipBytes(File aFile) throws IOException
        {
        // Reads the whole file; a zero-length file gives null without trying to unzip.
        FileInputStream fis   = new FileInputStream(aFile);
        byte[]          bytes = BlobHelper.readBytes(fis);

        if((bytes != null) && (bytes.length > 0))
            {
            if(this.zip)
                return BlobHelper.unzipBytes(bytes);
            else
                return bytes;
            }
        else
            return null;
        }

    /**
     * The stream is opened on the target path, which replaces any earlier content of the file.
     */
    private void zipAndSaveBytes(File aFile, byte[] aData)
                            throws IOException
        {
        byte[] bytes;

        if(this.zip)
            bytes = BlobHelper.zipBytes(aData);
        else
            bytes = aData;

        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aFile));

        out.write(bytes);
        out.close();
        }

    /**
     * Returns an existing directory as is, otherwise creates it with all missing parents; a plain
     * file already at the path, or a failed mkdirs, throws IllegalArgumentException.
     */
    private File findOrMakeFolder(File aRoot, String aPath)
        {
        File file = new File(aRoot, aPath);

        if(file.exists())
            {
            if(file.isDirectory())
                return file;
            else
                throw new IllegalArgumentException("proposed folder "
                                                        + "already exists as file: " + file);
            }

        if(file.mkdirs())
            return file;
        else
            throw new IllegalArgumentException("unable to create folder: " + file);
        }

    /**
     * Look-up-only twin of findOrMakeFolder: returns null when nothing exists at the path.
     */
    private File findFolder(File aRoot, String aPath)
        {
        File file = new File(aRoot, aPath);

        if(file.exists())
            {
            if(file.isDirectory())
                return file;
            else
                throw new IllegalArgumentException("proposed folder "
                                                        + "already exists as file: " + file);
            }
        else
        return null;
        }


    /**
     * With a null parent, File takes aPath on its own, so a relative root is resolved against the
     * working directory.
     */
    private File findOrMakeRoot(String aPath)
        {
        return findOrMakeFolder((File) null, aPath);
        }

    /**
     * A blank key, even "  ", is rejected. Domain "users" and key "42" give root/users/42; a null
     * or blank domain gives root/42. Both branches resolve under rootFolder.
     */
    private File findOrMakeFolder(File aRoot, String aDomain, String aKey)
        {
        if((aKey == null) || (aKey.trim().length() == 0))
            throw new IllegalArgumentException("key is required and cannot be empty");

        // domain is optional
        if((aDomain == null) || (aDomain.trim().length() == 0))
            return findOrMakeFolder(this.rootFolder, aKey);
        else
            {
            File domain = findOrMakeFolder(this.rootFolder, aDomain);

            return findOrMakeFolder(domain, aKey);
            }
        }

    /**
     * Returns null as soon as the domain folder or the key folder is missing, and creates nothing.
     */
    private File findFolder(File aRoot, String aDomain, String aKey)
        {
        if((aKey == null) || (aKey.trim().length() == 0))
            throw new IllegalArgumentException("key is required and cannot be empty");

        // domain is optional
        if((aDomain == null) || (aDomain.trim().length() == 0))
            return findFolder(this.rootFolder, aKey);
        else
            {
            File domain = findFolder(this.rootFolder, aDomain);

            if (domain != null)
                return findFolder(domain, aKey);
            else
                return null;
            }
        }

    protected File findOrMakeFolder(String aDomain, String aKey)
        {
        return findOrMakeFolder(this.rootFolder, aDomain, aKey);
        }

    // returns null if the folder does not exist
    protected File findFolder(String aDomain, String aKey)
        {
        return findFolder(this.rootFolder, aDomain, aKey);
        }

    protected File findDomain(String aDomain)
        {
        return findFolder(this.rootFolder, aDomain);
        }
    }
