/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.util.concurrent.CopyOnWriteArrayList;

public class PritanexProxcard {
	/** Prox card types by index. */
	public static final class TYPE {
		private static final String[] NAMES = { "HID Prox", "EM4100", "Indala", "Mifare", "iCLASS" };

		public static String getString(int index) {
			return Pritanex.nameFromTable(NAMES, index);
		}
	}

	private final CopyOnWriteArrayList<PritanexProxcardListener> listeners = new CopyOnWriteArrayList<>();
	private volatile byte[] uid = null;
	private volatile int type = 0;

	PritanexProxcard() {
	}

	public static PritanexProxcard getInstance() {
		return Pritanex.getInstance().proxcard;
	}

	public void addEventListener(PritanexProxcardListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexProxcardListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isProxcardSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a prox card is held in front of the reader (a null uid takes it away). */
	public void presentCard(byte[] uid, int type) {
		this.type = type;
		this.uid = uid == null ? null : uid.clone();
	}

	public void trigger(boolean enable) throws PritanexException {
		Pritanex.getInstance().checkSled();
		byte[] card = this.uid;
		for (PritanexProxcardListener listener : this.listeners) {
			if (enable) {
				listener.proxcardScanTriggerEvent();
				if (card != null) {
					listener.proxcardScannedEvent(card.clone(), this.type);
				} else {
					listener.proxcardScanTimeoutEvent();
				}
			}
			listener.proxcardScanningStopped();
		}
	}
}
