package com.melnero.utility.filemap;

import java.io.File;

/**
 * intended to work with ReloadableListener.
 */
public interface ReloadableFile {
	File getFile();
	/**
	 * Return true only when new data was taken; false makes ReloadableListener retry on its next
	 * poll.
	 */
	boolean reload();
}
