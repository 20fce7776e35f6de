/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.util.concurrent.CopyOnWriteArrayList;

public class PritanexBarcode {
	private final CopyOnWriteArrayList<PritanexBarcodeListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String barcode = null;
	private volatile int symbology = 0;

	PritanexBarcode() {
	}

	public static PritanexBarcode getInstance() {
		return Pritanex.getInstance().barcode;
	}

	public void addEventListener(PritanexBarcodeListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexBarcodeListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isBarcodeSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a barcode is held in front of the reader (null data takes it away). */
	public void presentBarcode(String data, int symbology) {
		this.symbology = symbology;
		this.barcode = data;
	}

	public void trigger(boolean enable) throws PritanexException {
		Pritanex.getInstance().checkSled();
		String data = this.barcode;
		for (PritanexBarcodeListener listener : this.listeners) {
			if (enable) {
				listener.barcodeTriggeredEvent();
				if (data != null) {
					listener.barcodeScannedEvent(data, this.symbology);
				} else {
					listener.barcodeTimeoutEvent();
				}
			}
			listener.barcodeScanningStopped();
		}
	}
}
