/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public class PritanexBarcodeSymbology {
	private static final String[] NAMES = { "Code 128", "Code 39", "EAN-13", "UPC-A", "QR Code", "PDF417", "Data Matrix" };

	public static String getSymbologyStringFromIndex(int index) {
		return Pritanex.nameFromTable(NAMES, index);
	}
}
