package com.torbebex.buildings.connection;

/**
 * Checked failure for image loading. readDrawableFromNetworkOrCache wraps URL and I/O errors in
 * it, and WorkerThread answers it with a placeholder drawable.
 */
public class ImageException extends Exception {

	/**
	 * Private, so every instance carries a message, a cause, or both.
	 */
	private ImageException()
	{}
	
	/**
	 * Constructs an ImageException with the given detail message. A detail message is a String that
	 * describes this particular exception.
	 * @param detailMessage - the detail message string of this exception.
	 */
	public ImageException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Constructs an ImageException using an existing exception as its cause
	 * @param throwable - the exception that is the cause for this one.
	 */
	public ImageException(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Constructs an ImageException using an existing exception as its cause, adding
	 * a detail message.
	 * @param detailMessage - the detail message for this exception.
	 * @param throwable - the cause for this exception.
	 */
	public ImageException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
