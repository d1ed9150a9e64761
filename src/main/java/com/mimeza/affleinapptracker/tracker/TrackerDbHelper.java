/*
 * Opens the SQLite file that queues tracking records in a single table named tracker, creating the
 * table on first use. Any change of schema version drops that table and recreates it empty.
 */
package com.mimeza.affleinapptracker.tracker;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimeza.tracker.TrackerLogger;

public class TrackerDbHelper extends SQLiteOpenHelper {

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table tracker(urlid integer primary key autoincrement, ad2cid text, sessionid text not null,page text,page_detail text,event text,publisher text,uniquevisitorcookie text,fingerprint text,operator text,networktype text,version text,odin text,udid text,timein text,prevtimein text,timeout text,timespent text,mode integer not null,source text,pevent text,ptid text,pqty integer,pamount text,pcurrency text,prevpage text,subid text,extraparams text);";

    public TrackerDbHelper(Context context) {
    	// Version 6; raising it triggers onUpgrade, which discards every queued row.
    	super(context, "Ad2cTracker.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    	try {
    		// urlid autoincrements; sessionid and mode are the only NOT NULL columns besides the
    		// key. A failed create is only logged, leaving no table for later queries.
    		database.execSQL(DATABASE_CREATE);
    	} catch (SQLException e) { 
    		TrackerLogger.log(3, "onCreate Exception: " + e.getMessage());
    	} 
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
	   		 TrackerLogger.log(1, TrackerDbHelper.class.getName()
	                    + " => Upgrading database from version " + oldVersion + " to "
	                    + newVersion + ", which will destroy all old data");
	        // IF EXISTS avoids an error when the table is already gone, and onCreate then rebuilds
	        // it with the current columns.
	        db.execSQL("DROP TABLE IF EXISTS tracker");
	        onCreate(db);
	   	 } catch (SQLException e) {
			 TrackerLogger.log(3, "onUpgrade Exception: " + e.getMessage());
		 } 
    }
}
