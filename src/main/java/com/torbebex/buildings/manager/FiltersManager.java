/*
 * Keeps the app-wide search filter state in one shared instance from getInstance, so a filter
 * added in one place is seen by every reader. The state is five category lists of chosen filter
 * strings (distance, architects, programmes, statuses, materials), maps from filter labels to ids
 * and kinds, the browse and nearby search texts, and a profile flag. Category values live in the
 * inner two-level list, which pads missing rows on demand. getDistanceFilter turns the chosen
 * distance entry and the units preference into a radius string.
 */
package com.torbebex.buildings.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class FiltersManager {
	public static final int DISTANCE = 0;
	public static final int ARCHITECTS = 1;
	public static final int PROGRAMMES = 2;
	public static final int STATUSES = 3;
	public static final int MATERIALS = 4;
	private static final String TAG = "FiltersManager";
	private static FiltersManager instance = null;
	/**
	 * Label to id, filled by both addMapping overloads and handed out live by getMappings.
	 */
	private HashMap<String, Long>mappings;
	/**
	 * Label to kind, filled only by the three-argument addMapping, so getType returns null for
	 * labels added without a kind.
	 */
	private HashMap<String, String> types;
	private String browseSearchFilter;
	private String nearbySearchFilter;
	private boolean profileFilter;
	
	
	/**
	 * Two-level list: each row is one category and holds that category's filter values in
	 * insertion order.
	 */
	private class FiltersArrayList<Type>{
		ArrayList<ArrayList<Type>> array;
		
		public FiltersArrayList(){
			array = new ArrayList<ArrayList<Type>>();
		}
		
		public void ensureCapacity (int num){
			Log.d(TAG, "ensureCapacity(int row)");
			array.ensureCapacity(num);
		}
		
		/**
		 * Pads with empty rows until index row exists, then presizes that row; e.g. with 5 rows
		 * and row 6, rows 5 and 6 are appended. The inner ensureCapacity(row) call only presizes
		 * the outer list.
		 */
		public void ensureCapacity (int row, int num){
			Log.d(TAG, "ensureCapacity(int row, int num)");
			ensureCapacity(row);
			while(row >= getNumRows()){
				array.add(new ArrayList<Type>());
			}
			
			array.get(row).ensureCapacity(num);
		}
		
		/**
		 * Uses the same padding, so adding to a category past the last row creates the missing
		 * rows instead of throwing; the value is appended even if already present.
		 */
		public void Add (Type data, int row){
			ensureCapacity(row);
			while(row >= getNumRows()){
				array.add(new ArrayList<Type>());
			}

			array.get(row).add(data);
		}
		
		public void AddArray(){
			array.add(new ArrayList<Type>());
		}
		
		public ArrayList<Type> get(int row){
			return array.get(row);
		}
		
		public Type get(int row, int col){
			return array.get(row).get(col);
		}
		
		public void set(int row, int col, Type data){
			array.get(row).set(col, data);
		}
		
		public void remove(int row, int col){
			array.get(row).remove(col);
		}
		
		/**
		 * Empties each row but keeps it, so the category count and the index constants stay valid.
		 */
		public void removeAll(){
			for(int i = 0; i < array.size(); i++){
				array.get(i).clear();
			}
		}
		
		public boolean contains(Type data){
			for(int i = 0; i < array.size(); i++){
				if(array.get(i).contains(data)){
					return true;
				}
			}
			
			return false;
		}
		
		public int getNumRows(){
			return array.size();
		}
		
		public int getNumCols(int row){
			return array.get(row).size();
		}
		
	}
	private FiltersArrayList<String> filters;

	private FiltersManager() {
		Log.d(TAG, "FiltersManager()");

		filters = new FiltersArrayList<String>();

		profileFilter = false;
		mappings = new HashMap<String, Long>();
		types = new HashMap<String, String>();
		// Five rows are created up front, one per constant from DISTANCE to MATERIALS, so
		// get(category) works for them before any filter is added.
		addCategory();
		addCategory();
		addCategory();
		addCategory();
		addCategory();
	}

	/**
	 * Synchronized so two threads can't each build an instance on first use.
	 */
	public static synchronized FiltersManager getInstance() {
		if (instance == null) {
			instance = new FiltersManager();
		}
		return instance;
	}

	public void addFilter(int category, String Filter) {
		filters.Add(Filter, category);
	}

	public void addCategory(){
		filters.AddArray();
	}
	
	/**
	 * Returns the stored row itself, so changes made by the caller alter the filters; a category
	 * beyond the row count throws IndexOutOfBoundsException.
	 */
	public ArrayList<String> getFilters(int category) {
		return filters.get(category);
	}

	public void addMapping(String value, long id) {
		mappings.put(value, id);
	}

	/**
	 * An architect's id with its kind ("person" or "company"), which names its request parameter.
	 */
	public void addMapping(String value, long id, String type) {
		mappings.put(value, id);
		types.put(value, type);
	}

	public String getType(String value) {
		return types.get(value);
	}

	public void removeMapping(String value) {
		mappings.remove(value);
	}

	public void removeAllMappings() {
		mappings.clear();
		types.clear();
	}
	
	/**
	 * Only the first distance entry counts. An empty list or "No Limit" gives "100". With the
	 * units preference (default "mi") set to "kilometers", "0.8" gives "0.5", "1.6" gives "1", "8"
	 * gives "5" and any other entry gives "20"; with other units the entry is returned as is.
	 */
	public String getDistanceFilter(Context ctx)
	{
		String distance;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String unit = sp.getString("pref_key_units", "mi");
		
		if(filters.get(DISTANCE).size() > 0){
			if(filters.get(DISTANCE).get(0).equals("No Limit"))
				distance = "100";
			else{
				if(unit.equals("kilometers")){
					if(filters.get(DISTANCE).get(0).equals("0.8"))
						distance = "0.5";
					else if(filters.get(DISTANCE).get(0).equals("1.6"))
						distance = "1";
					else if(filters.get(DISTANCE).get(0).equals("8"))
						distance = "5";
					else
						distance = "20";
				}
				else
					distance = filters.get(DISTANCE).get(0);
			}
		}
		else
			distance = "100";
		
		return distance;
	}
	
	public int getNumOfCategories(){
		return filters.getNumRows();
	}
	/**
	 * Stops at the first non-empty category; with no categories, or all of them empty, it returns
	 * false.
	 */
	public boolean hasFilters() {

		boolean hasfilters = false;
		
		for(int i = 0; i < getNumOfCategories(); i++){
			if(filters.get(i).size() > 0)
				hasfilters = true;
			else
				hasfilters = false;
			
			if(hasfilters)
				break;
		}
		return (hasfilters);
	}

	/**
	 * Clears the values of every category; mappings, search texts and the profile flag keep their
	 * values.
	 */
	public void clearFilters() {
		filters.removeAll();
	}
	
	public void clearFilter(int category) {
		filters.get(category).clear();
	}

	public boolean hasBrowseSearchFilters() {
		// True only for a non-null, non-empty text; whitespace alone counts as present.
		return ((browseSearchFilter != null) && (browseSearchFilter.length() > 0));
	}
	
	public boolean hasNearbySearchFilters() {
		return ((nearbySearchFilter != null) && (nearbySearchFilter.length() > 0));
	}

	public String getBrowseSearchFilter() {
		return browseSearchFilter;
	}

	public void setBrowseSearchFilter(String search) {
		browseSearchFilter = search;
	}
	
	public String getNearbySearchFilter() {
		return nearbySearchFilter;
	}

	public void setNearbySearchFilter(String search) {
		nearbySearchFilter = search;
	}

	public boolean isProfileFilter() {
		return profileFilter;
	}

	public void setProfileFilter(boolean profileFilter) {
		this.profileFilter = profileFilter;
	}

	public HashMap<String, Long> getMappings() {
		return mappings;
	}

}
