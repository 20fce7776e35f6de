/*
 * Sends debug frames over UDP to ipAddress on port 5556 when an address is given. Each report
 * method funnels into sendMessage, which encodes a frame of a leading byte 2, a four-byte
 * timestamp, a type byte, a two-byte length and the payload, then appends it to pendingPacketQueue
 * and notifies. backgroundThread, started by the constructor, connects a DatagramSocket and drains
 * that queue one frame at a time, reconnecting after failed connects or sends. With an empty
 * address nothing is queued and no thread runs.
 */
package com.pritanex.cordova;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;

public class CommsDebugBridge {
	private static class DEBUG_MESSAGE {
		/*
			0x10: Received traffic
			0x11: Sent traffic
			0x12: client connected
			0x13: client disconnected
			0x07: SFP traffic in
			0x08: SFP traffic out
			0x09: Util log message
		*/
		static final byte DATA_IN = 0x10;
		static final byte DATA_OUT = 0x11;
		static final byte CONNECTED = 0x12;
		static final byte DISCONNECTED = 0x13;
		static final byte SFP_TRAFFIC_IN = 0x07;
		static final byte SFP_TRAFFIC_OUT = 0x08;
		static final byte UTIL_LOG = 0x09;
	}

	/**
	 * Base for frame timestamps: set at construction and again by reportConnected, so times count
	 * milliseconds since the latest connect report.
	 */
	private long timestampOffset = 0;

	private final String ipAddress;
	private final int ipPort;

	private final ArrayDeque<byte[]> pendingPacketQueue = new ArrayDeque<>();

	public CommsDebugBridge(String ipAddress) {
		this.timestampOffset = System.currentTimeMillis();
		this.ipAddress = ipAddress;
		this.ipPort = 5556;
		// Field initializers, including backgroundThread, run before this body, so the thread
		// exists here; it starts only for a non-empty address, the same test that makes
		// sendMessage drop every frame otherwise.
		if(this.ipAddress.length() > 0) {
			this.backgroundThread.start();
		}
	}

	public void reportConnected() {
		this.timestampOffset = System.currentTimeMillis();
		sendMessage(DEBUG_MESSAGE.CONNECTED, null);
	}

	public void reportDisconnected() {
		sendMessage(DEBUG_MESSAGE.DISCONNECTED, null);
	}

	public void reportSentMessage(byte[] data) {
		sendMessage(DEBUG_MESSAGE.DATA_OUT, data);
	}

	public void reportReceivedMessage(byte[] data) {
		sendMessage(DEBUG_MESSAGE.DATA_IN, data);
	}

	public void reportSFPMessage(boolean incoming, byte[] data) {
		if (incoming) {
			sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_IN, data);
		} else {
			sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_OUT, data);
		}
	}

	public void log(String message) {
		sendMessage(DEBUG_MESSAGE.UTIL_LOG, message.getBytes());
	}

	private void sendMessage(byte type, byte[] message) {

		if(this.ipAddress.length() == 0) {
			return;
		}

		if (message == null) {
			message = new byte[0];
		}
		int payloadLength = message.length;
		long timestamp = System.currentTimeMillis() - this.timestampOffset;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			stream.write(2);
			// Timestamp goes out as four bytes, low byte first, keeping only its low 32 bits; e.g.
			// 1000 ms (0x3E8) becomes E8 03 00 00.
			stream.write(((int) timestamp) & 0xFF);
			stream.write(((int) (timestamp >>> 8)) & 0xFF);
			stream.write(((int) (timestamp >>> 16)) & 0xFF);
			stream.write(((int) (timestamp >>> 24)) & 0xFF);
			stream.write(type);
			// Payload length as two bytes, low first, since write(int) keeps only the low 8 bits;
			// e.g. 300 gives 2C 01, and a null message gives 00 00 with no payload.
			stream.write(payloadLength);
			stream.write(payloadLength >>> 8);
			stream.write(message);

		} catch (IOException e) {
			//Can never happen
		}

		byte[] packet = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			//Can not happen
		}

		synchronized (this.pendingPacketQueue) {
			this.pendingPacketQueue.add(packet);
			// Wakes the worker if it is parked in its timed wait on this queue.
			this.pendingPacketQueue.notify();
		}
	}

	private boolean backgroundThreadRunning = true;
	private final Thread backgroundThread = new Thread() {
		private DatagramSocket sock = null;

		private void send(byte[] packet) throws IOException {
			DatagramPacket pack = new DatagramPacket(packet, packet.length);
			this.sock.send(pack);
		}

		@Override
		public void run() {
			boolean connected = false;
			// Frame taken from the queue but not yet sent; it lives outside the lock and is kept
			// after a failed send, so it is retried once the socket is reopened.
			byte[] pending = null;

			while(CommsDebugBridge.this.backgroundThreadRunning) {
				//Setup connection

				if(!connected) {
					try {
						this.sock = new DatagramSocket();
						// connect on a UDP socket only fixes the destination; any failure closes
						// the socket, sleeps 500 ms and loops back to try again.
						this.sock.connect(new InetSocketAddress(CommsDebugBridge.this.ipAddress, CommsDebugBridge.this.ipPort));
						connected = true;
					} catch (Exception e) {
						//Ignore error
						if (this.sock != null) {
							this.sock.close();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							//Ignore, try again
						}
					}
				}

				if(!connected) {
					continue;
				}

				//Check if we have a pending message
				if(pending != null) {
					try {
						send(pending);
						pending = null;
					} catch (IOException e) {
						this.sock.close();
						connected = false;
						continue;
					}
				} else {
					//We do not have a pending message;
					synchronized (CommsDebugBridge.this.pendingPacketQueue) {
						if(CommsDebugBridge.this.pendingPacketQueue.size() == 0) {
							//wait
							try {
								// Waiting at most 500 ms lets the loop recheck the running flag
								// and socket state even when no frame arrives.
								CommsDebugBridge.this.pendingPacketQueue.wait(500);
							} catch (InterruptedException e) {
								//Ignore
							}
						}

						if(!this.sock.isConnected()) {
							connected = false;
							continue;
						}

						//See if we have a message
						if(CommsDebugBridge.this.pendingPacketQueue.size() > 0) {
							pending = CommsDebugBridge.this.pendingPacketQueue.remove();
						}
					}
				}
			}
		}
	};
}
