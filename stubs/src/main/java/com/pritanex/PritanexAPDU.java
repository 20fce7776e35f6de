/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

/** An ISO 7816-4 APDU. */
public class PritanexAPDU {
	private final byte[] apdu;

	PritanexAPDU(byte[] apdu) {
		this.apdu = apdu.clone();
	}

	/** Parses a command APDU: CLA INS P1 P2, then optionally Lc and data, then optionally Le. */
	public static PritanexAPDU fromStream(byte[] stream) throws PritanexException {
		if (stream.length < 4) {
			throw new PritanexException("A command APDU has at least 4 bytes, got " + stream.length);
		}
		if (stream.length > 5) {
			int lc = stream[4] & 0xFF;
			if (lc == 0 || (stream.length != 5 + lc && stream.length != 6 + lc)) {
				throw new PritanexException("Lc " + lc + " does not agree with the APDU length " + stream.length);
			}
		}
		return new PritanexAPDU(stream);
	}

	public byte[] getAPDU() {
		return this.apdu.clone();
	}
}
