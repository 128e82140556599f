/*
 * Keeps the set of file store directories in the datastore table, keyed by canonical path. Saving
 * adds one row. Deleting also clears dependent rows in datastorefile, lotinsertiontablemodel and
 * StatSummaryTableModel, all sent as one runUpdate list so they execute in order and are committed
 * once at the end when auto-commit is off.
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
import spry.qlc.model.FileStore;

public class FileStoreDao extends AbstractSqlDao<FileStore> {

	@Override
	public Optional<FileStore> get(long id) {
		return null;
	}

	@Override
	public List<FileStore> getAll() {
		List<FileStore> fsList=Lists.newArrayList();
		try {
			Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement()) {
				// The table has a single column, so column 1 is the store path.
				try(ResultSet rs=st.executeQuery("select * from datastore")) {
					while(rs.next()) {
						String name=rs.getString(1);
						fsList.add(new FileStore(new File(name)));
					}
				}
			}
		} catch(SQLException se) {
			throw new DaoException(se);
		}
		
		return fsList;
	}

	@Override
	public boolean save(FileStore f) {
		try {
			// A store that is already present fails the primary key, and runUpdate skips that
			// error when its code is 19.
			String addStore="insert into datastore"
					+" values('"+escapeSql(f.getStore().getCanonicalPath())+"')";

			runUpdate(ImmutableList.of(addStore));
			return true;
		} catch(IOException io) {
			throw new DaoException(io);
		}
	}

	/**
	 * Removes the store with its files, plus lot insertions and statistics no longer backed by a stored file
	 */
	@Override
	public void delete(FileStore store) {
		try {
			List<String> updates=Lists.newArrayList();
			
			// This must run before the datastorefile rows are deleted, because its first clause
			// finds the store's files through them; the second clause also removes lot rows whose
			// file belongs to no store.
			String delLotIns="delete from lotinsertiontablemodel"
					+" where exists (select * from datastorefile"
					+" where datastore='"+escapeSql(store.getStore().getCanonicalPath())
					+"' and datastorefile.datastorefile=lotinsertiontablemodel.\"Containing File\") or"
							+
							" not exists (select 1 from datastorefile df2 where df2.datastorefile=lotinsertiontablemodel.\"Containing File\")";
			updates.add(delLotIns);
			
			String delFiles="delete from datastorefile where datastore='"+escapeSql(store.getStore().getCanonicalPath())+"'";
			updates.add(delFiles);
			String delStore="delete from datastore where \"DataStore\""
					+"='"+escapeSql(store.getStore().getCanonicalPath())+"'";
			updates.add(delStore);
			
			// Runs last, after the store's files are gone, so it removes statistics whose file no
			// longer appears in datastorefile.
			String delStats="delete from StatSummaryTableModel where not exists (select 1 from datastorefile d where d.datastorefile=\"File\")";
			updates.add(delStats);
			
			runUpdate(updates);
		} catch(IOException io) {
			throw new DaoException(io);
		}
	}
	@Override
	public void createTable() {
			
			String create= "create table if not exists datastore (datastore varchar , primary key(datastore))";
			runUpdate(ImmutableList.of(create));
			
	}

}
