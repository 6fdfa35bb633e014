/*
 * Stores and reads materials rows through the shared DBConnector. The single instance also holds
 * two progress counters, processed and total records, so a loading step and its readers see the
 * same numbers. The cursor-returning queries hand back open cursors that callers must close.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Material;

public class MaterialsManager {

	private static MaterialsManager instance;
	private long processedRecords = 0;
    private long totalNumRecords = 0;
	public static final int PER_PAGE = 500;
	    
	public static synchronized MaterialsManager getInstance(){
		if(instance == null)
			instance = new MaterialsManager();
		
		return instance;
	}
	
	/**
	 * A negative insert result leaves m's id unchanged and is passed back to the caller.
	 */
	public long saveMaterial(Material m) throws DBException {
        long result = DBConnector.getInstance().insert("materials", m.getContentValues());
        
        if (result >= 0) {
            m.setId(result);
        }
        
        return result;
    }
	
	/**
	 * COUNT always yields one row; a null cursor counts as no materials, and the cursor is closed
	 * in finally even if reading throws.
	 */
	public boolean areMaterialsPresent() throws DBException{
		boolean result;
		Cursor c = null;
		try {
			c = DBConnector.getInstance().rawQuery("SELECT COUNT(1) as number FROM materials;");
			
			if(c != null){
				c.moveToFirst();
				result = c.getInt(0) > 0;
			}
			else
				result = false;
		}
		finally{ 
			if (c != null){
				c.close();
			}
		}
		
		return result;
	}

	public Cursor getAllMaterials() throws DBException {
		// The material id is aliased as _id, the column name Android cursor adapters require.
		return DBConnector.getInstance().query("materials", new String[]{Material.MATERIALS_CUR_COL.MATERIAL_ID.getName() + " as _id", Material.MATERIALS_CUR_COL.VALUE.getName()});
	}
	
	public Cursor getMaterialsLike(String value) throws DBException{
		// escape single quotes so the value stays inside the SQL string literal
		String escaped = value == null ? null : value.replace("'", "''");
		// Substring match through LIKE, so % or _ inside value also act as wildcards; e.g. "brick"
		// matches "red brick walls".
		return DBConnector.getInstance().rawQuery("SELECT " + Material.MATERIALS_CUR_COL.MATERIAL_ID.getName() + " as _id, " +
				Material.MATERIALS_CUR_COL.VALUE.getName() + " FROM materials WHERE " + 
				Material.MATERIALS_CUR_COL.VALUE.getName() + " like " + "'%" + escaped + "%' ;");
	}
	
	 /**
     * delete all materials in DB
     */
    public void deleteAllMaterials() throws DBException {       
            DBConnector.getInstance().delete("materials", null,  null);
    }
    
	public long getProcessedRecords() {
		return processedRecords;
	}

	/**
	 * Adds to the running count rather than replacing it; e.g. two calls with 500 give 1000.
	 */
	public void addProcessedRecords(long processedRecords) {
		this.processedRecords += processedRecords;
	}

	public long getTotalNumRecords() {
		return totalNumRecords;
	}

	public void setTotalNumRecords(long totalNumRecords) {
		this.totalNumRecords = totalNumRecords;
	}
}
