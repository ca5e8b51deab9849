package com.melnero.utility.zip;

import com.melnero.utility.log.Timing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zip and unzip helper methods.
 */
public class ZipHelper {
	private static final Log log = LogFactory.getLog(ZipHelper.class.getSimpleName());

	private static final int BUFFER = 1024;

	/**
	 * Zips the input file or folder to the output file.
	 * @param inFile File input
	 * @param outFile File output
	 * @throws FileNotFoundException
	 * @throws IOException  
	 */
	public static void zip(File inFile, File outFile) throws IOException {
		// BEGIN and END are logged at warn level so the timing appears under the default WARN
		// threshold.
		log.warn("BEGIN zip");
		long startTime = Timing.startTime();
		try {
			if (! inFile.exists()) {
				throw new IOException("Input file or folder "+inFile.getAbsolutePath()+" does not exist.");
			}
			if (outFile.exists()) {
				// An existing output is removed first, recursively if it is a folder.
				delete(outFile);
			}
			FileOutputStream fos = new FileOutputStream(outFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ZipOutputStream out = new ZipOutputStream(bos);

			if (inFile.isDirectory()) {
				// A null name means the root. Entry names are relative to inFile, the folder
				// itself gets no entry, and empty subfolders add nothing.
				zipFolder(inFile, null, out);
			} else {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(inFile), BUFFER);
				// The entry name is the path exactly as passed, absolute or relative.
				out.putNextEntry(new ZipEntry(inFile.getPath()));
				int count = stream(in, out);
				if (log.isDebugEnabled()) {
					log.debug("Copied " + count + " of " + inFile.length());
				}
				in.close();
			}

			out.flush();
			bos.flush();
			fos.flush();

			// Closing the ZipOutputStream writes the archive's central directory; until then the
			// file is not a valid zip.
			out.close();
			bos.close();
			fos.close();
		} finally {
			long timeTaken = Timing.ellapsedTime(startTime);
			log.warn("END zip took " + timeTaken + "ms.");
		}
	}

	/**
	 * Recursive zip helper to navigate a folder.
	 * @param baseFile File base file.
	 * @param name String relative path from base file.
	 * @param out ZipOutputStream
	 * @throws FileNotFoundException
	 * @throws IOException  
	 */
	private static void zipFolder(File baseFile, String name, ZipOutputStream out) 
	throws FileNotFoundException, IOException {
		File inFile = baseFile;
		if (name != null) {
			// Entry paths always use '/', whatever the platform.
			inFile = new File(baseFile.getAbsolutePath() + '/' + name);
		}
		String[] files = inFile.list();
		for (int i = 0; i < files.length; i++) {
			String path = files[i];
			if (name != null) {
				path = name + '/' + path; 
			}
			File file = new File(baseFile.getAbsolutePath() + '/' + path);
			// Skips names that vanished between list() and now.
			if (! file.exists()) {
				continue;
			}
			if (file.isDirectory()) {
				// baseFile is passed unchanged so nested entry names stay relative to the root,
				// for example "a/b/c.txt".
				zipFolder(baseFile, path, out);
			} else {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
				out.putNextEntry(new ZipEntry(path));
				int count = stream(in, out);
				if (log.isDebugEnabled()) {
					log.debug("Copied " + count + " of " + file.length());
				}
				in.close();
				out.closeEntry();
			}
		}
	}

	/**
	 * Unzips the input file to the output folder.
	 * @param inFile File input
	 * @param outFile File output
	 * @throws FileNotFoundException
	 * @throws IOException  
	 */
	public static void unzip(File inFile, File outFile) throws IOException {
		log.warn("BEGIN unzip");
		long startTime = Timing.startTime();
		try {
			if (! inFile.exists()) {
				throw new IOException("Input archive "+inFile.getAbsolutePath()+" does not exist.");
			}
			if (outFile.exists()) {
				delete(outFile);
			}
			FileInputStream fis = new FileInputStream(inFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ZipInputStream in = new ZipInputStream(bis);

			String outPath = outFile.getCanonicalPath();
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(outFile.getAbsolutePath() + '/' + entry.getName());
				// refuse entries that would be written outside the output folder
				String filePath = file.getCanonicalPath();
				// Comparing canonical paths catches "../" entries. The added separator stops a
				// sibling such as "/out2" from passing as inside "/out".
				if (!filePath.equals(outPath) && !filePath.startsWith(outPath + File.separator)) {
					throw new IOException("Archive entry " + entry.getName() + " is outside the output folder.");
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created because archives may hold file entries without
					// their directory entries.
					new File(file.getParent()).mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream out = new BufferedOutputStream(fos, BUFFER);
					// ZipInputStream returns -1 at the end of the current entry, so only that
					// entry is copied.
					int count = stream(in, out);
					if (log.isDebugEnabled()) {
						log.debug("Copied " + count + " of " + file.length());
					}
					out.flush();
					fos.flush();
					out.close();
					// Only the file stream is closed; the zip stream must stay open for
					// getNextEntry.
					fos.close();
				}
			}

			in.close();
		} finally {
			long timeTaken = Timing.ellapsedTime(startTime);
			log.warn("END unzip took " + timeTaken + "ms.");
		}
	}

	/**
	 * Uses the input and ouput streams to move data stored in the input stream to the output stream.
	 * @param in InputStream
	 * @param out OutputStream
	 * @return int the number of bytes transfered
	 * @throws IOException
	 */
	private static int stream(InputStream in, OutputStream out) throws IOException {
		byte data[] = new byte[BUFFER];
		int read = 0;
		int count;
		while ((count = in.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
			// The total is an int, only used for debug logging.
			read += count;
		}
		return read;
	}

	/**
	 * @return true if delete occured without error
	 **/
	private static boolean delete(File aFile) {
		if (aFile.exists()) {
			if (aFile.isDirectory()) {
				boolean result = true;
				for (File child : aFile.listFiles()) {
					// &= keeps deleting the remaining children after a failure, yet still reports
					// false.
					result &= delete(child);
				}
				result &= aFile.delete();
				return result;
			} else {
				return aFile.delete();
			}
		}
		// A file that does not exist counts as deleted.
		return true;
	}
}
