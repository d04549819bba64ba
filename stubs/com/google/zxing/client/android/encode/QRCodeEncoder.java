/*
 * Draws the intent's ENCODE_DATA as a black-on-white QR bitmap, ignoring the context and the type
 * and format extras that ZXing's encoder reads.
 */
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stand-in for ZXing's Android QRCodeEncoder (the Barcode Scanner app's encoder, not served as a
 * library): encodes the intent's ENCODE_DATA as a square QR code bitmap through the served
 * com.google.zxing:core.
 */
public final class QRCodeEncoder {
	private final String contents;
	private final int dimension;

	public QRCodeEncoder(Context context, Intent intent, int dimension) {
		this.contents = intent.getStringExtra("ENCODE_DATA");
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
