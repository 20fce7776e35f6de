/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

public interface PritanexExclusiveAccessListener {
	void pritanexLostExclusiveAccessEvent(String appPackage);

	void pritanexExclusiveAccessQueuedEvent(String appPackage);

	void pritanexAcquiredExclusiveAccessEvent();
}
