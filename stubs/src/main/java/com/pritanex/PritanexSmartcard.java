/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The contact smartcard reader, with its card slot and its SAM slot. */
public class PritanexSmartcard {
	public enum InterfaceID {
		PRIMARY_SLOT, PRIMARY_SAM
	}

	/** A card: its ATR and the response it gives to each command APDU it knows. */
	static final class Card {
		final byte[] atr;
		final Map<ByteBuffer, byte[]> responses = new HashMap<>();
		volatile boolean inserted = true;

		Card(byte[] atr, Map<ByteBuffer, byte[]> responses) {
			this.atr = atr.clone();
			this.responses.putAll(responses);
		}
	}

	private final CopyOnWriteArrayList<PritanexSmartcardListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<InterfaceID, Card> slots = new EnumMap<>(InterfaceID.class);

	PritanexSmartcard() {
	}

	public static PritanexSmartcard getInstance() {
		return Pritanex.getInstance().smartcard;
	}

	public void addEventListener(PritanexSmartcardListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexSmartcardListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isSmartcardSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a card is inserted into a slot; responses map each command APDU it knows to its answer. */
	public void insertCard(InterfaceID slot, byte[] atr, Map<ByteBuffer, byte[]> responses) {
		synchronized (this.slots) {
			this.slots.put(slot, new Card(atr, responses));
		}
		for (PritanexSmartcardListener listener : this.listeners) {
			listener.smartcardInsertedEvent();
		}
	}

	/** Stand-in only: the card is taken out of a slot. */
	public void removeCard(InterfaceID slot) {
		Card card;
		synchronized (this.slots) {
			card = this.slots.remove(slot);
		}
		if (card != null) {
			card.inserted = false;
			for (PritanexSmartcardListener listener : this.listeners) {
				listener.smartcardRemovedEvent();
			}
		}
	}

	public boolean isSmartcardInserted() throws PritanexException {
		Pritanex.getInstance().checkSled();
		synchronized (this.slots) {
			return this.slots.containsKey(InterfaceID.PRIMARY_SLOT);
		}
	}

	public PritanexSmartcardSession startSession_v3(InterfaceID interfaceID) throws PritanexException {
		Pritanex.getInstance().checkSled();
		Card card;
		synchronized (this.slots) {
			card = this.slots.get(interfaceID);
		}
		if (card == null) {
			throw new PritanexException("No card in " + interfaceID);
		}
		return new PritanexSmartcardSession(card);
	}

	public PritanexAPDU exchangeAPDU(PritanexSmartcardSession session, PritanexAPDU command) throws PritanexException {
		Pritanex.getInstance().checkSled();
		if (session == null || !session.card.inserted) {
			throw new PritanexException("No smartcard session");
		}
		byte[] response = session.card.responses.get(ByteBuffer.wrap(command.getAPDU()));
		// 6D 00: instruction code not supported
		return new PritanexAPDU(response != null ? response : new byte[] { 0x6D, 0x00 });
	}
}
