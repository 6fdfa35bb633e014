/*
 * Checked exception for database failures, so callers must catch or declare it; each public
 * constructor takes a message, a cause, or both.
 */
package com.torbebex.buildings.db;

/**
 * Exception for database-related errors.
 *
 */
public class DBException extends Exception {	
	/**
	 * Private so that every instance carries a message or a cause.
	 */
	private DBException() {
		
	}
	
	public DBException(String detailMessage) {
		super(detailMessage);
	}
	
	public DBException(Throwable throwable) {
		super(throwable);
	}
	
	public DBException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
