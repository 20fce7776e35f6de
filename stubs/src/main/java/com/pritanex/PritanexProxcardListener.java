/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexProxcardListener {
	void proxcardScanTriggerEvent();

	void proxcardScanTimeoutEvent();

	void proxcardScanningStopped();

	void proxcardScannedEvent(byte[] uid, int type);
}
