/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The e-passport chip reader. */
public class PritanexMRTD {
	/** One file read from the chip. */
	public static final class DataFile {
		private final byte[] rawData;

		DataFile(byte[] rawData) {
			this.rawData = rawData.clone();
		}

		public byte[] getRawData() {
			return this.rawData.clone();
		}
	}

	private final CopyOnWriteArrayList<PritanexMRTDProgressListener> listeners = new CopyOnWriteArrayList<>();
	private String chipMRZ = null;
	private final Map<Integer, byte[]> chipFiles = new HashMap<>();

	PritanexMRTD() {
	}

	public static PritanexMRTD getInstance() {
		return Pritanex.getInstance().mrtd;
	}

	public void addEventListener(PritanexMRTDProgressListener listener) {
		this.listeners.addIfAbsent(listener);
	}

	public void removeEventListener(PritanexMRTDProgressListener listener) {
		this.listeners.remove(listener);
	}

	public boolean isPritanexMRTDSupported() {
		return Pritanex.getInstance().isAttached();
	}

	/** Stand-in only: a passport's chip is put at the reader, with its MRZ and its files by file id. */
	public synchronized void presentChip(String mrz, Map<Integer, byte[]> files) {
		this.chipMRZ = mrz;
		this.chipFiles.clear();
		this.chipFiles.putAll(files);
	}

	private void progress(int progress) {
		for (PritanexMRTDProgressListener listener : this.listeners) {
			listener.progressUpdate(progress);
		}
	}

	/** Opens the chip with the key that its MRZ gives and reads one file from it. */
	public static DataFile getDataFromMRZ(String mrz, int fileID) throws PritanexException {
		Pritanex.getInstance().checkSled();
		PritanexMRTD reader = getInstance();
		byte[] file;
		synchronized (reader) {
			if (reader.chipMRZ == null) {
				throw new PritanexException("No chip at the reader");
			}
			reader.progress(0);
			if (!reader.chipMRZ.equals(mrz)) {
				throw new PritanexException("Access denied: the MRZ does not open this chip");
			}
			reader.progress(50);
			file = reader.chipFiles.get(fileID);
			if (file == null) {
				throw new PritanexException("File " + fileID + " is not on the chip");
			}
			reader.progress(100);
		}
		return new DataFile(file);
	}
}
