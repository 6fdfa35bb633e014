/*
 * Callback contract through which an implementer receives a Throwable to handle.
 */
package com.torbebex.buildings.utils;

public interface ErrorHandlingInterface {
	void handleError(Throwable error);
}
