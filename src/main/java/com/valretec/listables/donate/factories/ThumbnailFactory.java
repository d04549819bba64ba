/*
 * Decodes image files and contact photos into small bitmaps in two passes: it reads the image
 * bounds first, then decodes again with a power-of-two sample size so the longest edge lands near
 * a limit. create and createFromPath use the 64-pixel limit, while the other methods take maxSize
 * from the caller. Only createFromPath and createFromContactID go through ThumbnailCache, keyed by
 * the path string and by the Integer contact id; the rest decode on every call. Every exception is
 * printed and leaves a null result instead of propagating.
 */
package com.valretec.listables.donate.factories;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valretec.listables.donate.cache.ThumbnailCache;

import java.io.InputStream;

public class ThumbnailFactory {
	/**
	 * Longest-edge target in pixels for the methods that take no maxSize.
	 */
	private static final int IMAGE_MAX_SIZE = 64;

	/**
	 * Same steps as createFromPath without the cache, so each call decodes the file again.
	 */
	public static Bitmap create(String pathName) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// allocates no pixels, so the size is known before any memory is spent.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, o);

			int largestEdge = Math.max(o.outHeight, o.outWidth);
			int scale = 1;

			if (largestEdge > IMAGE_MAX_SIZE) {
				double sourceScale = (double) IMAGE_MAX_SIZE / largestEdge;
				// Rounds log base 2 of largestEdge/64 to the nearest whole number, so the decoded
				// edge may end up above or below the limit. For 512: 64/512 = 0.125, the log ratio
				// is 3, scale is 8 and the edge becomes 64. For 100: 0.64 gives 0.64, which rounds
				// to 1, so scale is 2 and the edge is 50. For 90: 0.49 rounds to 0, so scale is 1
				// and the edge stays 90.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(sourceScale) / Math.log(0.5)));
			}

			o.inSampleSize = scale;
			// Bounds mode must be cleared, or the second decode would again return no pixels.
			o.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(pathName, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Identical to createCustomSizeFromPath: both scale against the caller's maxSize instead of 64
	 * and skip the cache.
	 */
	public static Bitmap createWithCustomSize(String pathName, int maxSize) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, o);

			int largestEdge = Math.max(o.outHeight, o.outWidth);
			int scale = 1;

			if (largestEdge > maxSize) {
				double sourceScale = (double) maxSize / largestEdge;
				scale = (int) Math.pow(2, (int) Math.round(Math.log(sourceScale) / Math.log(0.5)));
			}

			o.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(pathName, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	public static Bitmap createFromPath(String pathName) {
		Bitmap bmp = null;

		// A cached non-null bitmap skips decoding entirely; the lookup uses the exact path string.
		if (ThumbnailCache.get(pathName) != null) {
			bmp = ThumbnailCache.get(pathName);
		} else {
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathName, o);

				int largestEdge = Math.max(o.outHeight, o.outWidth);
				int scale = 1;

				if (largestEdge > IMAGE_MAX_SIZE) {
					double sourceScale = (double) IMAGE_MAX_SIZE / largestEdge;
					scale = (int) Math.pow(2, (int) Math.round(Math.log(sourceScale) / Math.log(0.5)));
				}

				o.inSampleSize = scale;
				o.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(pathName, o);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stored even when decoding failed and bmp is null.
			ThumbnailCache.put(pathName, bmp);
		}

		return bmp;
	}

	public static Bitmap createCustomSizeFromPath(String pathName, int maxSize) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, o);

			int largestEdge = Math.max(o.outHeight, o.outWidth);
			int scale = 1;

			if (largestEdge > maxSize) {
				double sourceScale = (double) maxSize / largestEdge;
				scale = (int) Math.pow(2, (int) Math.round(Math.log(sourceScale) / Math.log(0.5)));
			}

			o.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(pathName, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * The cache key is the id alone, so a later call with a different maxSize still gets the
	 * bitmap sized by the first call.
	 */
	public static Bitmap createFromContactID(int id, int maxSize, Context c) {
		Bitmap bmp = null;

		if (ThumbnailCache.get(Integer.valueOf(id)) != null) {
			bmp = ThumbnailCache.get(Integer.valueOf(id));
		} else {
			ContentResolver cr = c.getContentResolver();
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			// Null when the contact has no photo; then nothing is decoded or cached and null is
			// returned.
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
			if (input != null) {
				try {
					// Get the bitmap size
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(input, null, o);

					int largestEdge = Math.max(o.outHeight, o.outWidth);
					int scale = 1;

					if (largestEdge > maxSize) {
						double sourceScale = (double) maxSize / largestEdge;
						scale = (int) Math.pow(2, (int) Math.round(Math.log(sourceScale) / Math.log(0.5)));
					}

					// The stream was consumed by the bounds pass, so reopen it
					input.close();
					input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

					o.inSampleSize = scale;
					o.inJustDecodeBounds = false;
					bmp = BitmapFactory.decodeStream(input, null, o);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block closes whichever stream is open at that point, which is
					// the reopened one on the normal path.
					try {
						if (input != null) {
							input.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Only successful decodes are stored, unlike createFromPath.
			if (bmp != null) {
				ThumbnailCache.put(Integer.valueOf(id), bmp);
			}
		}

		return bmp;
	}
}
