/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The fingerprint sensor, with its database of enrolled users. */
public class PritanexFingerprint {
	public static final int IMAGE_TYPE_RAW = 0;
	public static final int MESSAGE_PLACE_FINGER = 0;
	public static final int MESSAGE_ENROLMENT_DONE = 1;
	public static final int MESSAGE_MATCH = 2;
	public static final int MESSAGE_NO_MATCH = 3;
	public static final int MESSAGE_ABORTED = 4;

	private static final String[] TEMPLATE_TYPES = { "ISO 19794-2", "ANSI INCITS 378" };
	private static final String[] IMAGE_TYPES = { "Raw 8-bit grey", "WSQ" };
	private static final String[] USER_MESSAGES = { "Place finger on the sensor", "Enrolment done", "Fingerprint matched",
			"Fingerprint did not match", "Aborted" };

	private final CopyOnWriteArrayList<PritanexFingerprintListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<PritanexFingerprintUserRecord, byte[]> database = new LinkedHashMap<>();
	private byte[] finger = null;
	private int fingerRows, fingerColumns;

	PritanexFingerprint() {
	}

	public static PritanexFingerprint getInstance() {
		return Pritanex.getInstance().fingerprint;
	}

	public static String getTemplateTypeStringFromIndex(int index) {
		return Pritanex.nameFromTable(TEMPLATE_TYPES, index);
	}

	public static String getImageTypeStringFromIndex(int index) {
		return Pritanex.nameFromTable(IMAGE_TYPES, index);
	}

	public static String getUserMessageStringFromIndex(int index) {
		return Pritanex.nameFromTable(USER_MESSAGES, index);
	}

	public void addEventListener(PritanexFingerprintListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexFingerprintListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isFingerprintSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a finger is placed on the sensor, which sees it as an 8-bit grey image. */
	public synchronized void placeFinger(byte[] image, int rows, int columns) {
		this.finger = image.clone();
		this.fingerRows = rows;
		this.fingerColumns = columns;
	}

	/** Stand-in only: the finger is lifted off the sensor. */
	public synchronized void liftFinger() {
		this.finger = null;
	}

	/** A finger's template: a digest of its image, so that the same finger gives the same template. */
	private static byte[] template(byte[] image) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(image);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] fingerOnSensor() throws PritanexException {
		Pritanex.getInstance().checkSled();
		if (this.finger == null) {
			throw new PritanexException("No finger on the sensor");
		}
		return this.finger;
	}

	private void userMessage(int index, int current, int total, PritanexFingerprintUserRecord record) {
		for (PritanexFingerprintListener listener : this.listeners) {
			listener.userMessageEvent(index, current, total, record);
		}
	}

	public synchronized void enrolFingerprint_v2(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexException {
		byte[] image = fingerOnSensor();
		for (int fingerIndex = 0; fingerIndex < numFingers; fingerIndex++) {
			for (int acquisition = 1; acquisition <= numAcquisitions; acquisition++) {
				userMessage(MESSAGE_PLACE_FINGER, acquisition, numAcquisitions, null);
				for (PritanexFingerprintListener listener : this.listeners) {
					listener.imageDataEvent(image.clone(), imageType, this.fingerRows, this.fingerColumns);
				}
			}
			for (PritanexFingerprintListener listener : this.listeners) {
				listener.templateDataEvent(template(image), templateType);
			}
		}
	}

	public synchronized void enrolFingerprintToDatabase_v2(int templateType, int imageType, int numAcquisitions, int numFingers,
			PritanexFingerprintUserRecord userRecord) throws PritanexException {
		enrolFingerprint_v2(templateType, imageType, numAcquisitions, numFingers);
		this.database.put(userRecord, template(this.finger));
		userMessage(MESSAGE_ENROLMENT_DONE, 1, 1, userRecord);
	}

	public synchronized void identifyFingerprint_v2() throws PritanexException {
		byte[] template = template(fingerOnSensor());
		for (Map.Entry<PritanexFingerprintUserRecord, byte[]> user : this.database.entrySet()) {
			if (Arrays.equals(user.getValue(), template)) {
				userMessage(MESSAGE_MATCH, 1, 1, user.getKey());
				return;
			}
		}
		userMessage(MESSAGE_NO_MATCH, 1, 1, null);
	}

	public synchronized void verifyFingerprint_v2(byte[] template, int templateType) throws PritanexException {
		boolean match = Arrays.equals(template(fingerOnSensor()), template);
		userMessage(match ? MESSAGE_MATCH : MESSAGE_NO_MATCH, 1, 1, null);
	}

	public synchronized void clearFingerprintDatabase() throws PritanexException {
		Pritanex.getInstance().checkSled();
		this.database.clear();
	}

	public synchronized void resetFingerprintDatabase() throws PritanexException {
		clearFingerprintDatabase();
	}

	public void abort() throws PritanexException {
		Pritanex.getInstance().checkSled();
		userMessage(MESSAGE_ABORTED, 0, 0, null);
	}

	/** Returns the index of the first record whose data is the input template, else -1. */
	public int compareTemplates(byte[] inputTemplate, PritanexFingerprintUserRecord[] records, int templateType) {
		for (int i = 0; i < records.length; i++) {
			if (Arrays.equals(records[i].getUserData(), inputTemplate)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a Bitmap of a raw 8-bit grey image; any other image type gives null. */
	public static Bitmap getBitmapFromImageData(byte[] data, int type, int numRows, int numColumns) {
		if (type != IMAGE_TYPE_RAW) {
			return null;
		}
		int[] pixels = new int[numRows * numColumns];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | (data[i] & 0xFF) * 0x010101;
		}
		return Bitmap.createBitmap(pixels, numColumns, numRows, Bitmap.Config.ARGB_8888);
	}
}
