/*
 * Process-wide static bitmap cache with two maps, one keyed by String and one by Integer, chosen
 * by overload.
 */
package com.valretec.listables.donate.cache;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ThumbnailCache {
	private static HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
	private static HashMap<Integer, Bitmap> contactsMap = new HashMap<Integer, Bitmap>();
	private ThumbnailCache(){}

	/**
	 * First put wins: a later put for an existing key is ignored, so replacing a bitmap needs a
	 * new key.
	 */
	public static void put(final String key, Bitmap bitmap) {
		if(map.containsKey(key) == false) {
			map.put(key, bitmap);
		}
	}

	/**
	 * Returns null on a miss. Nothing here removes entries, so the maps keep every bitmap added.
	 */
	public static Bitmap get(final String key) {
		if(map.containsKey(key)) {
			return map.get(key);
		} else {
			return null;
		}
	}
	
	public static void put(final Integer key, Bitmap bitmap) {
        if (!contactsMap.containsKey(key)) {
            contactsMap.put(key, bitmap);
        }
    }

    public static Bitmap get(final Integer key) {
        if (contactsMap.containsKey(key)) {
            return contactsMap.get(key);
        } else {
            return null;
        }
    }
}
