/*
 * Client side of a TCP protocol with a sync host. It connects with a configurable receive buffer
 * and read timeout, writes one-byte commands and raw byte blocks, and reads fixed-size values,
 * length-prefixed strings and records. Reads go through ResponseReader, which loops until the
 * requested byte count has arrived. Each write runs on its own short-lived WriteThread, so
 * interrupting the caller closes the output stream. Longs, length prefixes included, are 8
 * little-endian bytes, and the streams exist only once a constructor has connected the socket.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WifiSocketClient {

	private Context context;

	String mHost = null;
	int mPort = 0;

	private Socket clientSocket;
	/**
	 * Connect timeout for the short mode; the long mode uses SOCKET_TIMEOUT_MS as its connect
	 * timeout, while the read timeout always comes from the soTimeout argument.
	 */
	private final int CONNECT_TIMEOUT_MS = 3000;
	private final int SOCKET_TIMEOUT_MS = 10000;
	private ResponseReader responseReader;
	private OutputStream outputStream;

	/**
	 * Failure from the latest WriteThread, shared between it and the calling thread; a new
	 * WriteThread clears it, and sendBytes throws it after join.
	 */
	private Exception ioException;

	private class ResponseReader {

		private InputStream mInputStream;

		ResponseReader(InputStream inputStream) {
			mInputStream = inputStream;
		}

		public byte[] read(int tag, int count) throws Exception {
			byte[] result = new byte[count];
			readFully(tag, result, count);

			return result;
		}

		public void read(int tag, byte[] buffer) throws Exception {
			readFully(tag, buffer, buffer.length);
		}

		public void read(int tag, byte[] buffer, int byteCount) throws Exception {
			readFully(tag, buffer, byteCount);
		}

		// Blocks until byteCount bytes have arrived; the tag is only used in error messages.
		private void readFully(int tag, byte[] buffer, int byteCount)
				throws Exception {
			// This only catches a socket that never connected; end of stream is detected below by
			// read returning -1.
			if (!clientSocket.isConnected())
				throw new CustomException(String.format(context
						.getString(R.string.connection_closed_prematurely),
						tag), 5, 4);

			int offset = 0;
			do {
				// Each call may return fewer bytes than asked, so reading goes on from the new
				// offset; a read that outlasts soTimeout ends in an exception.
				int bytesRead = mInputStream.read(buffer, offset, byteCount
						- offset);
				if (bytesRead == -1)
					throw new CustomException(String.format(context
							.getString(R.string.lost_connection), tag), 6, 4);

				offset += bytesRead;
				// Checked after each chunk, so a cancelled sync stops a long transfer between
				// reads.
				SyncFileHelper.throwIfCancelled(context);
			} while (offset < byteCount);
		}

	}

	/**
	 * Reused by every readCommand call for its one-byte read, so readCommand must not run on two
	 * threads at once.
	 */
	private byte[] mCommandBuffer = new byte[1];

	/**
	 * isShortTimeout picks the 3 s or 10 s connect timeout; connect failures propagate as
	 * IOException.
	 */
	WifiSocketClient(Context context, String host, int port,
			int receiverBuffer, int soTimeout, boolean isShortTimeout)
			throws UnknownHostException, IOException {
		this.context = context;
		mHost = host;
		mPort = port;
	
		if (isShortTimeout) {

			connectWithShortTimeout(receiverBuffer, soTimeout);
		}
		else
			connectWithLongTimeout(receiverBuffer, soTimeout);

	}

	public void connectWithShortTimeout(int receiverBuffer, int soTimeout)
			throws IOException {

		
			clientSocket = new Socket();
			InetSocketAddress endPoint = new InetSocketAddress(mHost, mPort);

			clientSocket.setReceiveBufferSize(receiverBuffer);

			clientSocket.connect(endPoint, CONNECT_TIMEOUT_MS);
			// When connect returns normally, the socket is connected; the streams are assigned
			// only in this branch.
			if (clientSocket.isConnected()) {
				clientSocket.setSoTimeout(soTimeout);
				responseReader = new ResponseReader(
						clientSocket.getInputStream());

				outputStream = clientSocket.getOutputStream();
			}
		
	}
	
	public void connectWithLongTimeout(int receiverBuffer, int soTimeout)
			throws UnknownHostException, IOException {
			clientSocket = new Socket();
			InetSocketAddress endPoint = new InetSocketAddress(mHost, mPort);
			clientSocket.setReceiveBufferSize(receiverBuffer);
			clientSocket.connect(endPoint, SOCKET_TIMEOUT_MS);
			if (clientSocket.isConnected()) {
				clientSocket.setSoTimeout(soTimeout);
				responseReader = new ResponseReader(
						clientSocket.getInputStream());
				// Create output stream to send command to server.
				outputStream = clientSocket.getOutputStream();
			}
		}

	public void sendCommand(Commands command) throws Exception {

		byte[] buffer = new byte[1];
		// The enum ordinal goes out as one byte, so the order of Commands must match the host's
		// numbering.
		buffer[0] = (byte) command.ordinal();
		sendBytes(buffer, 0, buffer.length);
	}

	

	// Writes on a separate thread so that an interrupt can close the stream and unblock the write.
	private void sendBytes(byte[] buffer, int offset, int count)
			throws Exception {
		SyncFileHelper.throwIfCancelled(context);

		Thread io = new WriteThread(buffer, offset, count);
		try {
			io.start();
			io.join();
		} catch (InterruptedException e) {
			// Interrupting the writer closes the output stream, which unblocks it; the caller's
			// interrupt flag is restored before rethrowing.
			io.interrupt();
			Thread.currentThread().interrupt();
			throw e;
		}

		if (ioException != null)
			throw ioException;
	}

	public byte[] readBytes(int tag, int count) throws Exception {
		return responseReader.read(tag, count);
	}

	public void readInto(int tag, byte[] buffer) throws Exception {
		responseReader.read(tag, buffer);
	}

	public void readInto(int tag, byte[] buffer, int byteCount)
			throws Exception {
		responseReader.read(tag, buffer, byteCount);
	}

	public void sendBytes(byte[] buffer, int count) throws Exception {
		sendBytes(buffer, 0, count);

	}

	public Commands readCommand(int tag, Commands expectedCommand) throws Exception {
		readInto(tag, mCommandBuffer);

		byte commValue = mCommandBuffer[0];
		Commands sc;
		// The byte is signed, so values 128–255 arrive negative and are rejected like out-of-range
		// ordinals.
		if (commValue < 0 || commValue >= Commands.values().length)
			throw new CustomException(context
					.getString(R.string.wrong_command_response), 9, 4);

		sc = Commands.values()[commValue];
		// Any command other than the expected one is an error; PasswordRequired gets its own
		// authentication message.
		if (sc == expectedCommand) {
			return sc;
		} else if (sc == Commands.PasswordRequired)
			throw new CustomException(context
					.getString(R.string.user_not_authenticated), 8, 5);
		else
			throw new CustomException(context
					.getString(R.string.wrong_command_response), 9, 4);
	}

	public boolean readBoolean(int tag) throws Exception {
		byte[] result = readBytes(tag, 1);
		if (result[0] == 0)
			return false;
		else
			return true;
	}

	public byte readByte(int tag) throws Exception {
		return readBytes(tag, 1)[0];

	}

	public long readLong(int tag) throws Exception {
		long result = 0;
		// Exactly 8 bytes, low byte first; for example 05 00 00 00 00 00 00 00 decodes to 5.
		byte[] buffer = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		readInto(tag, buffer);
		ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		result = bb.getLong();

		return result;
	}

	public String readString(int tag) throws Exception {
		long stringLength = readLength(tag);

		// The cast stays in int range because readLength has already capped the value at
		// Integer.MAX_VALUE.
		byte[] buffer = readBytes(tag, (int) stringLength);
		return ByteDecoder.decodeString(buffer);
	}

	// Reads a length prefix and rejects values that cannot describe a byte array.
	private long readLength(int tag) throws Exception {
		long length = readLong(tag);
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new CustomException(context
					.getString(R.string.wrong_command_response), 9, 4);
		return length;
	}

	public DirSyncInfo readDirSyncInfo(int tag, HostInfo hostInfo)
			throws Exception {
		// The record is read as one length-prefixed block and parsed by the info constructor with
		// the host attached.
		long dirInfoLen = readLength(tag);
		byte[] buffer = readBytes(tag, (int) dirInfoLen);
		return new DirSyncInfo(buffer, hostInfo);
	}

	public FileSyncInfo readFileSyncInfo(int tag, HostInfo hostInfo)
			throws Exception {
		long fileInfoLen = readLength(tag);
		byte[] buffer = readBytes(tag, (int) fileInfoLen);
		return new FileSyncInfo(buffer, hostInfo);
	}

	public boolean isConnected() {

			return clientSocket.isConnected();
		
	}

	public void disconnect() throws IOException {
		
			clientSocket.close();
	}

	public void writeObject(Object object) throws Exception {
		// A null object sends nothing, and so does an object the serializer encodes to null.
		if (object == null)
			return;
		else {
			byte[] dataBuffer = ObjectSerializer.encode(object);
			if (dataBuffer != null)
				sendBytes(dataBuffer, 0, dataBuffer.length);
		}
	}

	public class WriteThread extends Thread {

		private final byte[] buffer;
		private final int byteCount;
		private final int offset;

		public WriteThread(byte[] buffer, int offset, int byteCount) {

			// Clears the previous failure when the thread is created, before start, so a stale
			// error isn't rethrown.
			ioException = null;
			this.buffer = buffer;
			this.offset = offset;
			this.byteCount = byteCount;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			try {
				// The error is set before the stream is closed, so sendBytes reports the
				// interrupted write even though run skips recording the close error.
				if (ioException == null)
					ioException = new InterruptedIOException("Ensuring Interrupt");
				outputStream.close();
			} catch (IOException e) {
				// Ignore close errors...
			}
		}

		@Override
		public void run() {
			try {
				outputStream.write(buffer, offset, byteCount);
			} catch (Exception e) {
				// Errors that follow an interrupt are not stored, because interrupt has already
				// stored an InterruptedIOException.
				if (!isInterrupted()) {
					ioException = e;
					Logger.logException(e);
				}
			}
		}

	}

}
