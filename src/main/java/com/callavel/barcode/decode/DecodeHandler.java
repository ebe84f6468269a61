package com.callavel.barcode.decode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Reads a barcode or QR code from a picture or a camera frame through zbar. Each call answers its
 * callback before it returns, so the caller may recycle the picture right after.
 */
public class DecodeHandler {

	/**
	 * Scans the whole bitmap, turned into gray levels.
	 */
	public static void ScanBarCode(Bitmap bitmap, DecodeCallback callback) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] gray = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int r = (pixels[i] >> 16) & 0xff;
			int g = (pixels[i] >> 8) & 0xff;
			int b = pixels[i] & 0xff;
			// Luma weights 0.299, 0.587 and 0.114, in thousandths. White gives 255 and pure red
			// gives 76. The byte cast keeps the 0..255 bits.
			gray[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
		}

		// Y800 is a single 8-bit gray plane: one byte per pixel, width * height bytes.
		Image image = new Image(width, height, "Y800");
		image.setData(gray);
		scan(image, callback);
	}

	/**
	 * Scans a camera preview frame (NV21, whose first width * height bytes are the gray levels),
	 * only its centered square of side cropSize, or of the frame's shorter side when that is less.
	 */
	public static void ScanFrame(byte[] data, int width, int height, int cropSize, DecodeCallback callback) {
		int side = Math.min(cropSize, Math.min(width, height));
		Image image = new Image(width, height, "Y800");
		image.setData(data);
		// The crop is centered. A 640 x 480 frame with cropSize 400 gives side 400 at 120,40.
		image.setCrop((width - side) / 2, (height - side) / 2, side, side);
		scan(image, callback);
	}

	private static void scan(Image image, DecodeCallback callback) {
		ImageScanner scanner = new ImageScanner();
		String text = null;

		if (scanner.scanImage(image) != 0) {
			// If several symbols are found, the last one's text is kept.
			for (Symbol symbol : scanner.getResults()) {
				text = symbol.getData();
			}
		}

		// Null and empty text both count as a failure.
		if (TextUtils.isEmpty(text))
			callback.onFail();
		else
			callback.onSuccess(text);
	}
}
