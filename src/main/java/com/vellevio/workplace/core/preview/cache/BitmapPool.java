package com.vellevio.workplace.core.preview.cache;

import android.graphics.Bitmap;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.preview.ui.Geometry;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pool of variable size mutable bitmaps. Bitmaps are added to the pool and later
 * removed for reuse with different bitmap storage identified by their
 * {@link Geometry}.
 *
 * <p>The size of the bitmap pool is configurable at creation time and the pool
 * does not grow. Adding bitmaps to the pool frees up memory occupied by other bitmaps already
 * in the pool to ensure the pool does not grow beyond its maximum size. If that is not possible
 * (for example a very large bitmap does not fit) the pool ignores the addition of the bitmap.</p>
 *
 * <p>This class is not thread-safe. Consumers need to ensure proper synchronization externally.</p>
 */
public class BitmapPool {
	
	//--- data and static members
	public static final String TAG = GenericUtils.getClassSimpleName(BitmapPool.class);
	private static final boolean DEBUG = true;
	
	/** Bitmap pool top size in bytes.
	 * The bitmaps held by the pool never occupy more than this size.
	 * The size does not include memory used by bitmaps not in the pool. */
	private final int maxSize;
	
	/** Number of bytes currently used by bitmaps in the pool. */
	private int currentSize;
	
	/** Bitmaps grouped by geometry and then organized by area in a TreeMap.
	 * Each bitmap cached in the associated LinkedList must be mutable
	 * ({@link Bitmap#isMutable()}), otherwise {@link #put(Bitmap)}
	 * will reject caching it. */
	private final TreeMap<Geometry, LinkedList<Bitmap>> bitmapsByGeometry;
	
	/** Comparator that orders geometries by descending area. */
	private static final Comparator<Geometry> AREA_COMPARATOR = new Comparator<Geometry>() {
		@Override
		public int compare(Geometry g1, Geometry g2) {
			int area1 = area(g1);
			int area2 = area(g2);
			// Larger area sorts first, so ensureFree() evicts the biggest bitmaps first. Equal
			// areas compare as 0, so the TreeMap treats e.g. 100x200 and 200x100 as one key
			// sharing one list.
			return area2 - area1;
		}
	};
	
	//--- methods and constructors
	/**
	 * Construct a BitmapPool with defined maximum bitmap storage size.
	 * @param maxSize maximum number of bytes the pool is allowed to allocate at a given time
	 * for bitmap storage.
	 * This amount does not include memory used by bitmaps not in the pool.
	 */
	public BitmapPool(int maxSize) {
		// Keys are matched through AREA_COMPARATOR, so lookups and inserts go by area alone.
		bitmapsByGeometry = new TreeMap<Geometry, LinkedList<Bitmap>>(AREA_COMPARATOR);
		this.maxSize = maxSize;
		this.currentSize = 0;
	}
	
	/**
	 * Geometry's area calculates the required number of bytes to represent a
	 * bitmap of given dimensions using 4 bytes per pixel.
	 */
	private static int area(Geometry g) {
		// Counted at 4 bytes per pixel whatever the bitmap's own config is; e.g. 100x50 gives
		// 20,000 bytes.
		return g.getWidth() * g.getHeight() * 4;
	}
	
	/**
	 * If possible remove a bitmap with requested geometry and return it.
	 * @return the freed up bitmap or null if none was available.
	 */
	public Bitmap get(Geometry geom) {
		int geomArea = area(geom);
		LinkedList<Bitmap> bitmaps = bitmapsByGeometry.get(geom);
		// A list in the map is never empty, because get() and ensureFree() both drop a list when
		// its last bitmap goes. That keeps removeFirst() from failing here.
		if (bitmaps == null) {
			if (DEBUG) Logz.logDebug(TAG, "x get(): MISS, geom: " + geom.toString());
			return null;
		} else {
			currentSize -= geomArea;
			// With addLast() in put(), bitmaps of one key come out oldest first.
			Bitmap result = bitmaps.removeFirst();
			if (bitmaps.size() == 0) {
				bitmapsByGeometry.remove(geom);
			}
			if (DEBUG) Logz.logDebug(TAG, "o get(): HIT,  geom: " + geom.toString());
			return result;
		}
	}
	
