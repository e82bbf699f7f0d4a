/*
 * Builds a request payload in one large shared byte buffer and sends it through a
 * WifiSocketClient. Each payload starts with the host's stored password as an encoded string.
 * Callers then append bytes, longs, strings and booleans in the order the receiver expects. sendTo
 * writes the command, then the payload length, then the payload.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;

import com.valrezo.tools.Logger;

public class RequestBuilder {


	
	/**
	 * Static, so every builder writes into the same 6,144,000-byte array (1024 × 6000); creating a
	 * builder resets the write index, and later writes overwrite what an earlier builder wrote.
	 */
	private static byte[] buffer = new byte[1024*6000];
	private int writeIndex = 0;
	private Commands command;

	public RequestBuilder(Commands command, HostInfo host, Context context) {
		this.command = command;
		writeIndex = 0;
		try {
			// If the password can't be read, the exception is only logged and the payload starts
			// without it.
			String password = SyncSettings.getPassword(host, context);
			writeString(password);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Called with the end index a write would reach; the buffer never grows, so going past its
	 * length throws.
	 */
	void ensureCapacity(int required) throws Exception {
		if (required > buffer.length)
			throw new IndexOutOfBoundsException();
	}

	public void writeByte(byte value) throws Exception {
		ensureCapacity(writeIndex + 1);
		buffer[writeIndex++] = value;

	}

	public void write(byte[] data) throws Exception {
		write(data, data.length);
	}

	public void write(byte[] data, int length) throws Exception {
		ensureCapacity(writeIndex + length);
		System.arraycopy(data, 0, buffer, writeIndex, length);
		writeIndex += length;

	}

	public void writeLong(long num) throws Exception {
		byte[] data = ObjectSerializer.encodeLong(num);
		write(data);

	}

	public void writeString(String value) throws Exception {
		byte[] data = ObjectSerializer.encodeString(value);
		write(data);
	}

	public void writeBoolean(boolean b) throws Exception {
		// Encodes true as 1 and false as 0 in a single byte.
		writeByte((byte) (b ? 1 : 0));
	}

	// Sends the command, then the payload length, then the payload itself.
	public void sendTo(WifiSocketClient client) throws Exception {
		client.sendCommand(command);
		byte[] len = ObjectSerializer.encodeLong(writeIndex);
		client.writeObject(len);
		client.sendBytes(buffer, writeIndex);
	}

}
