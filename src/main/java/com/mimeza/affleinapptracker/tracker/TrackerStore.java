/*
 * Wraps the tracker table in a process-wide singleton that inserts, reads, updates and deletes
 * TrackerItem rows. Each public method brackets its work between openDatabase and closeDatabase,
 * which keep a shared count of active users and close the helper only when that count falls to
 * zero, so a nested call, as updateTrackerObject makes to getTrackerObject, does not close the
 * database under its caller. Rows come back through cursorToItem, which reads values by their
 * position in the columns array.
 */
package com.mimeza.affleinapptracker.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimeza.tracker.TrackerLogger;

import java.util.ArrayList;

public class TrackerStore {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Created once in the constructor; stays null if the helper constructor threw.
     */
    private TrackerDbHelper dbHelper;
    /**
     * Query projection whose order, not the table's, fixes the indices in cursorToItem; e.g.
     * timeout is index 23 here though the table declares it right after prevtimein. Reordering or
     * adding names requires matching changes in cursorToItem.
     */
    private String[] columns = { "urlid",
						"ad2cid",
              	        "sessionid",
              	        "page",
              	        "page_detail",
              	        "event",
              	        "publisher",
              	      	"uniquevisitorcookie",
              	      	"fingerprint",
              	      	"operator",
              	      	"networktype",
              	      	"version",
              	      	"odin",
              	      	"udid",
              	      	"timein",
              	      	"prevtimein",
              	      	"mode",
              	      	"source",
              	        "pevent",
              	        "ptid",
              	        "pqty",
              	        "pamount",
              	        "pcurrency",
              	        "timeout",
              	        "timespent",
              	        "prevpage",
              	        "subid",
              	        "extraparams" };

    /**
     * Private so instances come only from getInstance.
     */
    private TrackerStore(Context context) {
    	try {
    		dbHelper = new TrackerDbHelper(context);
    	} catch (Exception e) {
        }
    }

    private static TrackerStore instance;

    /**
     * Builds the single instance on the first call with that call's context and returns the same
     * instance for every later context.
     */
    public static TrackerStore getInstance(Context context) {
    	try {
    		 if (instance == null) {
    	         instance = new TrackerStore(context);
    	     }
    	} catch (Exception e) {
        }
	     return instance;
    }
    
    /**
     * Returns null when the cursor is null or positioned before its first row. A failing getter is
     * logged and yields a partly filled item rather than null.
     */
    private TrackerItem cursorToItem(Cursor cursor) {
    	TrackerItem item = null;
		
		if (cursor != null && cursor.getPosition() >= 0) {
			try {
				item = new TrackerItem();
				item.setId(cursor.getLong(0));
				item.setAd2cid(cursor.getString(1));
				item.setSessionId(cursor.getString(2));
				item.setPage(cursor.getString(3));
				item.setPageDetail(cursor.getString(4));
				item.setEvent(cursor.getString(5));
				item.setPublisher(cursor.getString(6));
				item.setUniqueVisitorCookie(cursor.getString(7));
				item.setFingerprint(cursor.getString(8));
				item.setOperator(cursor.getString(9));
				item.setNetworkType(cursor.getString(10));
				item.setVersion(cursor.getString(11));
				item.setOdin(cursor.getString(12));
				item.setUdid(cursor.getString(13));
				item.setTimeIn(cursor.getString(14));
				item.setPrevTimeIn(cursor.getString(15));
				item.setMode(cursor.getInt(16));
				item.setSource(cursor.getString(17));
				item.setPEvent(cursor.getString(18));
				item.setPTid(cursor.getString(19));
				item.setPQty(cursor.getInt(20));
				item.setPAmount(cursor.getString(21));
				item.setPCurrency(cursor.getString(22));
				item.setTimeout(cursor.getString(23));
				item.setTimeSpent(cursor.getString(24));
				item.setPrevPage(cursor.getString(25));
				item.setSubId(cursor.getString(26));
				item.setExtraParams(cursor.getString(27));
			} catch (Exception e) {
				TrackerLogger.log(3, "cursorToItem Exception: "	+ e.getMessage());
			}
		}
		
		return item;
    }
    
