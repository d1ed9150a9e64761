/*
 * Keeps a ring buffer of recent camera frames, compressed to JPEG, so they can be played back
 * after a delay, stepped through, or saved. The write methods compress each YuvImage, optionally
 * with up to three text lines drawn on it, and store the bytes in a slot of bytes and the capture
 * time in the same slot of times. Once heap use reaches 80% of the maximum, or compression fails,
 * frames go to per-slot temp files instead and the slot's bytes stay null. Slots run from 1 to
 * maxCounter; counter is the next slot to write and readCounter the next to read, and the writer
 * pushes the reader ahead when it laps it. get, getNext and getPrevious move readCounter and
 * decode that slot through getBitmap, while rename copies a span before the read position to store
 * files that delete removes later; counter and readCounter are updated under the Writer.class
 * monitor, which the static synchronized methods also use.
 */
package app.obrirel.ui.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Debug;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import app.norvibex.common.Globals;
import app.norvibex.common.java.Format;
import app.norvibex.common.share.LLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Writer {
    private final static String CLASSTAG = Writer.class.getSimpleName();
    
    public static final String JPEG = ".jpg";
    /**
     * Prefix for files written by rename, numbered from 1 in the order saved, so storePath(1) ends
     * in RR_0001.jpg under the data path.
     */
    public static final String STORESPEC = "RR";
    public static final String STORESPEC1 = "RI";
    /**
     * Prefix for per-slot frame files in file mode; tempPath gives slot 7 a name ending in
     * temp_0007.jpg under the data path.
     */
    public static final String TEMPSPEC = "temp";

    /**
     * Together with SHOW_GPS, enables drawing text lines onto frames in the three-argument write;
     * IS_CONNECTION_ON additionally lets the first two lines be drawn.
     */
    public static boolean ADDTEXT=false;
    public static boolean SHOW_GPS=true;
    public static boolean IS_CONNECTION_ON=false;

    public static int jpegQuality = 50; // JPEG quality, 0-100 percent
    
    /**
     * Gates the per-25-frame logs, the memory-growth log and the failed-check logs.
     */
    private static boolean debug = false;
    /**
     * Next slot to be written, kept in 1..maxCounter; slot 0 of bytes and times is never written.
     */
    private static int counter = 1;
    /**
     * Next slot to read; 0 means reading has not started, and checkReadCounter moves it to 1 on
     * first use.
     */
    private static int readCounter = 0;
    /**
     * Number of slots in the ring; setMaxCounter replaces it with its argument plus 1800.
     */
    private static int maxCounter = 1200;
    /**
     * Capture time in ms of the frame in each slot, indexed like bytes.
     */
    private static long[] times = new long[maxCounter+1];
    /**
     * Capture time of the newest stored frame; while it is 0 every checkReadCounter call fails.
     */
    private static long lastWrite = 0;
    /**
     * Skip counts and the times of their last log, used to report skipped frames per second.
     */
    private static int readSkipped = 0;
    private static long lastReadSkippedNotification = System.currentTimeMillis();
    private static int writeSkipped = 0;
    private static long lastWriteSkippedNotification = System.currentTimeMillis();
    /* buffer caching the last n pictures */
    private static byte[][] bytes = new byte[maxCounter+1][];
    /**
     * Once true, new frames are written to temp files; it is set by mayUseMemory, by a compression
     * failure or by an OutOfMemoryError in getBitmap, and cleared only by setMaxCounter.
     */
    private static boolean fileBased = false;

    /**
     * Paths of files created by rename, kept so delete can remove them.
     */
    private static Queue<String> renamed = new LinkedBlockingQueue<String>();

    /**
     * Set when the writer first wraps from maxCounter back to 1; only then does decReadCounter
     * wrap backwards to maxCounter, since before that the slots above counter hold no frames.
     */
    private static boolean cycled = false;

	private static Paint paint = null;


	/**
	 * RenderScript objects, target bitmap and canvas are reused across frames of one size; write
	 * rebuilds them when the width or height changes.
	 */
	private static RenderScript render = null;
	
    private static ScriptIntrinsicYuvToRGB script=null;
    private static Allocation alloc=null;
    private static Allocation bitmapOut=null;
    private static Bitmap bmp=null;
    private static Canvas canvas = null;
    
    /**
     * Reused for each in-memory compression and reset before use, so no new buffer is allocated
     * per frame.
     */
    private static ByteArrayOutputStream byteOut=null;

    public static Bitmap mPreviewBitmap = null;
    
    public static int getReadCounter() {
    	return readCounter;
    }
    
    /**
     * Returns the capture time of the slot about to be read, or -1 before reading has started.
     */
    public static long getReadCounterTime() {
    	if (readCounter == 0) {
    		return -1;
    	} else {
    		return times[readCounter];	
    	}
    }
    
    public static int getWriteCounter() {
    	return counter;
    }

    public static long getLastWrite() {
    	return lastWrite;
    }

    public static boolean isFileBased() {
    	return fileBased;
    }
    
    private static String tempPath(int frame) {
    	return Globals.getDataPath() + TEMPSPEC + "_" + String.format("%04d", frame) + JPEG;
    }
    
    private static String storePath(int frame) {
    	return Globals.getDataPath() + STORESPEC + "_" + String.format("%04d", frame) + JPEG;
    }
 
    /**
     * Sizes the ring to the requested frame count plus 1800 extra slots and always returns to
     * memory mode. Only when the size changes are both counters rewound and the arrays replaced,
     * discarding every buffered frame; passing 1200, for instance, gives 3000 slots.
     */
    public static void setMaxCounter(int theMaxCounter) {
		int newMaxCounter = theMaxCounter+1800;
		
		fileBased = false;
		
		if (maxCounter != newMaxCounter) {
			LLog.d(Globals.TAG, CLASSTAG+".setMaxCounter " + " = " + newMaxCounter);
			counter = 1;
			readCounter = 0;
			maxCounter = newMaxCounter;
			bytes = new byte[maxCounter+1][];
			times = new long[maxCounter+1];
			logHeap();
		}
    }
    
    public static int getMaxCounter() {
    	return maxCounter;
    }
    
	/**
	 * Logs native heap and Java heap figures in MB to one decimal place; it only reads state.
	 */
	public static void logHeap() {
	    Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize())/(1024.0*1024.0);
	    Double available = Double.valueOf(Debug.getNativeHeapSize())/1048576.0;
	    Double free = Double.valueOf(Debug.getNativeHeapFreeSize())/1048576.0;
	    
	    LLog.d(Globals.TAG, CLASSTAG+" debug. =================================");
	    LLog.d(Globals.TAG, CLASSTAG+" debug.heap native: allocated " + Format.format(allocated, 1) + "MB of " 
	      + Format.format(available, 1) + "MB (" + Format.format(free, 1) + "MB free)");
	    LLog.d(Globals.TAG, CLASSTAG+" debug.memory: allocated: " +Format.format(Runtime.getRuntime().totalMemory()*1.0/(1024.0*1024.0), 1) + "MB of "+
	    		Format.format(Runtime.getRuntime().maxMemory()*1.0/(1024.0*1024.0), 1) + "MB (" +
	    		Format.format(Runtime.getRuntime().freeMemory()*1.0/(1024.0*1024.0), 1) + "MB free)");
	    LLog.d(Globals.TAG, CLASSTAG+" Max memory " + Format.format(Runtime.getRuntime().maxMemory()*1.0/(1024.0*1024.0), 1) + "MB");
		LLog.d(Globals.TAG, CLASSTAG+" Total memory " + Format.format(Runtime.getRuntime().totalMemory()*1.0/(1024.0*1024.0), 1) + "MB");
		LLog.d(Globals.TAG, CLASSTAG+" Free memory " + Format.format(Runtime.getRuntime().freeMemory()*1.0/(1024.0*1024.0), 1) + "MB");
	}
	
	/**
	 * prevW and prevH hold the frame size the cached RenderScript objects were built for;
	 * totalWait sums the sleeps in get for the skip log.
	 */
	private static long prevTotal = 0;
	private static int prevW = 0;
	private static int prevH = 0;
	private static long totalWait = 0;
    
	/**
	 * Switches to file mode when the Java heap's total size reaches 80% of its maximum, so with a
	 * 256 MB maximum the switch comes at 204.8 MB. It never switches back, and the growth log
	 * fires only in debug mode after more than 1 MB of growth since the previous call.
	 */
	private static void mayUseMemory() {
		long total = Runtime.getRuntime().totalMemory();
		long max = Runtime.getRuntime().maxMemory();

		if (total - prevTotal > 1024*1024 && debug) {

			LLog.d(Globals.TAG, CLASSTAG+" Total used memory " +Format.format(total*1.0/(1024.0*1024.0), 1) + "MB, " +
					"Max memory " + Format.format(max*1.0/(1024.0*1024.0), 1) + "MB, " +
					"Free memory " + Format.format(Runtime.getRuntime().freeMemory()*1.0/(1024.0*1024.0), 1) + "MB " +
					"(File based = "+fileBased+")");
		}
		
		prevTotal = total;

		if (total >=  max * 8 / 10 && !fileBased) {
			LLog.d(Globals.TAG, CLASSTAG+" Dashcam switched to file usage. Total used memory " + Format.format(total*1.0/(1024.0*1024.0), 1) + "MB " +
					"versus Max memory " + Format.format(max*1.0/(1024.0*1024.0), 1) + "MB");
			fileBased = true;
		}

	}
	
	/**
	 * Integer approximation of the YUV420SP to ARGB conversion.
	 */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {   
	    // The Y plane fills the first width*height bytes; interleaved V,U pairs follow at half
	    // resolution in both directions.
	    final int frameSize = width * height;
	   
	    for (int j = 0, yp = 0; j < height; j++) {       
	         // Each pair of rows shares one chroma row, so rows 0 and 1 both start at frameSize
	         // and rows 2 and 3 at frameSize+width.
	         int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;       
	         for (int i = 0; i < width; i++, yp++) {
	        	 
	               // Luma below 16 is clamped to 0 before scaling.
	               int y = (0xff & yuv420sp[yp]) - 16;      
	               if (y < 0) {
	            	   y = 0;
	               }
	               
	               // One V,U pair serves two adjacent pixels, so it is read only at even columns.
	               if ((i & 1) == 0) {
	            	   v = (0xff & yuv420sp[uvp++]) - 128;            
	                   u = (0xff & yuv420sp[uvp++]) - 128;
	               }
	               
	               // Coefficients are scaled by 1024, making each channel an 18-bit fixed-point
	               // value; luma byte 235 with neutral chroma gives 1192*219 = 261048 for all
	               // three channels, which becomes 254 once 10 bits are dropped.
	               int y1192 = 1192 * y;
	               int r = (y1192 + 1634 * v);
	               int g = (y1192 - 833 * v - 400 * u);
	               int b = (y1192 + 2066 * u);

	               // clamp to 18 bits (262143 == 2^18 - 1)
	               if (r < 0) {
	            	   r = 0;
	               } else if (r > 262143) {
	            	   r = 262143;
	               }
	               if (g < 0) {
	            	   g = 0;
	               } else if (g > 262143) {
	            	   g = 262143;
	               }
	               if (b < 0) {
	            	   b = 0;
	               } else if (b > 262143) {
	            	   b = 262143;
	               }
	               
	               // keep the top 8 bits of each channel
	               rgb[yp] = 0xff000000 | (r << 6) & 0xff0000 | (g >> 2) & 0xff00 | (b >> 10) & 0xff;
	         }
	    }	    
	}
	
	/**
	 * Compresses one frame and publishes it in the next slot, dropping and only counting frames
	 * whose capture time is over 2 s old. The overlay needs SHOW_GPS, ADDTEXT and a text array of
	 * at least three entries, plus API 17 in memory mode; null entries are not drawn.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void write(YuvImage yuv, String[] text, long time) throws IOException {
    	//if we are too slow writing, it's just possible that earlier 
    	//writing cycles for this frame did skip on time and this entire
    	//set of bytes is not worth writing anymore. When we do write them anyway,
    	//they will interfere with other prioritized thread processes
    	if (System.currentTimeMillis()-time > 2000) {
    		writeSkipped++;
    		// The skip rate is logged at most every 2 s; 30 skipped frames over 2500 ms log as 12
    		// fps.
    		if (System.currentTimeMillis()-lastWriteSkippedNotification > 2000) {
        		LLog.d(Globals.TAG, CLASSTAG+".write: skipping " + (int)(1000.0*writeSkipped/
        				(System.currentTimeMillis()-lastWriteSkippedNotification)) + " fps");
    			writeSkipped = 0;
    			lastWriteSkippedNotification = System.currentTimeMillis();
    		}
    	} else {
			Rect rect = new Rect(0, 0, yuv.getWidth(), yuv.getHeight());
	    	byte[] newBytes = null;
	    	
	    	mayUseMemory();
	    	
	    	if (!fileBased) {
	    		try {
	    			if(byteOut==null) {
	    				byteOut = new ByteArrayOutputStream();	
	    			}
					byteOut.reset();
					if(SHOW_GPS && ADDTEXT && text!=null && text.length>=3 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
						
						byte[] yuvArray = yuv.getYuvData();
						int w = yuv.getWidth();
						int h = yuv.getHeight();
						// Rebuilds the RenderScript pipeline on first use and whenever the frame
						// size changes, because the input allocation is sized to the YUV array and
						// the output to width by height.
						if(render==null || script==null || h!=prevH || w!=prevW || paint==null) {
							if(render!=null) {
								render.destroy(); // with its script and allocations
							}
							render = RenderScript.create(Globals.appContext);
							script = ScriptIntrinsicYuvToRGB.create(render, Element.U8_4(render));
							Type.Builder yuvType = new Type.Builder(render, Element.U8(render)).setX(yuvArray.length);
							alloc = Allocation.createTyped(render, yuvType.create(), Allocation.USAGE_SCRIPT);
							Type.Builder rgbaType = new Type.Builder(render, Element.RGBA_8888(render)).setX(w).setY(h);
							bitmapOut = Allocation.createTyped(render, rgbaType.create(), Allocation.USAGE_SCRIPT);
							prevH = h;
							prevW = w;
							bmp = Bitmap.createBitmap(yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888);
							paint = new Paint();
							paint.setColor(Color.WHITE);
							paint.setTextSize(20);
							paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
							paint.setShadowLayer(1f,2f,2f,Color.BLACK);
							canvas = new Canvas(bmp);
							script.setInput(alloc);
						}
						// Converts the YUV bytes to RGBA through the script and copies the result
						// into the shared bitmap that canvas draws on.
						alloc.copyFrom(yuvArray);
						script.forEach(bitmapOut);
						bitmapOut.copyTo(bmp);
						
				if(IS_CONNECTION_ON)
				{
					if(text[0]!=null)
						canvas.drawText(text[0], 20, bmp.getHeight() - 220, paint);
					if(text[1]!=null)
						canvas.drawText(text[1], 20, bmp.getHeight() - 185, paint);
				}
						if(text[2]!=null)
							canvas.drawText(text[2], 20, bmp.getHeight() - 150, paint);
						
						bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, byteOut);
					}
					else {
						yuv.compressToJpeg(rect, jpegQuality, byteOut);
					}
					newBytes = byteOut.toByteArray();
						
				} catch (Exception e) {
					LLog.e(Globals.TAG, CLASSTAG+" Could not convert YUV to byte stream"+e.getMessage());
					// Any failure switches to file mode, and because the file branch below is
					// tested afterwards, this same frame is then written to its temp file.
					fileBased = true;
				}
	    	}
	    	
	    	if (fileBased) {
	            // The temp file is named after the slot being written, replacing the file from an
	            // earlier lap.
	            FileOutputStream file = new FileOutputStream(tempPath(counter), false);
	            try {
				// In file mode the overlay works by compressing to JPEG, decoding that back into a
				// bitmap and drawing on a mutable copy; the lines sit 200, 165 and 130 px above
				// the bottom.
				if(SHOW_GPS && ADDTEXT && text!=null && text.length>=3) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
		    		yuv.compressToJpeg(rect, jpegQuality, out);
					newBytes = out.toByteArray();
					out.close();
					Bitmap bitmap = BitmapFactory.decodeByteArray(newBytes, 0, newBytes.length);
					Bitmap.Config newConfig = bitmap.getConfig();
					// A decoded bitmap can report a null config; ARGB_8888 is used then so that
					// copy gets a valid config.
					if (newConfig == null)
					    newConfig = Bitmap.Config.ARGB_8888;
						Bitmap bmp = bitmap.copy(newConfig, true);
	
						if(paint==null) {
							paint = new Paint();
							paint.setColor(Color.WHITE);
							paint.setTextSize(20);
							paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
							paint.setShadowLayer(1f,2f,2f,Color.BLACK);
						}
						Canvas canvas = new Canvas(bmp);
						if(IS_CONNECTION_ON)
						{
							if(text[0]!=null)
								canvas.drawText(text[0], 20, bmp.getHeight() - 200, paint);
							if(text[1]!=null)
								canvas.drawText(text[1], 20, bmp.getHeight() - 165, paint);
						}
							if(text[2]!=null)
								canvas.drawText(text[2], 20, bmp.getHeight() - 130, paint);
						
						bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, file);
				} else {
					yuv.compressToJpeg(rect, jpegQuality, file);
				}
	            } finally {
	                file.close();
	            }
	            // A null slot tells getBitmap to read the frame from the temp file for that slot.
	            newBytes = null;
	    	}
	    	
	    	if (counter % 25 == 0 && debug) {
				LLog.d(Globals.TAG, CLASSTAG+" Writing frame: " + counter);
	    	}
	    	// Publishing happens under the class monitor that the readers share, while the
	    	// compression above runs outside it.
	    	synchronized (Writer.class) {
		    	bytes[counter] = newBytes;
		    	times[counter] = time;
		    	lastWrite = time;
		    	counter++;
		    	
		    	// Wrapping from maxCounter back to 1 marks the ring as cycled; if reading never
		    	// started, the reader begins at slot 2 rather than at slot 1, which is the write
		    	// slot.
		    	if (counter > maxCounter) {
		    		counter = 1;
		    		cycled = true;
		    		if (readCounter == 0) {
		    			readCounter = 2;
		    		}
		    	}
		    	// When the writer reaches the reader's slot, the reader is pushed one slot ahead.
		    	// With maxCounter 3, writing slots 1 to 3 wraps counter to 1 and sets readCounter
		    	// to 2; writing slot 1 again moves counter to 2 and pushes readCounter to 3.
		    	if (counter == readCounter) {
		    		readCounter++;
		    		if (readCounter > maxCounter) {
		    			readCounter = 1;
		    		}
		    	}
	    	}
    	}
	}

	/**
	 * Same flow as the overlay write but without any text, using a fresh output stream for each
	 * frame.
	 */
	public static void write(YuvImage yuv, long time) throws IOException {
    	//if we are too slow writing, it's just possible that earlier 
    	//writing cycles for this frame did skip on time and this entire
    	//set of bytes is not worth writing anymore. When we do write them anyway,
    	//they will interfere with other prioritized thread processes
    	if (System.currentTimeMillis()-time > 2000) {
    		writeSkipped++;
    		if (System.currentTimeMillis()-lastWriteSkippedNotification > 2000) {
        		LLog.d(Globals.TAG, CLASSTAG+".write: skipping " + (int)(1000.0*writeSkipped/
        				(System.currentTimeMillis()-lastWriteSkippedNotification)) + " fps");
    			writeSkipped = 0;
    			lastWriteSkippedNotification = System.currentTimeMillis();
    		}
    	} else {
			Rect rect = new Rect(0, 0, yuv.getWidth(), yuv.getHeight());
	    	byte[] newBytes = null;
	    	
	    	mayUseMemory();
	    	
	    	if (!fileBased) {
	    		try {
	    			ByteArrayOutputStream out = new ByteArrayOutputStream();
		    		yuv.compressToJpeg(rect, jpegQuality, out);
					newBytes = out.toByteArray();
	    		} catch (Exception e) {
					LLog.e(Globals.TAG, CLASSTAG+" Could not convert YUV to byte stream"+e.getMessage());
					fileBased = true;
	    		}
	    	}
	    	
	    	if (fileBased) {
	            FileOutputStream file = new FileOutputStream(tempPath(counter), false);
	            try {
	    		yuv.compressToJpeg(rect, jpegQuality, file);
	            } finally {
	                file.close();
	            }
	            newBytes = null;
	    	}
	    	
	    	if (counter % 25 == 0 && debug) {
				LLog.d(Globals.TAG, CLASSTAG+" Writing frame: " + counter);
	    	}
	    	synchronized (Writer.class) {
		    	bytes[counter] = newBytes;
		    	times[counter] = time;
		    	lastWrite = time;
		    	counter++;
		    	
		    	if (counter > maxCounter) {
		    		counter = 1;
		    		cycled = true;
		    		if (readCounter == 0) {
		    			readCounter = 2;
		    		}
		    	}
		    	if (counter == readCounter) {
		    		readCounter++;
		    		if (readCounter > maxCounter) {
		    			readCounter = 1;
		    		}
		    	}
	    	}
    	}
	}

	/**
	 * Advances the read position, wrapping from maxCounter to 1.
	 */
	private static void incReadCounter() {
		if (readCounter % 25 == 0 && debug) {
			LLog.d(Globals.TAG, CLASSTAG+" Reading frame: " + readCounter);
		}

		readCounter++;

		if (readCounter > maxCounter) {
			readCounter = 1;
		}
	}


	/**
	 * Steps the read position back one slot unless that would land on the write slot, where slot 1
	 * counts as following maxCounter. Before the ring has cycled it can reach 0, which
	 * checkDecreasingReadCounter then rejects; after cycling it wraps to maxCounter.
	 */
	private static void decReadCounter() {
		if (readCounter % 25 == 0 && debug) {
			LLog.d(Globals.TAG, CLASSTAG+" Reading frame: " + readCounter);
		}

		if (readCounter-1 != counter && !(readCounter-1 == 0 && counter == maxCounter)) {
			if (readCounter >= 0) {
				readCounter--;
			}
			if (cycled && readCounter < 1) {
				readCounter = maxCounter;
			}
		}
	}

	/**
	 * Starts reading at slot 1 on first use, then keeps the reader off the write slot, off the
	 * newest slot just before it (maxCounter counts as just before 1), and off any slot timed at
	 * lastWrite; with counter 5, slot 3 is readable but slots 4 and 5 are not.
	 */
	private static boolean checkReadCounter() {
		if (lastWrite == 0) {
			return false;
		}
		if (readCounter == 0) {
			readCounter = 1;
		}
		return (readCounter != counter &&
				readCounter+1 != counter &&
				!(readCounter == maxCounter && counter == 1) &&
				times[readCounter] != lastWrite);
	}
	
	/**
	 * The reader may step back and read only if it has started, something has been written, and
	 * neither its slot nor the one before it is the write slot, where slot 1 is preceded by
	 * maxCounter.
	 */
	private static boolean checkDecreasingReadCounter() {
		return (readCounter != 0 && lastWrite != 0 && 
				(readCounter != counter &&
				readCounter-1 != counter &&
				!(readCounter-1 == 0 && counter == maxCounter)));
	}

	/**
	 * Returns the next frame for delayed playback, where a frame is due delay ms after its capture
	 * time, or null when no readable frame is left. Late frames are skipped, and the chosen frame
	 * is decoded and the reader advanced under the lock; the call then sleeps until the frame is
	 * due.
	 */
	public static BitmapHolder get(long delay, long targetTime) throws InterruptedException {
		BitmapHolder result = null;
		long wait;
		synchronized(Writer.class) {
			if (checkReadCounter()) {
				long time = System.currentTimeMillis();
				// A capture at 10000 with delay 3000 and now 12990 gives a wait of 10 ms; at now
				// 13050 the wait is -50 and the frame is skipped.
				wait = times[readCounter]+delay-time;
				// This local shadows the field, which is why the logs below name Writer.counter.
				int counter = 0;
				// skip frames that are more than 30 ms late, at most 30 of them
				while (wait < -30 && counter++ < 30) {
					readSkipped++;
					// The skip rate and the average sleep per second are logged at most every 5 s.
					if (System.currentTimeMillis()-lastReadSkippedNotification > 5000) {
						LLog.d(Globals.TAG, CLASSTAG+".read: skipping " + (int)(1000.0*readSkipped/
								(System.currentTimeMillis()-lastReadSkippedNotification)) + " fps, " +
								"waited: "+(int)(1000*totalWait/(System.currentTimeMillis()-lastReadSkippedNotification)) + " ms");
						readSkipped = 0;
						totalWait = 0;
						lastReadSkippedNotification = System.currentTimeMillis();
					}
					incReadCounter();
					if (checkReadCounter()) {
						wait = times[readCounter]+delay-time;
					} else {
						if (debug) {
							LLog.d(Globals.TAG, CLASSTAG+".get checkReadCounter = false at readCounter " + readCounter+" and counter " + Writer.counter);
						}
						return null;
					}
				}
				result = getBitmap(false);
				incReadCounter();
			} else {
				if (debug) {
					LLog.d(Globals.TAG, CLASSTAG+".get checkReadCounter = false at readCounter " + readCounter+" and counter " + Writer.counter);
				}
				return null;
			}
		}
		// The sleep happens outside the synchronized block so writers are not held up; waits at or
		// above targetTime are not slept at all.
		if (wait > 0 && wait < targetTime) {
			Thread.sleep(wait);
			totalWait += wait;
		}
		
		if (result != null) {
			return result;
		} else {
			return null;	
		}
	}

	/**
	 * Returns the frame at the read position and advances past it, with no delay handling; returns
	 * null when the reader is too close to the writer.
	 */
	public synchronized static BitmapHolder getNext() throws InterruptedException {
		BitmapHolder result = null;
		if (checkReadCounter()) {
			result = getBitmap(false);
			incReadCounter();
		} else {
			if (debug) {
				LLog.d(Globals.TAG, CLASSTAG+".getNext checkReadCounter = false at readCounter " + readCounter);
			}
		}
		return result;
	}
	
	/**
	 * Moves frames-1 slots forward, checking before each step, then reads the slot reached and
	 * advances past it, so frames 1 acts like getNext(). It returns null at the first failed
	 * check.
	 */
	public static synchronized BitmapHolder getNext(int frames) throws InterruptedException {
		BitmapHolder result = null;
		
		LLog.d(Globals.TAG, CLASSTAG+".getNext("+frames+") at " + readCounter + " writing at "+counter);
		
		for (int i=0;i<frames;i++) {
			if (checkReadCounter()) {
				if (i > 0) {
					incReadCounter();
				}
			} else {
				LLog.d(Globals.TAG, CLASSTAG+".getNext checkReadCounter = false at readCounter " + readCounter);
				return result;
			}
		}
		result = getBitmap(false);
		incReadCounter();
		
		return result;
	}
	
	/**
	 * Decodes a slot from its in-memory bytes or, when those are null, from its temp file. An
	 * OutOfMemoryError switches to file mode and drops the slot's bytes, leaving the holder with a
	 * null bitmap; pictureOnly only enables a log line.
	 */
	private static synchronized BitmapHolder getBitmap(boolean pictureOnly) {
		if (pictureOnly) {
			LLog.d(Globals.TAG, CLASSTAG+".getBitmap "+readCounter);
		}
		
		Bitmap b = null;
		
		byte[] by = bytes[readCounter];
		long time = times[readCounter];
		try {

			if (by == null) {
				String name = tempPath(readCounter);
				b = BitmapFactory.decodeFile(name);
			} else {
				b = BitmapFactory.decodeStream(new ByteArrayInputStream(by));
			}
		} catch (OutOfMemoryError e) {
			fileBased = true;
			bytes[readCounter] = null;
		}
		return new BitmapHolder(b, time);
	}
	
	/**
	 * Steps back one slot and reads it, checking both before and after the step; the reader is not
	 * advanced after reading, so repeated calls walk backwards. Returns null if either check
	 * fails.
	 */
	public synchronized static BitmapHolder getPrevious() throws InterruptedException {
		BitmapHolder result = null;
		
		if (checkDecreasingReadCounter()) {
			decReadCounter();
			if (checkDecreasingReadCounter()) {
				result = getBitmap(false);
			} else {
				if (debug) {
					LLog.d(Globals.TAG, CLASSTAG+".getPrevious (2) checkReadCounter = false at readCounter " + readCounter);
				}
			}
		} else {
			if (debug) {
				LLog.d(Globals.TAG, CLASSTAG+".getPrevious checkReadCounter = false at readCounter " + readCounter);
			}
		}
		return result;
	}
	
	/**
	 * Steps back frames slots, checking before and after each step, then reads the slot reached; a
	 * failed check returns null and leaves the reader where it stopped.
	 */
	public synchronized static BitmapHolder getPrevious(int frames) throws InterruptedException {
		BitmapHolder result = null;
		
		for (int i=0;i<frames;i++) {
			if (checkDecreasingReadCounter()) {
				decReadCounter();
				if (!checkDecreasingReadCounter()) {
					LLog.d(Globals.TAG, CLASSTAG+".getPrevious (2) checkReadCounter = false at readCounter " + readCounter);
					return result;
				}
			} else {
				LLog.d(Globals.TAG, CLASSTAG+".getPrevious checkReadCounter = false at readCounter " + readCounter);
				return result;
			}
		}
		
		LLog.d(Globals.TAG, CLASSTAG+".getPrevious, readCounter = " + readCounter);
		result = getBitmap(false);
		return result;
	}
	
	
    /**
     * Stores the frames of the given number of seconds before the read position as numbered files.
     * @param seconds
     * @return the calculated frame rate, or -1
     */
    public static int rename(int seconds) {
    	long top = -1;
    	long from = -1;
    	// The window covers seconds*30 slots, so at frame rates above 30 fps it spans less than
    	// the requested time.
    	int frames = seconds * 30;
    	int index = 0;
    	int cntr = 1;
    	int step;
    	int i = readCounter;
    	
    	// Times are measured back from the frame at the read position.
    	top = times[i];

    	for (step = 0; step < frames; step++) {
    		// Maps step to the slots just before the read position, oldest first, wrapping through
    		// 1..maxCounter; with maxCounter 3000, read position 10 and 60 frames, steps 0 to 59
    		// give slots 2950..3000 and then 1..9.
    		index = (maxCounter + i - frames + step - 1) % maxCounter + 1;
    		// Only frames captured less than seconds*1000 ms before top are saved, which leaves
    		// out slots from earlier laps; from keeps the oldest capture time that was kept.
    		if (times[index] > top - seconds*1000) {
    			if (from == -1) {
    				from = times[index];
    			}
    			
    			String newFile = storePath(cntr);
    			
    			// Temp-file frames are moved to their store name and in-memory frames are written
    			// out; a failed in-memory write is logged and does not use up a number.
    			if (bytes[index] == null) {
                    File file = new File(tempPath(index));
                    renamed.add(newFile);
                    file.renameTo(new File(newFile));
                    cntr++;
    			} else {
                    try {
						FileOutputStream file = new FileOutputStream(newFile, false);
						try {
	    				file.write(bytes[index]);
						} finally {
	    	            file.close();
						}
	                    renamed.add(newFile);
	                    cntr++;
					} catch (FileNotFoundException e) {
						LLog.d(Globals.TAG, CLASSTAG+".rename: File not found for writing: " + newFile, e);
					} catch (IOException e) {
						LLog.d(Globals.TAG, CLASSTAG+".rename: IO Exception writing: " + newFile, e);
					}
    			}
    		}
    	}
    	
    	int fps = -1;
    	if (top-from > 0) {
    		// For instance, 50 files spanning 1960 ms give 50*1000/1960 = 25 fps; -1 is returned
    		// when top-from is not positive.
    		fps = (int) ((cntr-1) * 1000 / (top-from));
			LLog.d(Globals.TAG, CLASSTAG+".rename "+seconds+" sec, " + fps + " fps calculated");
    	}
    	return fps;
    }
 
    /**
     * Deletes every file recorded by rename and empties the list, so each file is deleted only
     * once.
     */
    public static void delete() {
    	String file;
    	while ((file = renamed.poll()) != null) {
           new File(file).delete();
    	}
    }

    /**
     * Rewinds writing to slot 1 and reading to its not-started state; buffered bytes, times,
     * lastWrite and file mode stay as they are, and the slots are reused as new frames arrive.
     */
    public synchronized static void reset() {
    	counter = 1;
    	readCounter = 0;
    	cycled = false;
    }

    /**
     * Pairs a decoded frame, null if decoding failed, with its capture time in ms.
     */
    public static class BitmapHolder {
    	public final Bitmap bits;
    	public final long time;
    	
    	public BitmapHolder(Bitmap bits, long time) {
    		this.bits = bits;
    		this.time = time;
    	}
    }
}
