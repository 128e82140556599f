/*
 * Stores Program records in a "program" table and their tests in "program_test", creating both
 * tables when the DAO is built. The constructor also registers createForFactory with
 * ModelClassFactory, so a Program requested by name reuses a stored row or is inserted, and then
 * removes programs that LotInsertionTableModel no longer references. Name lookups and most writes
 * build SQL text with quotes doubled by escapeQuotes, while save reads the new id back through a
 * prepared statement.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;

public class ProgramDao extends AbstractSqlDao<Program> {
	
	private static final String TABLE = "program";
	private static final String TEST_TABLE = TABLE + "_test";

	/**
	 * createTable runs first because deleteOldPrograms and any factory call from createForFactory
	 * query the tables it creates.
	 */
	public ProgramDao() {
		super();
		createTable();
		ModelClassFactory.getFactory(Program.class).setCreateFunc(this::createForFactory);
		deleteOldPrograms();
	}

	@Override
	public Optional<Program> get(long id) {
		return null;
	}
	
	/**
	 * Returns every stored row whose name matches exactly, whatever its revision; a null name
	 * gives an empty list without querying.
	 */
	public List<Program> get(String name) {
		if (name == null) return Lists.newArrayList();
		// The name is spliced into a quoted literal, so quotes are doubled, as save does. A name
		// such as O'Brien is therefore looked up as stored.
		if (name.indexOf("'") > -1) {
			name = escapeQuotes(name);
		}
		
		// The column order here must match the indexes read in makeProgramFromRsRow: 1 is id, 2 is
		// name, 3 is revision.
		StringBuilder query = new StringBuilder("select id,name,revision from ");
		query.append(TABLE).append(" where name='").append(name).append("'");
		return retrieve(query.toString(), this::makeProgramFromRsRow);
	}
	
	/**
	 * Builds a Program from name and revision and then sets its id; a SQLException on the row
	 * yields null instead of an exception.
	 */
	private Program makeProgramFromRsRow(ResultSet rs) {
		try {
			Program prog = new Program(rs.getString(2), rs.getString(3));
			prog.setId(rs.getLong(1));
			return prog;
		} catch (SQLException se) {
			return null;
		}		
	}
	
	/**
	 * Deletes programs, and their tests, that are not referenced from LotInsertionTableModel.
	 */
	public void deleteOldPrograms() {
		if (DatabaseUtils.tableExists("LotInsertionTableModel") == false) {
			return;  // nothing to compare against
		}
		List<String> updates = Lists.newArrayList();
		
		// Test rows are deleted first, so no test row is left pointing at a program row that the
		// second statement removes.
		updates.add("delete from "+TEST_TABLE+
				"  where not exists (select 1 from "+TABLE+" p,LotInsertionTableModel li where p.id=program_id and p.name=li.Program)");
		updates.add("delete from "+TABLE+" where not exists (select 1 from LotInsertionTableModel li where name=li.Program)");
		
		runUpdate(updates);
	}
	
	@Override
	public List<Program> getAll() {
		return null;
	}

	@Override
	public boolean save(Program t) {
		DatabaseConnectionManager dbm = DatabaseConnectionManager.getInstance();
		
		List<String> sqlList = Lists.newArrayList();
		
		StringBuilder query = new StringBuilder("insert into ");
		query.append(TABLE).append(" (name,revision) values ('");
		query.append(escapeQuotes(t.getName())).append("','").append(t.getRevision() == null ? "" : escapeQuotes(t.getRevision())).append("')");
		
		sqlList.add(query.toString());
		runUpdate(sqlList);
		
		// The prepared statement takes the raw, unescaped values, because bound parameters need no
		// quote doubling.
		String getPidQuery = "select id from "+TABLE+" where name = ? and revision = ?";
		try (PreparedStatement pidStmt = dbm.getCurrentConnection().prepareStatement(getPidQuery)) {
			pidStmt.setString(1, t.getName());
			pidStmt.setString(2, t.getRevision() == null ? "" : t.getRevision());
			
			try (ResultSet rsp = pidStmt.executeQuery()) {
				// Each matching row sets the id in turn, so the last row read decides it.
				while (rsp.next()) {
					long id = rsp.getLong(1);
					// A row whose id column is null is replaced by a delete and insert that store
					// the current millisecond clock value as its id; the lock on this DAO keeps
					// two saves on it from doing this at once.
					if (rsp.wasNull() == false) {
						t.setId(id);
					} else {
						synchronized (this) {
							t.setId(System.currentTimeMillis());
							StringBuilder del = new StringBuilder("delete from ");
							del.append(TABLE).append(" where name = '").append(escapeQuotes(t.getName())).append("' and revision='");
							del.append(t.getRevision() == null ? "" : escapeQuotes(t.getRevision())).append("'");
							StringBuilder ins = new StringBuilder("insert into ");
							ins.append(TABLE).append(" (id,name,revision) values (");
							ins.append(t.getId()).append(",'").append(escapeQuotes(t.getName())).append("','");
							ins.append(t.getRevision() == null ? "" : escapeQuotes(t.getRevision())).append("')");
							
							runUpdate(ImmutableList.of(del.toString(), ins.toString()));
						}

					}
				}
			}
		} catch (SQLException se) {

			throw new DaoException(se);
		}
		return true;
	}

	/** Doubles single quotes so a value can be placed inside an SQL string literal. */
	private static String escapeQuotes(String value) {
		// For example, O'Brien becomes O''Brien; null is passed through as null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void delete(Program t) {
		// A null program is ignored, and one with no id is only logged, since rows are deleted by
		// id. Tests go before the program row, in the same order as deleteOldPrograms.
		if (t == null) return;
		if (t.getId() == null) {
			logger.info("Cannot delete non-persistent program " + t.getName());
			return;
		}
		List<String> deletes = Lists.newArrayList();
		String testDel = "delete from " + TEST_TABLE + " where program_id=" + t.getId().toString();
		deletes.add(testDel);
		
		String progDel = "delete from " + TABLE + " where id = " + t.getId().toString();
		deletes.add(progDel);
		runUpdate(deletes);
	}

	@Override
	public void createTable() {
		DatabaseConnectionManager dbm = DatabaseConnectionManager.getInstance();
		
		// Both statements use "if not exists", so building a second DAO leaves existing tables and
		// data in place.
		String create = "create table if not exists " + TABLE + " ( " + dbm.getPrimaryKeyLine() + ", name varchar," +
		       "revision varchar, " +
				dbm.getUniqueConstraint(ImmutableList.of("name","revision")) + ")";
		
		String createTestTable = "create table if not exists " + TEST_TABLE +" (" + dbm.getPrimaryKeyLine() + ", program_id integer, name varchar, " +
				"test_number int, test_index int, test_subtype varchar, " + 
				dbm.getUniqueConstraint(ImmutableList.of("program_id","test_number","name")) + ", " + 
				dbm.getForeignKeyLine(TEST_TABLE, "program_id", TABLE, "id") + ")";
		
		System.out.println(createTestTable);
		
		runUpdate(ImmutableList.of(create,createTestTable));
		
		// addColumnsIfMissing adds any of these columns absent from an existing program table; the
		// TreeMap passes them in sorted order: id, name, revision.
		Map<String,String> newishCols = Maps.newTreeMap();
		newishCols.put("id", "int");
		newishCols.put("name", "varchar");
		newishCols.put("revision","varchar");
		addColumnsIfMissing(TABLE, newishCols);
		
	}	
	
	/**
	 * The string is first matched against the stored name column as given; the first row found is
	 * returned, whatever its revision. Only when none matches is a Program built by
	 * makeFromConcatenatedValues and saved, which also sets its id.
	 */
	public Program createForFactory(String name) {
		List<Program> existingList = get(name);
		if (existingList.isEmpty() == false) {
			return existingList.get(0);
		}
		Program p = Program.makeFromConcatenatedValues(name);
		save(p);
		return p;
		
	}

}
