/*
 * One of the app's three checked failures, used for errors in building a request or reading its
 * reply.
 */
package com.torbebex.buildings.utils.exceptions;

/**
 * Checked failure while building a request or reading its reply body (UriTaskHelper). It is not a
 * ServerException: RestfulAsyncTask catches the two separately, and activities tell them apart with
 * instanceof.
 */
public class ConnectionException extends Exception {

	/**
	 * Private, so every instance carries a message, a cause, or both.
	 */
	private ConnectionException()
	{}

	public ConnectionException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Takes its message from the cause's toString, as Exception(Throwable) does.
	 */
	public ConnectionException(Throwable throwable)
	{
		super(throwable);
	}

	public ConnectionException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