	/**
	 * @brief Ensure the bitmap is in the pool.<br>
     *
     * <p><b>Note that the caller must give up his reference when calling put().<br>
     *
     * Write a bitmap into the pool. The method ensures the bitmap is in the pool
     * evicting other pooled bitmaps if the pool lacks free capacity. The
     * evicted bitmaps are chosen from geometries with larger area first.</p>
	 * @return false if the capacity could not be freed for the bitmap and it is
	 * not in the bitmap pool or true otherwise.
	 */
	public boolean put(Bitmap bitmap) {
		if (!bitmap.isMutable()) {
			// Don't store images that can't be reused to the pool.
			if (DEBUG) Logz.logDebug(TAG, "xx put(): can't put immutable bitmap: " + bitmap);
			return false;
		}
		
		Geometry geom = Geometry.create(bitmap.getWidth(), bitmap.getHeight());
		int geomArea = area(geom);
		
		int avail = getAvailable();
		if (avail < geomArea) {
			// When this fails, ensureFree() has already evicted every pooled bitmap. A bitmap
			// larger than maxSize therefore empties the pool and is still rejected.
			boolean success = ensureFree(geomArea);
			if (!success) {
				if (DEBUG) Logz.logDebug(TAG, "xx put(): can't free : " + geomArea 
						+ "; avail: " + getAvailable()
						+ "; geom: " + geom
						+ "; bitmap: " + bitmap);
				return false;
			}
		}
		
		LinkedList<Bitmap> bitmaps = bitmapsByGeometry.get(geom);
		if (bitmaps == null) {
			bitmaps = new LinkedList<Bitmap>();
			bitmapsByGeometry.put(geom, bitmaps);
		}
		bitmaps.addLast(bitmap);
		// currentSize stays equal to the sum of area() over all pooled bitmaps. get() and
		// ensureFree() subtract the same per-key amount.
		currentSize += geomArea;
		
		if (DEBUG) Logz.logDebug(TAG, "oo put(): inserted geom: " + geom.toString());
		return true;
	}
	
	public int getCurrentSize() {
		return currentSize;
	}
	
	public int getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Ensure there is enough free space to store additional bytes. Bitmaps with
	 * larger area are evicted before those with smaller area.
	 * @return true if the pool has the requested free space available, false if free
	 * space could not be guaranteed
	 */
	private boolean ensureFree(int geomArea) {
		int avail = getAvailable();
		if (avail >= geomArea) {
			return true;
		} else {
			// Entries come in descending area, which yields the largest-first eviction order.
			for (Iterator<Map.Entry<Geometry, LinkedList<Bitmap>>> iter = bitmapsByGeometry.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Geometry, LinkedList<Bitmap>> next = iter.next();
				Geometry key = next.getKey();
				LinkedList<Bitmap> value = next.getValue();
				int area = area(key);
				// free bitmaps(s) of given geometry
				for (Iterator<Bitmap> lIter = value.iterator(); lIter.hasNext();) {
					lIter.next();
					lIter.remove();
					currentSize -= area;
					if (getAvailable() >= geomArea) {
						// Stop once enough is free, so the remaining bitmaps of this geometry stay
						// pooled.
						break;
					}
				}
				if (value.size() == 0) {
					// Removing through the iterator keeps the iteration valid and upholds the
					// no-empty-list rule that get() relies on.
					iter.remove();
				}
				if (getAvailable() >= geomArea) {
					return true;
				}
			}
			return false;
		}
	}

	/** Get the number of available free bytes in the pool.*/
	public int getAvailable() {
		return maxSize - currentSize;
	}

}
