/*
 * Fetches bitmaps by URL through two cache levels. The first is an in-memory BitmapLruCache
 * measured in kilobytes. The second is a set of files in the app cache directory, each named by
 * the MD5 hex of the URL. A miss in both downloads the URL into that file with downloadToStream,
 * then decodes it with a power-of-two sample size and scales it to the requested size. One
 * instance is shared through getInstance, and almost every method swallows its exceptions and
 * returns null, 0 or false.
 */
package com.mimeza.tracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapCache
{
	private File cacheDir;
	private LruCache memoryCache;
    private static BitmapCache instance=null;
    
    private BitmapCache(Context context)
    {
        try
    	{
	    	cacheDir = getDiskCacheDir(context);
	        // BitmapLruCache counts each entry in KB, so a budget of 10240 is roughly 10 MB of
	        // pixels. If an exception occurs here, it is swallowed and the affected fields stay
	        // null.
	        memoryCache = new BitmapLruCache(this, 10240);
    	}
    	catch (Exception e){}
    }
    
    /**
     * The byte count reported depends on the API level. Before API 12 it is computed as row bytes
     * times height; a 100x100 ARGB_8888 bitmap gives 400 * 100 = 40000. A null bitmap yields 0.
     */
    public static int getBitmapSize(Bitmap bmp) 
    {
		int bmpSize = 0;
		try
		{
	        if(bmp!=null)
	        {
	            if (android.os.Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.KITKAT)
	            {
	            	bmpSize = bmp.getAllocationByteCount();
	            }
	            else if(android.os.Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.HONEYCOMB_MR1) 
	            {
	            	bmpSize = bmp.getByteCount();
	            } 
	            else 
	            {
	            	int iBytes =  bmp.getRowBytes();
	            	int iHeight = bmp.getHeight();
	            	bmpSize = iBytes * iHeight;
	            }
	        }
		}
		catch(Exception e){}
        return bmpSize;
    }
    
    /**
     * The context matters only on the first call, when it fixes the cache directory. Contexts
     * passed later are ignored.
     */
    public static BitmapCache getInstance(Context context)
    {
    	try
    	{
	        if(instance==null)
	        	instance = new BitmapCache(context);
    	}
    	catch (Exception e){}
        return instance;
    }
    
    private File getDiskCacheDir(Context context) 
    {
    	File rtFile = null;
    	try
    	{
	        rtFile = context.getCacheDir();
	        if (!rtFile.exists())
	            rtFile.mkdirs();
    	}
    	catch (Exception e){}
        return rtFile;
    }

    /**
     * The loop doubles the sample size while both halved dimensions stay above the target. Raw
     * 2000x1500 with a 300x200 target gives halves of 1000x750; that reaches 2 (500x375 still
     * larger) and then 4, where 250 is not above 300, so the result is 4.
     */
    int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) 
    {
    	int scaleBy = 1;
    	try
    	{
	        int rawHeight = options.outHeight;
	        int rawWidth = options.outWidth;
	        int halfRawHeight = rawHeight / 2;
	     	int halfRawWidth = rawWidth / 2;
	        if (rawHeight > targetHeight || rawWidth > targetWidth)
	        {
	            while ((halfRawHeight / scaleBy) > targetHeight  && (halfRawWidth / scaleBy) > targetWidth) 
	            {
	                scaleBy *= 2;
	            }
	        }
    	}
    	catch(Exception e){}
        return scaleBy;
    }
    
    /**
     * The memory cache is keyed by URL alone. A memory hit returns whatever bitmap was stored
     * first, which may have been scaled to a different target size. A null hash key returns null
     * right away.
     */
    public Bitmap getBitmap(Context context, String imageUrl, int targetWidth, int targetHeight)
    {
    	Bitmap bmp = null;
    	try
    	{
	        String key = hashKey(imageUrl);
	        if(key!=null)
		        bmp = (Bitmap) memoryCache.get(key);
	        else return bmp;
	        if (bmp == null) 
	        {
	            File bitmapFile = new File(cacheDir, key);
	            if (bitmapFile.exists())
	            {
	                bmp = decodeScaledBitmap(bitmapFile.getAbsolutePath(), targetWidth, targetHeight);
	            }
	            else
	            {
	                try 
	                {
	                    // downloadToStream closes this stream, through its buffered wrapper once
	                    // that wrapper exists. A failed download's file is removed.
	                    OutputStream os = new FileOutputStream(bitmapFile);
	                    if (downloadToStream(imageUrl, os)) 
	                    {
	                        bmp = decodeScaledBitmap(bitmapFile.getAbsolutePath(), targetWidth, targetHeight);
	                    }
	                    else
	                        bitmapFile.delete();
	                } 
	                catch (FileNotFoundException e) 
	                {
	                    e.printStackTrace();
	                }
	            } 
	            // Only successful decodes go into memory, so a failed fetch is retried on the next
	            // call.
	            if(bmp!=null)
	            	memoryCache.put(key, bmp);
	        }
    	}
    	catch(Exception e){}
        return bmp;
    }
    
    /**
     * The first decode reads only the image bounds, which are used to choose inSampleSize. The
     * second decode subsamples, and the final scale forces the exact target size without keeping
     * the aspect ratio.
     */
    Bitmap decodeScaledBitmap(String bitmapFile, int targetWidth, int targetHeight)
    {
    	Bitmap rtBmp = null;
    	try
    	{
		       BitmapFactory.Options options = new BitmapFactory.Options();
		       options.inJustDecodeBounds = true;
		       BitmapFactory.decodeFile(bitmapFile, options);
		       options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
		       options.inJustDecodeBounds = false;
		       Bitmap decodedBmp = BitmapFactory.decodeFile(bitmapFile, options);
		       if (decodedBmp != null) 
		       {
		    	   rtBmp = Bitmap.createScaledBitmap(decodedBmp, targetWidth, targetHeight, false);
		       }
    	}
    	catch(Exception e){}
       return rtBmp;
    }
    
    /**
     * The key is the MD5 of the URL's bytes in the platform default charset, as 32 hex characters.
     * If MD5 is unavailable, the decimal hashCode is used instead. A null URL throws inside the
     * outer try and yields null.
     */
    String hashKey(String key) 
    {
    	String cacheKey = null;
    	try
    	{
	        MessageDigest digest;
	        try 
	        {
	            digest = MessageDigest.getInstance("MD5");
	            digest.update(key.getBytes());
	            cacheKey = bytesToHex(digest.digest());
	        } 
	        catch (NoSuchAlgorithmException e) 
	        {
	            cacheKey = String.valueOf(key.hashCode());
	        } 
    	}
    	catch(Exception e){}
        return cacheKey;
    }
    
    String bytesToHex(byte[] bytes) 
    {
    	String dataHex = null;
    	try
    	{
	        StringBuilder hexStr = new StringBuilder();
	        for (int i = 0, srcLen = bytes.length; i < srcLen; i++) 
	        {
	            // Masking maps each signed byte into 0 to 255, and single digits are zero-padded.
	            // Byte -1 becomes "ff" and byte 10 becomes "0a".
	            String tempStr = Integer.toHexString(bytes[i] & 0xFF);
	            if (tempStr.length() == 1)
	                hexStr.append('0');
	            	hexStr.append(tempStr);
	        }
	        dataHex = hexStr.toString();
    	}
    	catch(Exception e){}
        return dataHex;
    }

    
    void disableConnectionReuseIfNeeded() 
    {
    	try
    	{
	        // Disable HTTP keep-alive before Froyo.
	        if (Build.VERSION.SDK_INT  <  Build.VERSION_CODES.FROYO) 
	        {
	            System.setProperty("http.keepAlive", "false");
	        }
    	}
    	catch(Exception e){}
    }
    
    /**
     * The response is copied one byte at a time through 8 KB buffers. The method returns true only
     * after the input reaches end of stream. Closing the buffered wrapper also closes the caller's
     * stream; if the wrapper was never built, the raw stream is closed directly. An IOException is
     * logged at error level and the method returns false.
     */
    boolean downloadToStream(String urlString, OutputStream outputStream)
    {
    	boolean rtVal = false;
    	HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
    	try
    	{
	        disableConnectionReuseIfNeeded();
	        try 
	        {
	            URL url = new URL(urlString);
	            urlConnection = (HttpURLConnection) url.openConnection();
	            in = new BufferedInputStream(urlConnection.getInputStream(), 8*1024);
	            out = new BufferedOutputStream(outputStream, 8*1024);
	
	            int curVal;
	            while ((curVal = in.read()) != -1) 
	            {
	                out.write(curVal);
	            }
	            rtVal = true;
	        } 
	        catch (IOException e) 
	        {
	            TrackerLogger.log(3,"Error in downloadBitmap - "+e);
	        }
	        finally 
	        {
	            if (urlConnection != null)
	                urlConnection.disconnect();
	            try 
	            {
	                if (out != null)
	                    out.close();
	                else
	                    outputStream.close();
	
	                if (in != null)
	                    in.close();
	            } 
	            catch (final IOException e) {}
	            catch(Exception e){}
	        }
    	}
    	catch(Exception ex)
    	{
			TrackerLogger.log(3,"Exception: "+ex.getMessage());
    	}
        return rtVal;
    }
}
