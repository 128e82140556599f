/*
 * Creates one FileStoreDao, one FileStoreFileDao and one ProgramDao when a manager is built; each
 * getter returns that same object every time.
 */
package spry.qlc.dao;

/**
 * Builds one of each DAO the file manager uses.
 */
public class DaoSingletonManager {
	private FileStoreDao fileStoreDao = new FileStoreDao();
	private FileStoreFileDao fileStoreFileDao = new FileStoreFileDao();
	private ProgramDao programDao = new ProgramDao();

	public FileStoreDao getFileStoreDao() {
		return fileStoreDao;
	}

	public FileStoreFileDao getFileStoreFileDao() {
		return fileStoreFileDao;
	}

	public ProgramDao getProgramDao() {
		return programDao;
	}
}
