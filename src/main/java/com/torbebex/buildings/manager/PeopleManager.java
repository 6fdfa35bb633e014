/*
 * Inserts People records into the "people" table through the shared DBConnector, using a single
 * lazily created instance.
 */
package com.torbebex.buildings.manager;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.People;

public class PeopleManager {

	private static PeopleManager instance = null;

	public synchronized static PeopleManager getInstance() {
		if (instance == null) {
			instance = new PeopleManager();
		}

		return instance;
	}

	/**
	 * Inserts a person
	 * 
	 * @param ppl
	 * @throws DBException
	 */
	public long savePerson(People ppl) throws DBException {

		// The person takes the returned row id only when it is zero or more.
		long result = DBConnector.getInstance().insert(
				"people", ppl.getContentValues());
		if (result >= 0) {
			ppl.setId(result);
		}

		return result;
	}

}
