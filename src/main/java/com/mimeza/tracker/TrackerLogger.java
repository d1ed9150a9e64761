/*
 * Provides static debug logging for the tracker SDK. configure turns logging on from TrackerPrefs
 * or TrackerConfig. log sends a message to logcat at a level chosen by its numeric type, but only
 * while debug is enabled. logToFile also appends a timestamped line to a file. On its first write,
 * it picks external storage if mounted, or else the app cache directory, and it keeps that choice
 * for later calls.
 */
package com.mimeza.tracker;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TrackerLogger
{
	private static String tag = "MimezaTrackerSDK";
	private static String testTag = "Testing";
	private static String logFileName = "MimezaTrackerSDK.txt";
	public static boolean configured = false;
	
	private static boolean debugEnabled = false;
	
	//I/O log
	private static int logStorage =-1; //0 - no storage, 1 - ext. storage, 2 - cache storage
	private static File logFile = null;
	private static String logFilePath = null;
	private static Context appContext = null;
	
	/**
	 * Type 0 is debug, 1 is info, 2 is warning and 3 is error. Type 4 is info under the "Testing"
	 * tag. Type 5 and every other value are verbose. Nothing is written unless configure has
	 * enabled debug.
	 */
	public static void log(int logType, String logMsg)
	{
		try
		{
			if(debugEnabled)
			{
				switch(logType)
				{
					case 0:
						Log.d(tag, logMsg);
						break;
					case 1:
						Log.i(tag, logMsg);
						break;
					case 2:
						Log.w(tag, logMsg);
						break;
					case 3:
						Log.e(tag, logMsg);
						break;
					case 4:
						Log.i(testTag, logMsg);
						break;
					case 5:
						Log.v(tag, logMsg);
						break;
					default:
						Log.v(tag, logMsg);
						break;
				}
			}
		}
		catch(Exception ex)
		{
			Log.i(tag,"Exception: "+ex.getMessage());
		}
	}
	
	public static void configure(final Context context)
	{
		try
		{
			if(TrackerPrefs.isDebugOn(context))
			{   
				// This message is logged before debugEnabled is set, so it appears only if debug
				// was already on.
				log(0, "GKIMLog config debugOn: ");
				debugEnabled = true;
			}
			else
			{
				debugEnabled = TrackerConfig.isDebugMode(context);
			}

			// The configured flag is set only when the debug lookups above complete without
			// throwing.
			configured = true;
		}
		catch(Exception ex)
		{
			Log.i(tag,"Exception: "+ex.getMessage());
		}
	}
	
	public static void logToFile(Context context,int logType, String logMsg)
	{
		try
		{
			log(logType, logMsg);
			//save in file
			if(debugEnabled)
			{
				// Because logStorage leaves -1 after this block runs once, the storage location is
				// chosen only on the first file write.
				if(logFile==null && logStorage==-1)
				{
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						logStorage = 1;
						logFilePath = Environment.getExternalStorageDirectory() + File.separator + tag;
					}
					else if(context!=null)
					{
						// The context is kept so that later calls passing a null context can still
						// reach the cache directory.
						appContext = context;
						logStorage = 2;
						logFilePath = context.getCacheDir() + File.separator + tag;
					}
					else if(appContext!=null)
					{
						logStorage = 2;
						logFilePath = appContext.getCacheDir() + File.separator + tag;
					}
					else
					{
						logStorage = 0;
					}
					
					//create directory
					File logFolder = new File(logFilePath);
					if(!logFolder.exists())
						logFolder.mkdir();
					
					//create log file path
					logFilePath += File.separator + logFileName;
				}
				
				if(logStorage>0)
				{
					Log.v(tag, "Writing log into(" + logStorage + "): " + logFilePath);
					try
					{
						if(logFile==null)
						{
							logFile = new File(logFilePath);
						}
				        // The file is opened in append mode and closed after each line, so every
				        // call adds exactly one CRLF-terminated line.
				        BufferedWriter writer = new BufferedWriter(new FileWriter(logFile,true));
				        try
				        {
				            // The timestamp uses a 12-hour clock followed by an AM/PM marker.
				            String dateTime = (String)DateFormat.format("MM/dd/yy hh:mm:ssaa", System.currentTimeMillis());

				            String logLine = dateTime + " " + logMsg;
				            writer.write(logLine + "\r\n");
				            writer.flush();
				        }
				        finally
				        {
				            writer.close();
				        }
					}
					catch(IOException ex)
					{
						// A write failure is reported through log, which goes to logcat only, so
						// this method is not called again for the failure.
						log(3,"Logger has failed to write: "+logMsg+" into file with error: "+ex.getMessage());
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.i(tag,"Exception: "+ex.getMessage());
		}
	}
}
