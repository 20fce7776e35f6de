/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The driver connection and the sled. Events go to the listeners synchronously, on the thread that
 * caused them. The methods marked "stand-in only" play the person at the sled.
 */
public class Pritanex {
	/** The driver app; the driver counts as installed when the package manager knows it. */
	public static final String DRIVER_PACKAGE = "com.pritanex.driver";
	private static final String PREFERENCES = "com.pritanex.driver.preferences";

	private static Pritanex instance;

	final PritanexBarcode barcode = new PritanexBarcode();
	final PritanexProxcard proxcard = new PritanexProxcard();
	final PritanexPassport passport = new PritanexPassport();
	final PritanexMagstripe magstripe = new PritanexMagstripe();
	final PritanexMRTD mrtd = new PritanexMRTD();
	final PritanexSmartcard smartcard = new PritanexSmartcard();
	final PritanexMifare mifare = new PritanexMifare();
	final PritanexFingerprint fingerprint = new PritanexFingerprint();

	private final CopyOnWriteArrayList<PritanexExclusiveAccessListener> accessListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<PritanexConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<PritanexButtonListener> buttonListeners = new CopyOnWriteArrayList<>();

	private final SharedPreferences savedPreferences;
	private final Map<String, Object> preferences = new HashMap<>();

	private volatile boolean exclusiveAccess = false;
	private volatile boolean attached = false;
	private volatile boolean leftButton = false;
	private volatile boolean rightButton = false;
	private String model, serialNumber, firmwareVersion, hardwareVersion;
	private int batteryLevel;

	private Pritanex(SharedPreferences savedPreferences) {
		this.savedPreferences = savedPreferences;
		this.preferences.putAll(savedPreferences.getAll());
	}