    /**
     * Increments the count before opening, so each call must be matched by one closeDatabase.
     * getWritableDatabase runs only when there is no open handle, such as after the helper was
     * closed.
     */
    private synchronized void openDatabase() {
    	openCount++;
    	
    	if (database == null || !database.isOpen()) {
    		database = dbHelper.getWritableDatabase();
    	}
    }
    
    private synchronized void closeDatabase()
    {
    	try {
	    	// Clamped at 0 so extra closes cannot drive the count negative. Closing the helper on
	    	// the last release makes database report not open, which forces the next openDatabase
	    	// to fetch a new handle.
	    	openCount = (openCount == 0) ? 0 : openCount - 1; 
	    	if (database != null && database.isOpen() && openCount == 0) {
	    		dbHelper.close();
	    	}
    	} catch (Exception e) {
    	}
    }

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; both methods are synchronized
     * on this instance, so updates to it do not interleave.
     */
    private int openCount = 0;
    
    /**
     * Inserts one row and returns it as read back from the table with its new urlid; returns null
     * for a null item, a failed insert or any exception.
     */
    public TrackerItem insertTrackerObject(TrackerItem item) {
    	Cursor cursor = null;
        openDatabase();
        // The early return still calls closeDatabase to balance the openDatabase above.
        if (item == null) {
        	if (cursor != null)
        		cursor.close();
        	closeDatabase();
        	return null;
        }
    	try {
	    	ContentValues values = new ContentValues();
	    	values.put("ad2cid", item.getAd2cid());
	        values.put("sessionid", item.getSessionId());  
	        values.put("page", item.getPage()); 
	        values.put("page_detail", item.getPageDetail()); 
	        values.put("event", item.getEvent()); 
	        values.put("publisher", item.getPublisher()); 
	        values.put("uniquevisitorcookie", item.getUniqueVisitorCookie()); 
	        values.put("fingerprint", item.getFingerprint()); 
	        values.put("operator", item.getOperator()); 
	        values.put("networktype", item.getNetworkType()); 
	        values.put("version", item.getVersion()); 
	        values.put("odin", item.getOdin()); 
	        values.put("udid", item.getUdid()); 
	        values.put("timein", item.getTimeIn()); 
	        values.put("timeout", item.getTimeout());
	        values.put("timespent", item.getTimeSpent());
	        values.put("prevtimein", item.getPrevTimeIn());
	        values.put("mode", item.getMode()); 
	        values.put("source", item.getSource());
	        // Purchase fields, prevpage, subid and extraparams are put only when non-null; omitted
	        // columns are stored as SQL NULL.
	        if (item.getPEvent() != null) 
	        	values.put("pevent", item.getPEvent()); 
	        if (item.getPTid() != null) 
	        	values.put("ptid", item.getPTid()); 
	        values.put("pqty", item.getPQty());
	        if (item.getPAmount() != null) 
	        	values.put("pamount", item.getPAmount()); 
	        if (item.getPCurrency() != null) 
	        	values.put("pcurrency", item.getPCurrency());
	        if (item.getPrevPage() != null) 
	        	values.put("prevpage", item.getPrevPage());
	    	if (item.getSubId() != null)
            	values.put("subid", item.getSubId());
	    	if (item.getExtraParams() != null)
	    		values.put("extraparams", item.getExtraParams().toString());
	    	
	        // insert returns -1 on failure, so only a non-negative id leads to the read-back
	        // query.
	        long insertId = database.insert("tracker", null, values);
	        if (insertId >= 0) {
		        TrackerLogger.log(1, "added 1 tracker object in db.");
		        cursor = database.query("tracker", columns,
			            "urlid = " + insertId, null,
			            null, null, null);
		        if (cursor != null && cursor.moveToFirst()) {
		            // Returning inside try still runs finally, which closes the cursor and
		            // releases the open count.
		            return cursorToItem(cursor);
		        }
	        }
		} catch (Exception e) {
			TrackerLogger.log(3, "putTrackerObject Exception: " + e.getMessage());
		} finally {
			if (cursor != null)
        		cursor.close();
        	closeDatabase();
        }
        return null;
    } 
    
