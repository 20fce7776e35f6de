/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public class PritanexNoExclusiveAccessException extends PritanexException {
	public PritanexNoExclusiveAccessException() {
		super("This application does not have exclusive access to the Pritanex driver");
	}
}
