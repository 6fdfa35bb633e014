package com.torbebex.buildings.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.MapBuilding;

/**
 * Singleton for building record access. setState and setTransactionResult update the "buildings"
 * table; the insert, query and delete methods use "map_buildings".
 */
public class MapBuildingsManager {

    private static MapBuildingsManager instance;
    
    public static synchronized MapBuildingsManager getInstance(){
    
        if(instance==null){
            instance=new MapBuildingsManager();
        }
        return instance;
    }
    
   
    /**
     * set record state value by record id (performs update)
     * @param state - record state 
     * @param id - record id 
     * @return number of updated records
     * @throws DBException - if error occures during DB operation
     */
    public int setState(int state, long id) throws DBException {
        ContentValues values = new ContentValues();
        values.put(Building.BUILDING_CUR_COL.RECORD_STATE.getName(), state);
        // id is a long, so it is concatenated into the where clause without quoting. Returns 0
        // when no row has that id.
        return DBConnector.getInstance().update(
                "buildings", values, "_id = " + id, null);
    }

    /**
     * set record state for given records ids
     * @param state - record state 
     * @param ids - records ids array
     * @return number of updated records 
     * @throws DBException - if error occures during DB operation
     */
    public int setRecordsState(int state, long[] ids) throws DBException {
        int result = 0;
        // Each id is a separate update call. An empty array returns 0, and if a later id throws,
        // earlier ids are not rolled back here.
        for (long id : ids) {
            result += setState(state, id);
        }
        return result;
    }
 
    /**
     * set record transaction result value by record id (performs update)
     * @param trResult - record transaction result 
     * @param id - record id 
     * @return number of updated records
     * @throws DBException - if error occures during DB operation
     */
    public int setTransactionResult(int trResult, long id) throws DBException {
        ContentValues values = new ContentValues();
        values.put(Building.BUILDING_CUR_COL.TRANSACTION_RESULT.getName(), trResult);
        return DBConnector.getInstance().update(
                "buildings", values, "_id = " + id, null);
    }

    /**
     * set record transaction result for given records ids
     * @param trResult - record transaction result 
     * @param ids - records ids array
     * @return number of updated records
     * @throws DBException - if error occures during DB operation 
     */
    public int setRecordsTransactionResult(int trResult, long[] ids) throws DBException {
        int result = 0;
        for (long id : ids) {
            // Same per-id summing as setRecordsState: an empty array gives 0.
            result += setTransactionResult(trResult, id);
        }
        return result;
    } 
    
    /**
     * save map building object (performs insert)
     * @param mapBuilding - map building to be inserted
     * @return element id, negative value means error
     * @throws DBException - if error occures during DB operation
     */
    public long saveMapBuilding(MapBuilding mapBuilding) throws DBException {
        long result = DBConnector.getInstance().insert("map_buildings",
                mapBuilding.getContentValues());
        // The id is set only on success. A negative result leaves the object's id unchanged.
        if (result >= 0) {
        	mapBuilding.setId(result);
        }
        return result;
    }

    
    
    /**
     * query all Map Buildings in database
     * @return cursor with requested columns and all buildings  
     * @throws DBException - if error occures during DB operation
     */
    public Cursor getAllMapBuildings() throws DBException {
        return DBConnector.getInstance().query(
                "map_buildings",
                MapBuilding.getCursorColumnsAsArray(), null , null, null);
    }   
    
    public void deleteAllMapBuildings() throws DBException {   	
            // Passing no where clause deletes every map building row.
            DBConnector.getInstance().delete("map_buildings", null,  null);
    }
}
