/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexButtonListener {
	void pritanexLeftButtonEvent(boolean pressed);

	void pritanexRightButtonEvent(boolean pressed);
}