	public static synchronized void open(Context context, String appName) throws PritanexDriverNotInstalledException {
		instance = null;
		try {
			context.getPackageManager().getPackageInfo(DRIVER_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PritanexDriverNotInstalledException(DRIVER_PACKAGE + " is not installed");
		}
		instance = new Pritanex(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
	}

	public static synchronized Pritanex getInstance() {
		if (instance == null) {
			throw new PritanexNotOpenException();
		}
		return instance;
	}

	static String nameFromTable(String[] table, int index) {
		return index >= 0 && index < table.length ? table[index] : "Unknown";
	}

	void checkAccess() throws PritanexNoExclusiveAccessException {
		if (!this.exclusiveAccess) {
			throw new PritanexNoExclusiveAccessException();
		}
	}

	/** Every sled call needs exclusive access and an attached sled. */
	void checkSled() throws PritanexException {
		checkAccess();
		if (!this.attached) {
			throw new PritanexException("No Pritanex sled is attached");
		}
	}

	boolean isAttached() {
		return this.attached;
	}

	public void addExclusiveAccessListener(PritanexExclusiveAccessListener listener) {
		this.accessListeners.addIfAbsent(listener);
	}

	public void removeExclusiveAccessListener(PritanexExclusiveAccessListener listener) {
		this.accessListeners.remove(listener);
	}

	public void addConnectionListener(PritanexConnectionListener listener) {
		this.connectionListeners.addIfAbsent(listener);
	}

	public void removeConnectionListener(PritanexConnectionListener listener) {
		this.connectionListeners.remove(listener);
	}

	public void addButtonListener(PritanexButtonListener listener) {
		this.buttonListeners.addIfAbsent(listener);
	}

	public void removeButtonListener(PritanexButtonListener listener) {
		this.buttonListeners.remove(listener);
	}

	public void acquirePritanex() {
		this.exclusiveAccess = true;
		for (PritanexExclusiveAccessListener listener : this.accessListeners) {
			listener.pritanexAcquiredExclusiveAccessEvent();
		}
		if (this.attached) {
			for (PritanexConnectionListener listener : this.connectionListeners) {
				listener.pritanexConnectedEvent();
			}
		}
	}

	public void releasePritanex() {
		this.exclusiveAccess = false;
	}

	/** Stand-in only: another app takes exclusive access away from this one. */
	public void takeExclusiveAccess(String appPackage) {
		this.exclusiveAccess = false;
		for (PritanexExclusiveAccessListener listener : this.accessListeners) {
			listener.pritanexLostExclusiveAccessEvent(appPackage);
		}
	}

	/** Stand-in only: a sled is attached. */
	public void attachSled(String model, String serialNumber, String firmwareVersion, String hardwareVersion, int batteryLevel) {
		synchronized (this) {
			this.model = model;
			this.serialNumber = serialNumber;
			this.firmwareVersion = firmwareVersion;
			this.hardwareVersion = hardwareVersion;
			this.batteryLevel = batteryLevel;
			this.attached = true;
		}
		if (this.exclusiveAccess) {
			for (PritanexConnectionListener listener : this.connectionListeners) {
				listener.pritanexConnectedEvent();
			}
		}
	}

	/** Stand-in only: the sled is taken off. */
	public void detachSled() {
		this.attached = false;
		for (PritanexConnectionListener listener : this.connectionListeners) {
			listener.pritanexDisconnectedEvent();
		}
	}

	/** Stand-in only: the left (or else the right) button is pressed or released. */
	public void pressButton(boolean left, boolean pressed) {
		if (left) {
			this.leftButton = pressed;
		} else {
			this.rightButton = pressed;
		}
		for (PritanexButtonListener listener : this.buttonListeners) {
			if (left) {
				listener.pritanexLeftButtonEvent(pressed);
			} else {
				listener.pritanexRightButtonEvent(pressed);
			}
		}
	}

	public boolean isConnected() throws PritanexNoExclusiveAccessException {
		checkAccess();
		return this.attached;
	}

	public synchronized int getBatteryLevel() throws PritanexException {
		checkSled();
		return this.batteryLevel;
	}

	public String getDriverVersion() {
		return "stand-in 1.0";
	}

	public synchronized String getFirmwareVersion() throws PritanexException {
		checkSled();
		return this.firmwareVersion;
	}

	public synchronized String getHardwareVersion() throws PritanexException {
		checkSled();
		return this.hardwareVersion;
	}

	public synchronized String getModel() throws PritanexException {
		checkSled();
		return this.model;
	}

	public synchronized String getSerialNumber() throws PritanexException {
		checkSled();
		return this.serialNumber;
	}

	public boolean getLeftButtonState() throws PritanexException {
		checkSled();
		return this.leftButton;
	}

	public boolean getRightButtonState() throws PritanexException {
		checkSled();
		return this.rightButton;
	}

	private synchronized <T> T getPreference(String prefID, Class<T> type) throws PritanexException {
		checkAccess();
		Object value = this.preferences.get(prefID);
		if (!type.isInstance(value)) {
			throw new PritanexException("No " + type.getSimpleName() + " preference " + prefID);
		}
		return type.cast(value);
	}

	private synchronized void setPreference(String prefID, Object newValue) throws PritanexException {
		checkAccess();
		this.preferences.put(prefID, newValue);
	}

	public int getIntPreference(String prefID) throws PritanexException {
		return getPreference(prefID, Integer.class);
	}

	public void setIntPreference(String prefID, int newValue) throws PritanexException {
		setPreference(prefID, newValue);
	}

	public boolean getBoolPreference(String prefID) throws PritanexException {
		return getPreference(prefID, Boolean.class);
	}

	public void setBoolPreference(String prefID, boolean newValue) throws PritanexException {
		setPreference(prefID, newValue);
	}

	/** Keeps the preferences set so far, so that the driver has them when it is opened again. */
	public synchronized void savePreferences() throws PritanexNoExclusiveAccessException {
		checkAccess();
		SharedPreferences.Editor editor = this.savedPreferences.edit().clear();
		for (Map.Entry<String, Object> preference : this.preferences.entrySet()) {
			if (preference.getValue() instanceof Integer) {
				editor.putInt(preference.getKey(), (Integer) preference.getValue());
			} else {
				editor.putBoolean(preference.getKey(), (Boolean) preference.getValue());
			}
		}
		editor.commit();
	}
}
