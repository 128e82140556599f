/*
 * Records which files belong to which file store in the datastorefile table, keyed by store path
 * and file path together. Listing rebuilds FileStoreFile objects grouped by store. Saving writes
 * one row directly on the current connection, commits it, and reports a duplicate pair by
 * returning false instead of throwing.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

public class FileStoreFileDao extends AbstractSqlDao<FileStoreFile> {
	private static final String TABLE="datastorefile";
	@Override
	public Optional<FileStoreFile> get(long id) {
		return null;
	}

	@Override
	public List<FileStoreFile> getAll() {
		List<FileStoreFile> fsList=Lists.newArrayList();
		try {
			Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement()) {
				// Sorting by store keeps each store's rows together, so for rows (s1,a), (s1,b),
				// (s2,c) only two FileStore objects are built and the first is shared by two
				// files.
				try(ResultSet rs=st.executeQuery("select datastore,datastorefile from "+TABLE+" order by datastore")) {
					FileStore lastFs=null;
					while(rs.next()) {
						String fsName=rs.getString(1);
						String fName=rs.getString(2);
						// The cached store was built from an earlier row's name, so a mismatch
						// here marks the start of another store's rows.
						if(lastFs==null || !lastFs.getStore().getAbsolutePath().equals(fsName)) {
							lastFs=new FileStore(new File(fsName));
						}
						fsList.add(new FileStoreFile(lastFs,new File(fName)));
					}
				}
			}
		} catch(SQLException se) {
			throw new DaoException(se);
		}
		
		return fsList;
	}

	@Override
	public boolean save(FileStoreFile t) {
		try {
			Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
			// Locking the connection keeps this insert and its commit from interleaving with the
			// helper methods, which lock the same connection.
			synchronized(conn) {
				String addFileStatement= "insert into "+TABLE+" values('";
				// New files start with read_success 0 and an empty test_result_table.
				addFileStatement+= escapeSql(t.getFileStore().getStore().getCanonicalPath())+"','"+escapeSql(t.getFile().getCanonicalPath())+"',0, '')";
				try (Statement s=conn.createStatement()) {
					s.executeUpdate(addFileStatement);
					conn.commit();
				} catch(SQLException se) {
					// A repeated store and file pair breaks the primary key and yields false; any
					// other SQL error is logged and rethrown as a DaoException.
					if(DatabaseOutput.isDuplicateEntry(se)) {
						return false;
					}
					logger.warning(se.toString());
					throw se;
				}
			}
			return true;
		} catch(SQLException ose) {
			throw new DaoException(ose);
		} catch(IOException io) {
			throw new DaoException(io);
		}
	}

	@Override
	public void delete(FileStoreFile t) {
	}
	@Override
	public void createTable() {
		runUpdate(ImmutableList.of("create table if not exists datastorefile(datastore varchar,datastorefile varchar, read_success int, test_result_table varchar, primary key(datastore,datastorefile))"));
	}
}
