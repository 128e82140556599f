package spry.qlc.dao;

/**
 * A database failure, unchecked.
 */
public class DaoException extends RuntimeException {

	/**
	 * Wraps checked causes so DAO methods need not declare them.
	 */
	public DaoException(Exception cause) {
		super(cause);
	}
}
