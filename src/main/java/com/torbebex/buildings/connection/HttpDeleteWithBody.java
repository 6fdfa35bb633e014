/*
 * Lets an HTTP client send a DELETE request with a form body.
 */
package com.torbebex.buildings.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that can carry an entity (HttpDelete cannot), so UriTaskHelper can send form
 * parameters with it.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithBody(String uri) {
		super();
		// URI.create throws IllegalArgumentException for a malformed address string.
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
