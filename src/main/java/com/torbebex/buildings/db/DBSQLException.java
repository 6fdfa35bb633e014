/*
 * Checked DBException that only wraps a cause, whose message it takes from that cause.
 */
package com.torbebex.buildings.db;

/**
 * DBException raised by DBConnector when SQLite reports an android.database.SQLException. Being a
 * DBException, it is handled wherever a DBException is caught.
 */
public class DBSQLException extends DBException {

	public DBSQLException(Throwable throwable) {
		super(throwable);
	}
}
