/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The contactless reader, with a Mifare Classic 1K card: 16 sectors of 4 blocks of 16 bytes. */
public class PritanexMifare {
	private static final int BLOCKS = 64;
	private static final int BLOCK_SIZE = 16;
	private static final int KEY_SIZE = 6;

	private byte[] uid = null;
	private byte[][] blocks;
	private boolean selected = false;
	private int authenticatedSector = -1;
	private final Map<ByteBuffer, byte[]> loadedKeys = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	PritanexMifare() {
	}

	public static PritanexMifare getInstance() {
		return Pritanex.getInstance().mifare;
	}

	public boolean isPritanexMifareSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/**
	 * Stand-in only: a blank card is put in the field. Each sector's last block holds key A, the
	 * access bits and key B; both keys are 0xFF x 6 until that block is written.
	 */
	public synchronized void presentMifareCard(byte[] uid) {
		this.uid = uid.clone();
		this.blocks = new byte[BLOCKS][BLOCK_SIZE];
		System.arraycopy(uid, 0, this.blocks[0], 0, Math.min(uid.length, BLOCK_SIZE));
		for (int trailer = 3; trailer < BLOCKS; trailer += 4) {
			Arrays.fill(this.blocks[trailer], (byte) 0xFF);
			System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, this.blocks[trailer], KEY_SIZE, 4);
		}
		this.selected = false;
		this.authenticatedSector = -1;
	}

	private void checkSelected() throws PritanexException {
		Pritanex.getInstance().checkSled();
		if (!this.selected) {
			throw new PritanexException("No card selected");
		}
	}

	private void checkBlock(int block) throws PritanexException {
		checkSelected();
		if (block < 0 || block >= BLOCKS) {
			throw new PritanexException("No block " + block);
		}
	}

	private void checkAuthenticated(int block) throws PritanexException {
		checkBlock(block);
		if (block / 4 != this.authenticatedSector) {
			throw new PritanexException("Sector of block " + block + " is not authenticated");
		}
	}

	public synchronized byte[] mifareSelectCard() throws PritanexException {
		Pritanex.getInstance().checkSled();
		if (this.uid == null) {
			throw new PritanexException("No card in the field");
		}
		this.selected = true;
		this.authenticatedSector = -1;
		return this.uid.clone();
	}

	public synchronized void loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue) throws PritanexException {
		Pritanex.getInstance().checkSled();
		this.loadedKeys.put(ByteBuffer.wrap(keyRefOID.clone()), keyValue.clone());
	}

	/** keyType 0 is key A, 1 is key B. */
	public synchronized void mifareMutualAuth(byte[] key, byte[] random, int block, int keyType) throws PritanexException {
		this.authenticatedSector = -1;
		checkBlock(block);
		byte[] trailer = this.blocks[block / 4 * 4 + 3];
		int from = keyType == 0 ? 0 : BLOCK_SIZE - KEY_SIZE;
		if (!Arrays.equals(key, Arrays.copyOfRange(trailer, from, from + KEY_SIZE))) {
			throw new PritanexException("Authentication failed for block " + block);
		}
		this.authenticatedSector = block / 4;
	}

	public synchronized byte[] mifareReadBlock(int block, int length, boolean requestMAC, boolean requestEncryption) throws PritanexException {
		checkAuthenticated(block);
		// Gives a trailer's key A as stored, whereas a genuine Mifare Classic card always reads
		// key A back as zeros.
		return Arrays.copyOf(this.blocks[block], Math.min(length, BLOCK_SIZE));
	}

	public synchronized void mifareWriteBlock(int block, byte[] data, boolean requestMAC, boolean requestEncryption) throws PritanexException {
		checkAuthenticated(block);
		if (data.length > BLOCK_SIZE) {
			throw new PritanexException("A block holds " + BLOCK_SIZE + " bytes, got " + data.length);
		}
		// Block 0 and the access bits are written like any other block here; on a genuine card
		// block 0 is read-only and the access bits are enforced.
		System.arraycopy(data, 0, this.blocks[block], 0, data.length);
	}

	public synchronized byte[] mifareGetRandom(int blockIndex, int keyType, boolean authenticated) throws PritanexException {
		checkSelected();
		byte[] challenge = new byte[8];
		this.random.nextBytes(challenge);
		return challenge;
	}

	public synchronized void mifareHalt() throws PritanexException {
		Pritanex.getInstance().checkSled();
		this.selected = false;
		this.authenticatedSector = -1;
	}

	/** Switches the field off; the card must be selected again. */
	public synchronized void powerDown() throws PritanexException {
		mifareHalt();
	}
}
