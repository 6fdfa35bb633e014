/*
 * Checked failure raised when a reply or record cannot be turned into the app's data.
 */
package com.torbebex.buildings.utils.exceptions;

/**
 * Checked failure for a reply that cannot be read: a body that is not the expected JSON, or a
 * record that cannot be stored. Not java.util.zip.DataFormatException; callers import this one
 * by its full name.
 */
public class DataFormatException extends Exception {

	/**
	 * Private, so every instance carries a message, a cause, or both.
	 */
	private DataFormatException()
	{}

	public DataFormatException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Keeps the parsing or storage error as its cause, so the original stack trace stays
	 * reachable.
	 */
	public DataFormatException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
