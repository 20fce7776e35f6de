/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public class PritanexDriverNotInstalledException extends Exception {
	public PritanexDriverNotInstalledException(String message) {
		super(message);
	}
}
