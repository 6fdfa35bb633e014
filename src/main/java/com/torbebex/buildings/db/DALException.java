package com.torbebex.buildings.db;

/**
 * Exception for database-related errors.
 *
 */
public class DALException extends Exception {	
	/**
	 * Private so that every instance carries a message or a cause.
	 */
	private DALException() {
		
	}
	
	public DALException(String detailMessage) {
		super(detailMessage);
	}
	
	public DALException(Throwable throwable) {
		super(throwable);
	}
	
	public DALException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
