/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexBarcodeListener {
	void barcodeTriggeredEvent();

	void barcodeTimeoutEvent();

	void barcodeScanningStopped();

	void barcodeScannedEvent(String data, int symbology);
}
