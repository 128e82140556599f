/*
 * Stores pairs of a source file path and a standard file name in the datafile table, writing
 * through the shared runUpdate helper and reading straight from the current connection. Paths are
 * stored as absolute paths, so save and delete only match a row when given a file with the same
 * absolute path.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

public class DataFileDao extends AbstractSqlDao<DataFile> {
	private static final String TABLE="datafile";
	@Override
	public Optional<DataFile> get(long id) {
		return null;
	}

	@Override
	public List<DataFile> getAll() {
		List<DataFile> fsList=Lists.newArrayList();
		try {
			Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement()) {
				// Ordering by both columns gives a stable listing, and each row becomes a DataFile
				// built from the stored path and name.
				try(ResultSet rs=st.executeQuery("select source_file,standard_name from "+TABLE+" order by source_file,standard_name")) {
					while(rs.next()) {
						String source=rs.getString(1);
						String stdf=rs.getString(2);
						fsList.add(new DataFile(new File(source),stdf));
					}
				}
			}
		} catch(SQLException se) {
			throw new DaoException(se);
		}
		
		return fsList;
	}

	@Override
	public boolean save(DataFile t) {
		// The table has no key, so saving the same pair twice stores two rows, and a later delete
		// removes both.
		runUpdate(ImmutableList.of("insert into "+TABLE+" values ('"+escapeSql(t.getSourceFile().getAbsolutePath())+"','"+escapeSql(t.getStdfFile())+"')"));
		return true;
	}

	@Override
	public void delete(DataFile t) {
		runUpdate(ImmutableList.of("delete from "+TABLE+" where source_file='"+escapeSql(t.getSourceFile().getAbsolutePath())+"' and standard_name='"+escapeSql(t.getStdfFile())+"'"));
		
	}

	@Override
	public void createTable() {
		runUpdate(ImmutableList.of("create table if not exists datafile(source_file varchar(255), standard_name varchar(255))"));
		
	}

}
