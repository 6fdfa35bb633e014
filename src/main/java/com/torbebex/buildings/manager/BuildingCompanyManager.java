/*
 * Provides one shared manager whose addToMatrix walks a building company's involvement text token
 * by token for a given building id.
 */
package com.torbebex.buildings.manager;

import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.BuildingCompany;

import java.util.StringTokenizer;

public class BuildingCompanyManager {
	private static BuildingCompanyManager instance = null;

	public BuildingCompanyManager() {
	}

	public static synchronized BuildingCompanyManager getInstance() {
		if (instance == null)
			instance = new BuildingCompanyManager();

		return instance;
	}

	public void addToMatrix(long building_id, BuildingCompany buildingCompany) throws DBException {
		// Spaces and commas both split the text, and runs of them collapse, so "design, build"
		// gives "design" then "build".
		StringTokenizer st = new StringTokenizer(buildingCompany.getInvolvement(), " ,");
		while (st.hasMoreTokens()) {
			// Involvement tokens are read but not stored
			st.nextToken();
		}
	}
}
