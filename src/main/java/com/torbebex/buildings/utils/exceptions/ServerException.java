/*
 * Checked failure for the HTTP exchange itself, kept apart from the other two so callers can react
 * to it differently.
 */
package com.torbebex.buildings.utils.exceptions;

/**
 * Checked failure of an HTTP exchange: a reply status other than 200, or an I/O error or timeout
 * while executing the request (UriRequestTask.runUriTask).
 */
public class ServerException extends Exception {

	/**
	 * Private, so every instance carries a message, a cause, or both.
	 */
	private ServerException()
	{}

	public ServerException(String detailMessage)
	{
		super(detailMessage);
	}

	public ServerException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
