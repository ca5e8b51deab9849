/*
 * Selects files by extension, and optionally non-hidden folders, for directory listings.
 * Extensions are normalised once, to lowercase with a leading dot, and are then matched against
 * lowercased file names. The same list is used by removeExt to strip a matching extension from a
 * file name.
 */
package com.melnero.utility.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ExtFileFilter implements FileFilter
    {
    private final List<String> exts = new ArrayList<String>();
    /**
     * False by default, so directories are matched only by their names, like files.
     */
    private       boolean allowFolders = false;

    public ExtFileFilter(String aExt)
        {
        addExt(aExt);
        }

    public ExtFileFilter(List<String> aExts)
        {
        for(String ext: aExts)
            addExt(ext);
        }

    public void setAllowFolders(boolean aAllowFolders)
        {
        allowFolders = aAllowFolders;
        }

    /**
     * "TXT" and ".Txt" are both stored as ".txt", so matching does not depend on case or on a
     * leading dot.
     */
    private void addExt(String aExt)
        {
        if(aExt.startsWith("."))
            exts.add(aExt.toLowerCase());
        else
            exts.add("." + aExt.toLowerCase());
        }

    @Override
    public boolean accept(File aPath)
        {
        if(aPath != null)
        {
            // With folders allowed, every directory is decided here: names that start with a dot,
            // such as ".git", are rejected.
            if(allowFolders && aPath.isDirectory())
                {
                return !aPath.getName().startsWith(".");
                }

            // With folders not allowed, a directory named "notes.txt" still matches ".txt".
            String path = aPath.getName().toLowerCase();

            for(String ext: exts)
                {
                if(path.endsWith(ext))
                    return true;
                }
            }

        return false;
        }

    /**
     * Stops at the first extension in the list that matches, without regard to case, and keeps the
     * original case of the rest: "Song.MP3" with ".mp3" gives "Song". Directories and names with
     * no listed extension come back unchanged.
     */
    public String removeExt(File aFile)
        {
        String name = aFile.getName();

        if(aFile.isDirectory())
            return name;

        String lower = name.toLowerCase();

        for(String ext: exts)
            {
            if(lower.endsWith(ext))
                return name.substring(0 ,(name.length() - ext.length()));
            }

        return name;
        }

    }
