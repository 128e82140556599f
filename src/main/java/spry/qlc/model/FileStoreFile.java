package spry.qlc.model;

import java.io.File;

/**
 * A data file found in a file store.
 */
public class FileStoreFile {
	/**
	 * Both are fixed at construction; there are no setters.
	 */
	private FileStore fileStore;
	private File file;

	public FileStoreFile(FileStore fileStore, File file) {
		this.fileStore = fileStore;
		this.file = file;
	}

	public FileStore getFileStore() {
		return fileStore;
	}

	public File getFile() {
		return file;
	}
}
