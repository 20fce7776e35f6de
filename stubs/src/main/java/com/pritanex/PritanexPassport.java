/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.util.concurrent.CopyOnWriteArrayList;

/** The swipe reader for a passport's machine readable zone. */
public class PritanexPassport {
	private final CopyOnWriteArrayList<PritanexPassportListener> listeners = new CopyOnWriteArrayList<>();

	PritanexPassport() {
	}

	public static PritanexPassport getInstance() {
		return Pritanex.getInstance().passport;
	}

	public void addEventListener(PritanexPassportListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexPassportListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isPassportSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a passport is swiped; its MRZ text is read. */
	public void swipePassport(String mrz) {
		for (PritanexPassportListener listener : this.listeners) {
			listener.passportReadEvent(mrz);
		}
	}
}
