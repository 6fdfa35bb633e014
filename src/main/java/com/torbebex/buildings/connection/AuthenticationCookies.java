/*
 * Holds the cookies of one login session in a lazily created singleton. Writers replace or clear
 * the whole list at once. Readers take either the list itself or a fresh BasicCookieStore built
 * from it for an HTTP client.
 */
package com.torbebex.buildings.connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Process-wide store of the session cookies a successful login got. UriRequestTask sets them
 * after the authentication request and sends them with every later request; logging out removes
 * them. The methods are synchronized because requests run on background threads.
 */
public class AuthenticationCookies {

	private static AuthenticationCookies instance = null;

	/**
	 * Null while nobody is logged in.
	 */
	private List<Cookie> cookies = null;

	private AuthenticationCookies() {
	}

	/**
	 * Synchronized on the class, so two threads cannot create two instances.
	 */
	public synchronized static AuthenticationCookies getInstance() {
		if (instance == null) {
			instance = new AuthenticationCookies();
		}
		return instance;
	}

	/**
	 * Keeps a copy of the given cookies, so later changes to the client's store do not reach it.
	 */
	public synchronized void setCookies(List<Cookie> cookies) {
		// Passing null clears the session, just as removeCookies does.
		this.cookies = (cookies == null) ? null : new ArrayList<Cookie>(cookies);
	}

	/**
	 * @return the stored cookies, or null when there is no session
	 */
	public synchronized List<Cookie> getCookies() {
		// Returns the held list itself rather than a copy.
		return cookies;
	}

	/**
	 * @return a new cookie store holding the stored cookies (empty when there is no session)
	 */
	public synchronized CookieStore getAsCookieStore() {
		// Each call builds a new store, so cookies a client adds to it never come back here.
		BasicCookieStore store = new BasicCookieStore();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				store.addCookie(cookie);
			}
		}
		return store;
	}

	/**
	 * Forgets the session, so getCookies returns null again.
	 */
	public synchronized void removeCookies() {
		cookies = null;
	}
}
