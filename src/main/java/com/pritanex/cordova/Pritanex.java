/*
 * Singleton that maps Cordova action names onto the com.pritanex.Pritanex driver singleton and
 * carries driver events back to JavaScript. execute either stores a CallbackContext for later
 * events or starts one thread per query or setting, which answers its context once with a result
 * or an error. The three listener fields forward exclusive-access, connection and button events to
 * whichever contexts are stored at that moment. handleOnResume must run before events flow, since
 * it registers the listeners and acquires the driver; handleOnPause unregisters them, releases the
 * driver and clears the granted flag.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexException;
import com.pritanex.PritanexExclusiveAccessListener;
import com.pritanex.PritanexNoExclusiveAccessException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Pritanex implements PritanexCordovaInterface {
	private static Pritanex instance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static Pritanex getInstance() {
		if (Pritanex.instance == null) {
			Pritanex.instance = new Pritanex();
		}

		return Pritanex.instance;
	}

	/**
	 * Contexts kept for repeated event delivery; null means no one is listening, and the matching
	 * listener then skips the event.
	 */
	private CallbackContext pritanexLeftButtonCallback = null;
	private CallbackContext pritanexRightButtonCallback = null;
	private CallbackContext pritanexConnectionCallback = null;
	private CallbackContext exclusiveAccessCallback = null;

	/**
	 * Guards exclusiveAccessCallback together with exclusiveAccessGranted so a check of one and a
	 * send on the other happen as one step.
	 */
	private final Object exclusiveAccessCallbackLock = new Object();
	/**
	 * Last exclusive-access state reported by the driver, so that a callback registered after the
	 * grant still learns it; written under exclusiveAccessCallbackLock by the listener.
	 */
	private volatile boolean exclusiveAccessGranted = false;

	private Pritanex() {
	}

	/**
	 * Listeners are added before acquirePritanex so that the acquire, connect and button events it
	 * causes are not missed.
	 */
	@Override
	public void handleOnResume() {
		com.pritanex.Pritanex.getInstance().addExclusiveAccessListener(this.pritanexExclusiveAccessListener);
		com.pritanex.Pritanex.getInstance().addConnectionListener(this.pritanexConnectionListener);
		com.pritanex.Pritanex.getInstance().addButtonListener(this.pritanexButtonListener);

		com.pritanex.Pritanex.getInstance().acquirePritanex();
	}

	@Override
	public void handleOnPause() {
		// Listeners come off before the driver is released, mirroring the order in handleOnResume.
		com.pritanex.Pritanex.getInstance().removeExclusiveAccessListener(this.pritanexExclusiveAccessListener);
		com.pritanex.Pritanex.getInstance().removeConnectionListener(this.pritanexConnectionListener);
		com.pritanex.Pritanex.getInstance().removeButtonListener(this.pritanexButtonListener);

		com.pritanex.Pritanex.getInstance().releasePritanex();
		// Cleared after release so a callback registered while paused is not told access is held.
		this.exclusiveAccessGranted = false;
	}

	/**
	 * Returns true for each known action and false otherwise; query and preference actions reply
	 * asynchronously from their own thread, so the return only means the action was recognised.
	 */
	@Override
	public boolean execute(String action, JSONObject args, CallbackContext callbackContext) {
		if (action.equals("registerExclusiveAccessCallback")) {
			this.registerExclusiveAccessCallback(callbackContext);
			return true;
		} else if (action.equals("clearExclusiveAccessCallback")) {
			this.clearExclusiveAccessCallback(callbackContext);
			return true;
		} else if (action.equals("registerConnectionCallback")) {
			// The field keeps whatever setCallback returns, and pritanexConnectionListener reads
			// it on each event.
			this.pritanexConnectionCallback = PritanexPlugin.setCallback(this.pritanexConnectionCallback, callbackContext);
			return true;
		} else if (action.equals("clearConnectionCallback")) {
			this.pritanexConnectionCallback = PritanexPlugin.clearCallback(this.pritanexConnectionCallback);
			return true;
		} else if (action.equals("registerLeftButtonCallback")) {
			this.pritanexLeftButtonCallback = PritanexPlugin.setCallback(this.pritanexLeftButtonCallback, callbackContext);
			return true;
		} else if (action.equals("registerRightButtonCallback")) {
			this.pritanexRightButtonCallback = PritanexPlugin.setCallback(this.pritanexRightButtonCallback, callbackContext);
			return true;
		} else if (action.equals("clearButtonCallbacks")) {
			this.clearButtonCallbacks(callbackContext);
			return true;
		} else if (action.equals("isConnected")) {
			this.isConnected(callbackContext);
			return true;
		} else if (action.equals("getBatteryLevel")) {
			this.getBatteryLevel(callbackContext);
			return true;
		} else if (action.equals("getDriverVersion")) {
			this.getDriverVersion(callbackContext);
			return true;
		} else if (action.equals("getFirmwareVersion")) {
			this.getFirmwareVersion(callbackContext);
			return true;
		} else if (action.equals("getHardwareVersion")) {
			this.getHardwareVersion(callbackContext);
			return true;
		} else if (action.equals("getModel")) {
			this.getModel(callbackContext);
			return true;
		} else if (action.equals("getLeftButtonState")) {
			this.getLeftButtonState(callbackContext);
			return true;
		} else if (action.equals("getRightButtonState")) {
			this.getRightButtonState(callbackContext);
			return true;
		} else if (action.equals("getSerialNumber")) {
			this.getSerialNumber(callbackContext);
			return true;
		} else if (action.equals("getIntPref")) {
			// Only the four preference actions read args.
			this.getIntPref(callbackContext, args);
			return true;
		} else if (action.equals("setIntPref")) {
			this.setIntPref(callbackContext, args);
			return true;
		} else if (action.equals("getBoolPref")) {
			this.getBoolPref(callbackContext, args);
			return true;
		} else if (action.equals("setBoolPref")) {
			this.setBoolPref(callbackContext, args);
			return true;
		} else if (action.equals("savePreferences")) {
			this.savePreferences(callbackContext);
			return true;
		}
		return false;
	}

	/**
	 * Holding the lock keeps this from interleaving with the grant and loss events, so the
	 * callback cannot miss a state change between storing it and checking the flag; if access is
	 * already held it gets true straight away.
	 */
	private void registerExclusiveAccessCallback(CallbackContext context) {
		synchronized (this.exclusiveAccessCallbackLock) {
			this.exclusiveAccessCallback = PritanexPlugin.setCallback(this.exclusiveAccessCallback, context);
			if (this.exclusiveAccessGranted) {
				this.exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
			}
		}
	}

	private void clearExclusiveAccessCallback(CallbackContext context) {
		synchronized (this.exclusiveAccessCallbackLock) {
			this.exclusiveAccessCallback = PritanexPlugin.clearCallback(this.exclusiveAccessCallback);
		}
	}

	private void isConnected(final CallbackContext cbc) {
		// Like every getter below, the driver call runs on a new thread and the reply is sent from
		// it, so execute does not wait for the driver.
		new Thread() {
			public void run() {
				try {
					boolean isConnected = com.pritanex.Pritanex.getInstance().isConnected();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, isConnected));
				} catch (PritanexNoExclusiveAccessException e) {
					// Only the missing-access exception is caught here, and the error text is
					// fixed rather than taken from the exception.
					cbc.error("Error: You do not have exclusive access to the Pritanex driver");
				}
			}
		}.start();
	}

	private void clearButtonCallbacks(CallbackContext context) {
		// Clears both button contexts together; the passed context is neither used nor answered.
		this.pritanexLeftButtonCallback = PritanexPlugin.clearCallback(this.pritanexLeftButtonCallback);
		this.pritanexRightButtonCallback = PritanexPlugin.clearCallback(this.pritanexRightButtonCallback);
	}

	private void getBatteryLevel(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					int batteryLevel = com.pritanex.Pritanex.getInstance().getBatteryLevel();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, batteryLevel));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getDriverVersion(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				// No exception is caught around this call, unlike the other getters.
				String driverVersion = com.pritanex.Pritanex.getInstance().getDriverVersion();
				cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, driverVersion));
			}
		}.start();
	}

	private void getFirmwareVersion(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					String version = com.pritanex.Pritanex.getInstance().getFirmwareVersion();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, version));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getHardwareVersion(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					String hardwareVersion = com.pritanex.Pritanex.getInstance().getHardwareVersion();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, hardwareVersion));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getModel(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					String model = com.pritanex.Pritanex.getInstance().getModel();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, model));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getLeftButtonState(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					boolean buttonPressed = com.pritanex.Pritanex.getInstance().getLeftButtonState();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, buttonPressed));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getRightButtonState(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					boolean buttonPressed = com.pritanex.Pritanex.getInstance().getRightButtonState();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, buttonPressed));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getSerialNumber(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				try {
					String serialNumber = com.pritanex.Pritanex.getInstance().getSerialNumber();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, serialNumber));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void getIntPref(final CallbackContext cbc, JSONObject json) {
		final String prefID;
		try {
			// A missing or non-string prefID is reported at once and no thread is started.
			prefID = json.getString("prefID");
		} catch (JSONException e) {
			cbc.error("Error: " + e.toString());
			return;
		}
		new Thread() {
			public void run() {
				try {
					int prefValue = com.pritanex.Pritanex.getInstance().getIntPreference(prefID);
					// Returns the int through success(int). The other getters wrap their result in
					// a PritanexPluginResult.
					cbc.success(prefValue);
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
					return;
				}
			}
		}.start();
	}

	private void setIntPref(final CallbackContext cbc, JSONObject json) {
		final String prefID;
		final int newValue;
		try {
			prefID = json.getString("prefID");
			// Both keys must parse before the thread starts; e.g. args with prefID but no newValue
			// fail here with a JSONException error.
			newValue = json.getInt("newValue");
		} catch (JSONException e) {
			cbc.error("Error: " + e.toString());
			return;
		}
		new Thread() {
			public void run() {
				try {
					com.pritanex.Pritanex.getInstance().setIntPreference(prefID, newValue);
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
					return;
				}
				// Reached only when the set did not throw, so the context gets either the error or
				// success, never both.
				cbc.success();
			}
		}.start();
	}

	private void getBoolPref(final CallbackContext cbc, JSONObject json) {
		final String prefID;
		try {
			prefID = json.getString("prefID");
		} catch (JSONException e) {
			cbc.error("Error: " + e.toString());
			return;
		}
		new Thread() {
			public void run() {
				try {
					boolean prefValue = com.pritanex.Pritanex.getInstance().getBoolPreference(prefID);
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, prefValue));
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
	}

	private void setBoolPref(final CallbackContext cbc, JSONObject json) {
		final String prefID;
		final boolean newValue;
		try {
			prefID = json.getString("prefID");
			// org.json's getBoolean also accepts the strings "true" and "false" here.
			newValue = json.getBoolean("newValue");
		} catch (JSONException e) {
			cbc.error("Error: " + e.toString());
			return;
		}
		new Thread() {
			public void run() {
				try {
					com.pritanex.Pritanex.getInstance().setBoolPreference(prefID, newValue);
				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
					return;
				}
				cbc.success();
			}
		}.start();
	}

	/**
	 * Only PritanexNoExclusiveAccessException is caught here.
	 */
	private void savePreferences(final CallbackContext cbc) {
		// Runs on its own thread; success is sent only after savePreferences returns without
		// throwing.
		new Thread() {
			public void run() {
				try {
					com.pritanex.Pritanex.getInstance().savePreferences();
				} catch (PritanexNoExclusiveAccessException e) {
					cbc.error("Error: " + e.toString());
					return;
				}
				cbc.success();
			}
		}.start();

	}

	/**
	 * Reports a connection change to the stored connection callback as a boolean: true on connect,
	 * false on disconnect.
	 */
	private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {

		@Override
		public void pritanexDisconnectedEvent() {
			PritanexPlugin.log("pritanex disconnected");
			// Reading the field once into a local makes the null check and the send use the same
			// context even if execute replaces it meanwhile.
			CallbackContext callback = Pritanex.this.pritanexConnectionCallback;
			if (callback != null) {
				// Event results pass true as their second argument, while the one-shot replies
				// above pass false.
				callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
			}
		}

		@Override
		public void pritanexConnectedEvent() {
			PritanexPlugin.log("pritanexConnectedEvent");
			CallbackContext callback = Pritanex.this.pritanexConnectionCallback;
			if (callback != null) {
				callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
			}
		}

	};


	/**
	 * Keeps exclusiveAccessGranted in step with the driver and reports true on grant, false on
	 * loss; both updates happen under the same lock that registerExclusiveAccessCallback holds.
	 */
	private final PritanexExclusiveAccessListener pritanexExclusiveAccessListener = new PritanexExclusiveAccessListener() {

		@Override
		public void pritanexLostExclusiveAccessEvent(String appPackage) {
			PritanexPlugin.log("pritanexLostExclusiveAccessEvent");
			synchronized (Pritanex.this.exclusiveAccessCallbackLock) {
				Pritanex.this.exclusiveAccessGranted = false;
				if (Pritanex.this.exclusiveAccessCallback != null) {
					Pritanex.this.exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
				}
			}
		}

		@Override
		public void pritanexExclusiveAccessQueuedEvent(String appPackage) {
		}

		@Override
		public void pritanexAcquiredExclusiveAccessEvent() {
			PritanexPlugin.log("pritanexAcquiredExclusiveAccessEvent");

			synchronized (Pritanex.this.exclusiveAccessCallbackLock) {
				Pritanex.this.exclusiveAccessGranted = true;
				if (Pritanex.this.exclusiveAccessCallback != null) {
					Pritanex.this.exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
				}
			}
		}

	};


	/**
	 * Sends each button's pressed state as a boolean to its own callback, logging instead when
	 * none is stored.
	 */
	private final PritanexButtonListener pritanexButtonListener = new PritanexButtonListener() {

		@Override
		public void pritanexRightButtonEvent(boolean pressed) {
			CallbackContext callback = Pritanex.this.pritanexRightButtonCallback;
			if (callback != null) {
				PritanexPlugin.log("Dispatching right button");
				if (pressed) {
					callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
				} else {
					callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
				}
			} else {
				PritanexPlugin.log("Right button was null");
			}
		}

		@Override
		public void pritanexLeftButtonEvent(boolean pressed) {
			CallbackContext callback = Pritanex.this.pritanexLeftButtonCallback;
			if (callback != null) {
				PritanexPlugin.log("Dispatching left button");
				if (pressed) {
					callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
				} else {
					callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
				}
			} else {
				PritanexPlugin.log("Left button was null");
			}
		}
	};
}
