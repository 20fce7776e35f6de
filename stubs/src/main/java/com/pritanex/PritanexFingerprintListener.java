/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexFingerprintListener {
	void imageDataEvent(byte[] data, int type, int numRows, int numColumns);

	void templateDataEvent(byte[] data, int type);

	void userMessageEvent(int index, int current, int total, PritanexFingerprintUserRecord record);
}
