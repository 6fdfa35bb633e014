package com.torbebex.buildings.manager;

import java.util.HashMap;

/**
 * Keeps track of which profile observers are currently registered.
 */
public class ProfileObserverManager {

	public static final String MAIN_OBSERVER = "main_observer";
	public static final String COMMENTS_OBSERVER = "comments_observer";
	
	private static ProfileObserverManager instance = null;
	/**
	 * Maps each name to 1 when registered or 0 when unregistered. Names are never removed once
	 * added.
	 */
	private HashMap<String, Integer> observers = new HashMap<String, Integer>();

	/**
	 * The Singleton static method
	 */
	public synchronized static ProfileObserverManager getInstance() {
		if (instance == null) {
			instance = new ProfileObserverManager();
		}

		return instance;
	}
	
	/**
	 * Check if the given observer is registered
	 * 
	 * @param name
	 * @return true if observer's value is 1 (registered) otherwise false
	 */
	public boolean isObserverRegistered(String name) {

		// A name that was never registered counts as unregistered.
		if (observers.containsKey(name)) {
			return observers.get(name) == 1;
		}

		return false;
	}
	
	/**
	 * Add new observer and register it
	 * 
	 * @param name
	 */
	public void registerObserver(String name) {
		observers.put(name, 1);
	}
	
	/**
	 * Unregister observer but keep it in the HashMap for further requests
	 * 
	 * @param name
	 */
	public void unregisterObserver(String name) {
		// Stores 0 instead of removing the key. isObserverRegistered treats this the same as an
		// unknown name.
		observers.put(name, 0);
	}
	
}
