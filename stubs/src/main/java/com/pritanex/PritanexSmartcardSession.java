/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

/** A session with the card in one slot; it ends when that card is removed. */
public class PritanexSmartcardSession {
	final PritanexSmartcard.Card card;

	PritanexSmartcardSession(PritanexSmartcard.Card card) {
		this.card = card;
	}

	public byte[] getATR() {
		return this.card.atr.clone();
	}
}
