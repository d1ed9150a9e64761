/*
 * Sizes memory-cache entries in kilobytes taken from BitmapCache.getBitmapSize, so the maxSize
 * passed to the constructor is a budget in KB.
 */
package com.mimeza.tracker;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache
{
	final BitmapCache bitmapCache;

	BitmapLruCache(BitmapCache bitmapCache, int maxSize)
	{
		super(maxSize);
		this.bitmapCache = bitmapCache;
	}

	@Override
	protected int sizeOf(Object key, Object value) 
	{
		return entrySize((String)key, (Bitmap)value);
	}
	
	protected int entrySize(String bmpUrl, Bitmap bmp) 
	{
		int size = BitmapCache.getBitmapSize(bmp)/1024;
		// Integer division sends bitmaps under 1024 bytes to 0, so they are counted as 1. This
		// keeps every entry's size positive; a 500-byte bitmap counts as 1 KB.
		if(size==0) size = 1;
		return size;
	}
}
