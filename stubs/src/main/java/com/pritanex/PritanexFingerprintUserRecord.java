/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public class PritanexFingerprintUserRecord {
	private final String databaseUserID;
	private final byte[] userData;

	public PritanexFingerprintUserRecord(String databaseUserID, byte[] userData) {
		this.databaseUserID = databaseUserID;
		this.userData = userData.clone();
	}

	public String getDatabaseUserID() {
		return this.databaseUserID;
	}

	public byte[] getUserData() {
		return this.userData.clone();
	}
}
