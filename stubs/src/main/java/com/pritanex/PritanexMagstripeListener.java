/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexMagstripeListener {
	void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3);

	void magstripeRawReadEvent(byte[] track1, byte[] track2, byte[] track3);
}
