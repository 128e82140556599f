package spry.qlc.dao;

import java.util.List;
import java.util.Optional;

/**
 * Keeps objects of one kind in the database.
 */
public interface Dao<T> {
	/**
	 * Empty when no object has this id.
	 */
	Optional<T> get(long id);

	List<T> getAll();

	boolean save(T t);

	void delete(T t);

	void createTable();
}
