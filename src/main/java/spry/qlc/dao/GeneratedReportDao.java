/*
 * Tracks which report files have been generated by recording their bare file names in the
 * generated_report table. The constructor creates the table, so a new instance can be used at
 * once; get checks whether a name is recorded, save adds it and delete removes it.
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

import spry.output.DatabaseConnectionManager;

public class GeneratedReportDao extends AbstractSqlDao<File> {
	private static final String TABLE="generated_report";

	public GeneratedReportDao() {
		createTable();
	}

	@Override
	public void createTable() {		
		String create= "create table if not exists "+TABLE+" (report_name varchar , primary key(report_name))";
		runUpdate(ImmutableList.of(create));
	}
	
	/**
	 * Only the file name is matched, so /a/r.pdf and /b/r.pdf count as the same report; when a row
	 * is found, the argument itself is returned.
	 */
	public Optional<File> get(File f) {
		boolean found=false;
		try {
			String query="select * from "+TABLE+" where report_Name='"+escapeSql(f.getName())+"'";
			Connection conn=DatabaseConnectionManager.getInstance().getCurrentConnection();
			
			try (Statement st=conn.createStatement()){
				try(ResultSet rs=st.executeQuery(query)) {
					while(rs.next()) {						
						found=true;
					}
					
				}
				
			}
		} catch(SQLException se) {
			throw new DaoException(se);
		}
		if(found) {
			return Optional.of(f);
		}
		return Optional.empty();
	}

	@Override
	public Optional<File> get(long id) {
		return null;
	}

	@Override
	public List<File> getAll() {
		return null;
	}

	@Override
	public void delete(File t) {
		List<String> updates=Lists.newArrayList();
		
		String delReport="delete from "+TABLE+" where report_name='"+escapeSql(t.getName())+"'";
		updates.add(delReport);
		
		runUpdate(updates);
		
	}

	@Override
	public boolean save(File f) {
		// A repeated name breaks the primary key; runUpdate skips that error when its code is 19,
		// so true is still returned.
		String addReport="insert into "+TABLE
				+" values('"+escapeSql(f.getName())+"')";

		runUpdate(ImmutableList.of(addReport));
		return true;						
	}

}
