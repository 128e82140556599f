/*
 * Wraps a File as a store, with an optional id that plays no part in equality, hashing or
 * ordering, all of which use only the File. checkFileInStore decides whether a file still needs
 * processing by checking it against a map from paths or names to recorded sizes. It tries the
 * canonical path, the bare name, names with and without compression suffixes, matching zip names
 * and the entries of a zip, and finally asks DataStoreFileList whether the file can be ignored.
 */
package spry.qlc.model;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.filemanager.DataStoreFileList;
import spry.util.FileUtils;

public class FileStore implements Comparable<FileStore> {
	
	private Long id;
	private File store;
	private static Logger logger = Logger.getLogger("spry.ui");
	
	public FileStore() {
		
	}

	
	public FileStore(File value) {
		store = value;
	}
	
	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public File getStore() {
		return store;
	}


	public void setStore(File store) {
		this.store = store;
	}


	/**
	 * Returns true when f should be processed and false when the map already covers it. A recorded
	 * size at least as large as the file means it is covered: a recorded 500 for a 400-byte file
	 * gives false, while a recorded 300 falls through to the checks below.
	 */
	public boolean checkFileInStore(File f, Map<String, Long> alreadyHaveList) throws IOException {
		String path = f.getCanonicalPath();
		Long existingSize = alreadyHaveList.get(path);
		
		if (existingSize == null) {
			existingSize = alreadyHaveList.get(f.getName());
		}

		if ((existingSize != null) && existingSize >= f.length()) {
			return false;
		}
		boolean proceed = checkAltName(f, alreadyHaveList, ".GZ", path);
		if (proceed) proceed = checkAltName(f, alreadyHaveList, ".STDGZ",path);
		if (proceed) {
			String altName = FileUtils.getNameWithoutZipSuffix(f);
			
			Long alt = alreadyHaveList.get(altName);
			if ((alt != null) && (alt == f.length())) {
				proceed = false;
			} 
		}
		
		// A file not ending in ZIP is skipped if its base name plus .zip or .ZIP is in the map,
		// whatever the recorded size.
		if (proceed && (f.getName().toUpperCase().endsWith("ZIP") == false)) {
			String altName = (FileUtils.getBaseName(f) + ".zip");
			if (alreadyHaveList.get(altName) != null) {
				proceed = false;
			} else {
				if (alreadyHaveList.get(FileUtils.getBaseName(f) + ".ZIP") != null) {
					proceed = false;
				}
			}
		} else if (f.getName().toUpperCase().endsWith("ZIP")) {
			// A zip is skipped only if every entry name is in the map with exactly the entry's
			// size. An entry whose size is unknown reports -1 and so never matches, and a zip with
			// no entries counts as fully found.
			try (ZipFile zf = new ZipFile(f)) {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				boolean allFound = true;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					Long size = alreadyHaveList.get(entry.getName());
					if ((size == null) || (size != entry.getSize())) {
						allFound = false;
						break;
					}
				}
				if (allFound) {
					logger.fine("All zip entries have already been processed");
					proceed = false;
				}
			}
			
		}
		
		// The ignore rule overrides every earlier outcome and can only turn proceed to false.
		if (DataStoreFileList.getInstance().canIgnoreFile(f)) {
			proceed = false;
		}
		
		return proceed;
	}
	
	/**
	 * For "lot1.std.gz" with suffix ".GZ", the suffix test is made on the upper-cased name and
	 * "lot1.std" is looked up; a recorded size equal to the file's length returns false. A name
	 * without the suffix is checked instead as its absolute path plus ".gz", where any entry at
	 * all returns false.
	 */
	private boolean checkAltName(File f, Map<String,Long> alreadyHaveList, String suffix,String path) {
		if (f.getName().toUpperCase().endsWith(suffix)) {
			String altName = f.getName().substring(0, f.getName().length() - suffix.length());
			Long alt = alreadyHaveList.get(altName);
			if (alt != null) {
				if (alt == f.length()) {
					return false;
				}
				logger.fine("alt name " + altName + " is in list but cached length " + alt + " does not match current length " + f.length());
			} else {
				logger.fine(altName + " is not in already list after shortening");
			}
		} else {
			String altName = f.getAbsolutePath() + ".gz";
			if (alreadyHaveList.containsKey(altName)) return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// toString, hashCode, equals and compareTo all dereference store, so they need it to be
		// set first.
		return store.getAbsolutePath();
	}
	
	@Override
	public int hashCode() {
		return store.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) { 
		if ((obj instanceof FileStore) && ((FileStore)obj).store.equals(store)) 
			return true;
		return false;
	}


	@Override
	public int compareTo(FileStore o) {
		return this.store.compareTo(o.store);
	}

	
}
