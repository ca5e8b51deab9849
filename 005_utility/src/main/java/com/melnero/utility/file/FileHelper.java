package com.melnero.utility.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A set of common file utility helper methods
 *
 */

public class FileHelper
    {
    /**
     * Read a file specified by name into a List.
     * @param aCleanList true to filter out lines that are only whitespace
     * @return the list of lines of text, or an empty list if there was an error reading the file
     */
    public static List<String> readFileIntoList(String aFilename, boolean aCleanList)
        {
        return readFileIntoList(new File(aFilename), aCleanList);
        }

    /**
     * Read a file specified by a File object into a List
     * @param aCleanList true to filter out lines that are only whitespace
     * @return the list of lines of text, or an empty list if there was an error reading the file
     */
    public static List<String> readFileIntoList(File aFile, boolean aCleanList)
        {
        List<String> list = readFileIntoList(aFile);

        Iterator<String> it = list.iterator();

        while (it.hasNext())
            {
            String line = it.next();
            // Only lines that are all whitespace are dropped; other lines keep their surrounding
            // spaces.
            if (aCleanList && line.matches("^\\s*$"))
                it.remove();
            }

        return list;
        }

    /**
     * Read a file specified by a File object into a List
     * @return the list of lines of text, or an empty list if there was an error reading the file
     */
    public static List<String> readFileIntoList(File aFile)
        {
        try
            {
            // Decoded as UTF-8 whatever the platform default is.
            return FileUtils.readLines(aFile, "UTF-8");
            }
        catch (IOException e)
            {
            // The failure only goes to stderr, so callers cannot tell an unreadable file from an
            // empty one.
            e.printStackTrace();
            return new ArrayList<String>();
            }
        }

    /**
     * Write the given list to file with given name
     * @param aList the content of the file in the form of a list of Strings
     * @return true if the file was successfully written
     */
    public static boolean writeListToFile(String aFileName, List<String> aList)
        {
        return writeListToFile(new File(aFileName), aList);
        }

    /**
     * Write the given list to file specified by File object
     * @param aList the content of the file in the form of a list of Strings
     * @return true if the file was successfully written
     */
    public static boolean writeListToFile(File aFile, List<String> aList)
        {
        try
            {
            FileUtils.writeLines(aFile, "UTF-8", aList);
            return true;
            }
        catch (IOException e)
            {
            // The cause is dropped; only the false result reports the failure.
            return false;
            }
        }

    /**
     * Return the file extension for given file
     * @return the file extension or null if none found
     */
    public static String getFileExtension(File aFile)
        {
        // The last dot wins: 'a.tar.gz' gives 'gz', '.bashrc' gives 'bashrc', and 'name.' gives an
        // empty string.
        int i = aFile.getName().lastIndexOf('.');

        if (i < 0)
            return null;

        return aFile.getName().substring(i+1);
        }

    }
