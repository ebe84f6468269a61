package com.callavel.barcode.decode;

/**
 * Answer of a decode: the text of the code found, or a failure.
 */
public interface DecodeCallback {
	/**
	 * Called only with non-empty text; null or empty data goes to onFail.
	 */
	void onSuccess(String text);

	void onFail();
}
