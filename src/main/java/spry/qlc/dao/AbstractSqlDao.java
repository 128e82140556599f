package spry.qlc.dao;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

public abstract class AbstractSqlDao<T> implements Dao<T> {
	static Logger logger=Logger.getLogger("spry.dao");

	/**
	 * Doubles single quotes so the value can be embedded in a quoted sql literal
	 * @param value
	 * @return
	 */
	protected static String escapeSql(Object value) {
		// Example: O'Brien becomes O''Brien. A null value becomes the text "null", not SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Runs the given sql statements, ignoring uniqueness errors
	 * @param updates
	 */
	protected  void runUpdate(List<String> updates) {
		
		DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
		if(mgr!=null) {
			Connection conn=mgr.getCurrentConnection();
			// All DAO work on the shared connection locks on it, so statements from different
			// threads don't interleave and commit each other's work.
			synchronized(conn) {
				try(Statement s=conn.createStatement()) {
					for(String update:updates) {
						try {
							s.execute(update);
						} catch(SQLException se) {
							// A duplicate row is treated as already saved and the loop moves to
							// the next statement; any other error stops the remaining statements.
							if(isUniquenessError(se)) {
								continue;
							} else {
								logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
								throw se;	
							}
						}
					}
					// With autocommit on each statement is already committed; otherwise one commit
					// covers every statement in the list.
					if(!conn.getAutoCommit()) {
						conn.commit();
					}
					
					
				} catch(Exception se) {
					// Checked SQL errors leave this method as unchecked DaoException.
					throw new DaoException(se);
				}
			}
			
		}
		
	}
	
	/**
	 * Runs the prepared save command once per target, ignoring uniqueness errors
	 * @param saveTargets
	 * @param parentId
	 * @param saveCommand
	 * @param paramSetter
	 */
	protected  <A> void runSaveMultiple(List<A> saveTargets,Long parentId,String saveCommand,BiConsumer<PreparedStatement,A> paramSetter) {
		
		DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
		if(mgr!=null) {
			Connection conn=mgr.getCurrentConnection();
			synchronized(conn) {
				try (PreparedStatement s=conn.prepareStatement(saveCommand)){
					for(A target:saveTargets) {
						try {
							// The setter must bind the parameters and add a batch; otherwise
							// executeBatch has nothing to run for this target.
							paramSetter.accept(s, target);
							
							s.executeBatch();
						} catch(SQLException se) {
							if(isUniquenessError(se)) {
								continue;
							} else {
								logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
								throw se;	
							}
						}
					}
					if(!conn.getAutoCommit()) {
						conn.commit();
					}
					
					
				} catch(Exception se) {
					se.printStackTrace();
					throw new DaoException(se);
				}
			}
			
		}
		
	}

	/**
	 * Checks for what should be duplicate entry failures
	 * @param se
	 * @return
	 */
	private boolean isUniquenessError(SQLException se) {
		// Error code 19 is SQLite's constraint failure.
		if(se.getErrorCode()==19) {
			return true;
		}
		
		return false;
	}

	/**
	 * Adds the given columns to the table where they are missing.
	 */
	protected  void addColumnsIfMissing(String table,Map<String,String> cols) {
		DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
		if(mgr!=null) {
			Connection conn=mgr.getCurrentConnection();
			DatabaseOutput output=new DatabaseOutput(conn);
			synchronized(conn) {
				try {
					output.addMissingColumns(cols.keySet(), table, cols);
				}catch(SQLException se) {
					logger.warning("sql error "+se.getErrorCode()+" "+se.getMessage());
					throw new DaoException(se);
				}
			}
		}
	}


	/**
	 * common logic for listing via sql string
	 * @param query
	 * @param rsHandler
	 * @return
	 */
	protected  List<T> retrieve(String query,Function<ResultSet,T> rsHandler) {
		// With no connection manager the result is an empty list rather than an error.
		List<T> values=Lists.newArrayList();
		DatabaseConnectionManager mgr=DatabaseConnectionManager.getInstance();
		if(mgr!=null) {
			Connection conn=mgr.getCurrentConnection();
			synchronized(conn) {
				try (Statement s=conn.createStatement()){
					try(ResultSet rs=s.executeQuery(query)) {
						while(rs.next()) {
							T value = rsHandler.apply(rs);
							// A handler can skip a row by returning null.
							if(value!=null) {
								values.add(value);
							}
						}
					}
				} catch(Exception se) {
					logger.info(query);
					throw new DaoException(se);
				}
			}
			
		}
		return values;
	}
	

}