    /**
     * Deletes the row with this urlid; an unknown id deletes nothing.
     */
    public void deleteItem(long id) {
		try {
			openDatabase();
			database.delete("tracker", "urlid = " + id, null);
		} catch (Exception e) {
			TrackerLogger.log(3, "deleteItem Exception: " + e.getMessage());
		} finally {
    		closeDatabase();
        }
    }
    
    /**
     * Returns the row with the given urlid, or null if none exists or the query fails.
     */
    public TrackerItem getTrackerObject(long id) {
		Cursor cursor = null;
        try {
        	openDatabase();
	        cursor = database.query("tracker", columns,
		            "urlid = " + id, null,
		            null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            return cursorToItem(cursor);
	        }
		} catch (Exception e) {
			TrackerLogger.log(3, "getTrackerObject Exception: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			closeDatabase();
	    }
        return null;
    }

    /**
     * Overwrites every column from the item except that null prevpage or extraparams keep the
     * stored values; unlike insert, purchase fields and subid are handled differently: purchase
     * fields are written even when null, and subid is not written at all. Returns the row read
     * back, or null on failure.
     */
    public TrackerItem updateTrackerObject(TrackerItem item) {
        try {
            openDatabase();
			ContentValues values = new ContentValues();
			values.put("ad2cid", item.getAd2cid());
            values.put("sessionid", item.getSessionId());
            values.put("page", item.getPage());
            values.put("page_detail", item.getPageDetail());
            values.put("event", item.getEvent());
            values.put("publisher", item.getPublisher());
            values.put("uniquevisitorcookie", item.getUniqueVisitorCookie());
            values.put("fingerprint", item.getFingerprint());
            values.put("operator", item.getOperator());
            values.put("networktype", item.getNetworkType());
            values.put("version", item.getVersion());
            values.put("odin", item.getOdin());
            values.put("udid", item.getUdid());
            values.put("timein", item.getTimeIn());
            values.put("timeout", item.getTimeout());
            values.put("timespent", item.getTimeSpent());
            values.put("prevtimein", item.getPrevTimeIn());
            values.put("mode", item.getMode());
	        values.put("source", item.getSource());
	        values.put("pevent", item.getPEvent()); 
	        values.put("ptid", item.getPTid()); 
	        values.put("pqty", item.getPQty()); 
	        values.put("pamount", item.getPAmount()); 
	        values.put("pcurrency", item.getPCurrency());
	        if (item.getPrevPage() != null) 
	        	values.put("prevpage", item.getPrevPage());
	        if (item.getExtraParams() != null)
	        	values.put("extraparams", item.getExtraParams().toString());
	        
			// The id is quoted as text; SQLite applies the integer affinity of urlid to the
			// literal, so it still matches the numeric key.
			database.update("tracker", values, "urlid='" + item.getId() + "'", null);
			// The nested read opens and closes once more; with the count at 2 its close only drops
			// it to 1, and this method's finally makes the last release.
			return getTrackerObject(item.getId());
		} catch (Exception e) {
			TrackerLogger.log(3, "updateTrackerObject Exception: " + e.getMessage());
		} finally {
    		closeDatabase();
        }
        return null;
    }
    
	/**
	 * Returns every row as a TrackerItem, skipping rows cursorToItem could not build; on an error
	 * it returns the items collected so far.
	 */
	public ArrayList getTrackerObjects(Context context) {
		ArrayList items = new ArrayList();
		Cursor cursor = null;
		
		try {
			openDatabase();
			
			cursor = database.query("tracker", columns,
					                       null, null,
					                       null, null, null);
			// moveToFirst is false for an empty table, so an empty list is returned.
			if (cursor != null && cursor.moveToFirst()) {
				
				do {
					TrackerItem item = cursorToItem(cursor);
					if (item != null)
						items.add(item);
					
				} while (cursor.moveToNext());
			}
			
		} catch (Exception e) {
			TrackerLogger.log(3, "getTrackerObjects Exception: " + e.getMessage());
		} finally {
			if (cursor != null)
        		cursor.close();
        	closeDatabase();
        }
		
		return items; 
	}
}
