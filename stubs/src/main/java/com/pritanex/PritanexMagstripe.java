/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.util.concurrent.CopyOnWriteArrayList;

public class PritanexMagstripe {
	private final CopyOnWriteArrayList<PritanexMagstripeListener> listeners = new CopyOnWriteArrayList<>();

	PritanexMagstripe() {
	}

	public static PritanexMagstripe getInstance() {
		return Pritanex.getInstance().magstripe;
	}

	public void addEventListener(PritanexMagstripeListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexMagstripeListener listener) {
		this.listeners.remove(listener);
	}

	/** Stand-in only: a card is swiped; a track that is not on the card is null. */
	public void swipeCard(byte[] track1, byte[] track2, byte[] track3) {
		for (PritanexMagstripeListener listener : this.listeners) {
			listener.magstripeReadEvent(track1, track2, track3);
			listener.magstripeRawReadEvent(track1, track2, track3);
		}
	}
}
