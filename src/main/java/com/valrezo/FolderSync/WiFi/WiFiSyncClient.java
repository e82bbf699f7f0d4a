/*
 * Runs the client side of a request/response sync protocol over one socket connection to a host
 * described by HostInfo. connect() must succeed before any other call, because the request methods
 * use the connection field without checking it; if no preferred address is stored, connect first
 * probes the host's addresses. Each request method builds a RequestBuilder, sends it, and reads a
 * reply: a header, a response code and message, usually a data length, and then a payload. The two
 * transfer methods, downloadFileList and uploadFileList, drive a DownloadSession or UploadSession
 * through a request phase, a reply phase and a byte-streaming phase. They share one static
 * transferBuffer for file data. Failures reach the caller as a CustomException built from a
 * per-method code and a per-failure-kind code.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;

import com.valrezo.FolderSync.SdCardFiles;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Client side of the WiFi sync protocol.
 *
 */
public class WiFiSyncClient
{
	/**
	 * Used to build every request, to look up string resources for error messages, and for the
	 * cancellation checks in the listing loops.
	 */
	private Context context;
	/**
	 * Null until connect() runs and again after disconnect(); any request method called while it
	 * is null fails when it dereferences it.
	 */
	private WifiSocketClient connection;
	/**
	 * Supplies the address list, port and preferred IP; findReachableIp stores the first reachable
	 * address here, so later connect() calls skip probing.
	 */
	private HostInfo hostInfo;
	
    /**
     * Chunk size for streaming file data; the download loop splits incoming bytes into pieces of
     * at most this many bytes.
     */
    public static int bufferSize = 512000;

	/**
	 * Allocated once, when the class loads, with bufferSize bytes. The download loop chunks by
	 * bufferSize and the upload loop by transferBuffer.length, so the two agree only while
	 * bufferSize keeps its initial value.
	 */
	static byte[] transferBuffer = new byte[bufferSize];
	

	/**
	 * Opens no socket; the first connect() call does all network work.
	 */
	public WiFiSyncClient(Context context, HostInfo hostInfo, int retryCount) {
		this.context = context;
		this.connection = null; // lazy connect
		this.hostInfo = hostInfo;
	}
	
	/**
	 *
	 *  Connect to the remote server
	 *  
	 */
	public synchronized boolean connect(int receiveBufferSize, int readTimeoutMS, boolean shortTimeout) throws CustomException, IOException
	{
		// An existing connection is closed and cleared before a new one is opened, so a reconnect
		// never leaves the old socket open.
		if(connection != null)
			disconnect();

        // Only an empty preferred IP triggers probing. A stored address is used directly, and if
        // it no longer answers, connect returns false without trying the other addresses.
        if(hostInfo.getPreferredIP().equals(""))
		{
	        // Probing either records a preferred IP or ends the connect attempt with an exception,
	        // rather than with a false return.
	        if(!findReachableIp())
	            throw new CustomException(context.getString(R.string.no_reachable_ip), 49, 7);
		}

		try
		{
            // The socket is built with the caller's buffer size and timeouts. If it throws, the
            // exception is swallowed and the field keeps whatever it held before, which is null
            // when no probe ran because disconnect() cleared it.
            connection = new WifiSocketClient(context, hostInfo.getPreferredIP(), hostInfo.getPort(), receiveBufferSize, readTimeoutMS, shortTimeout);
		}
		catch (IOException ex)
		{
            // failure is reported through the return value
		}
		// False covers both a constructor failure and a socket that was created but reports itself
		// as not connected.
		return connection != null && connection.isConnected();
	}

    /**
     * 
     * Tries each address until a connection is found
     * 
     * @return True if a connection is found. The preferredIP in hostInfo will be set.
     */
    private boolean findReachableIp() 
    {
        // With an empty address list the loop body never runs and the method returns false.
        for(String ip : hostInfo.getIPs())
        {
            try
            {
	            // Probing always uses a short connect timeout and a fixed buffer and read timeout,
	            // whatever the caller later passes to connect.
	            connection = new WifiSocketClient(context, ip, hostInfo.getPort(), 1024, 3000, true);
                if(connection.isConnected())
                {
                    // The first address that connects wins, so the order of getIPs() decides which
                    // address is preferred.
                    hostInfo.setPreferredIP(ip);
                    // The probe socket is closed straight away; connect() then opens the real
                    // connection to the stored address with the caller's settings.
                    connection.disconnect();
                    return true;
                }
            }
            catch(IOException e)
            {
                // try the next address
            }
        }
        
        return false;
    }

    /**
	 * @return true if connected
	 */
	public synchronized boolean isConnected() {
		// Reports false, rather than throwing, when connect() has not run or disconnect() has
		// cleared the field.
		return connection == null ? false : connection.isConnected();
	}

	/**
	 * Disconnects from the server
	 * @throws IOException
	 */
	public synchronized void disconnect() throws IOException {
		if(connection != null) {
			// The field is nulled after disconnecting, so a second call does nothing.
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * @return host name of the server
	 * @throws Exception
	 */
	public synchronized String identifyHost() throws Exception
	{
		// Every request method follows this exchange: send the request, read the reply header for
		// the command, then a response-code byte and a message. A nonzero code becomes a
		// CustomException carrying the server's message. Most methods then read a long data length
		// and reject values of zero or below before reading the payload.
		try
		{
			Commands cmd = Commands.IdentifyHost;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			// The whole request is written before any reply bytes are read, so the server sees a
			// complete command first.
			request.sendTo(connection);
	
			connection.readCommand(0, cmd);
			final byte uResponseCode =
				connection.readByte(1);
			final String responseMsg =
				connection.readString(2);
			// The server's own message is passed through as the exception text only for this
			// failure; the other failures use an empty message.
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					100,
					1);
			}
	
			final long uDataLength =
				connection.readLong(3);
			// A length of zero or below means the reply has no payload, so the string that would
			// follow is never read.
			if(uDataLength <= 0) {
				throw new CustomException("",
					100,
					2);
			}
	
			final String hostAddress =
				connection.readString(4);
	
			return hostAddress;
		}
		catch(SocketTimeoutException e)
		{
			// This clause has to stay above the IOException clause because SocketTimeoutException
			// is a subclass of it; in the reverse order this clause would be unreachable and would
			// not compile. A timeout gets its own failure code, distinct from other I/O errors.
			Logger.logException(e);
			throw new CustomException("",
					100,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					100,
					4,
					e);
		}
		catch(CustomException e)
		{
			// A CustomException thrown inside the try, such as the response-code failures above,
			// is logged and rethrown unchanged, so the generic Exception clause below does not
			// rewrap it with its own code.
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			// An interruption becomes the localized sync-cancelled message, and unlike the other
			// clauses it is not logged.
			throw new CustomException(context.getString(R.string.sync_canceled),
					100,
					8);
		}
		catch(Exception e)
		{
			// Any other exception is logged and wrapped, and it keeps the original as the cause.
			Logger.logException(e);
			throw new CustomException("",
					100,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Tells the server that a sync starts.
	 * 
	 * @return true if the server accepted this request
	 */
	public synchronized boolean startSync() throws Exception
	{
		try
		{
			Commands cmd = Commands.StartSync;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.sendTo(connection);
	
			// The reply to a start request carries no data length or payload; the exchange ends
			// with the response code and message.
			connection.readCommand(10, cmd);
			final byte uResponseCode =
				connection.readByte(11);
			final String responseMsg =
				connection.readString(12);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					102,
					1);
			}
	
			// Returns true or throws; no path in this method returns false.
			return true;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					102,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					102,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					102,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					102,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Tells the server that the sync has finished.
	 * 
	 * @return true if the server accepted this request
	 */
	public synchronized boolean finishSync() throws Exception
	{
		try
		{
			Commands cmd = Commands.FinishSync;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.sendTo(connection);
	
			// Like startSync, the reply ends after the response code and message.
			connection.readCommand(92, cmd);
			final byte uResponseCode =
				connection.readByte(93);
			final String responseMsg =
				connection.readString(94);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					103,
					1);
			}
	
			// Returns true or throws; a refusal by the server surfaces as a CustomException with
			// the server's message.
			return true;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					103,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					103,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					103,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					103,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Get the default folder path on the server.
	 * 
	 * @return default folder path on server
	 */
	public synchronized String getDefaultFolder() throws Exception
	{
		try
		{
			Commands cmd = Commands.GetDefaultFolder;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.sendTo(connection);
	
			connection.readCommand(15, cmd);
			final byte uResponseCode =
				connection.readByte(16);
			final String responseMsg =
				connection.readString(17);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					104,
					1);
			}
			
			final long uDataLength =
					connection.readLong(18);
				// A reply with no payload is an error here, so callers never receive an empty
				// default folder from this check.
				if(uDataLength <= 0) {
					throw new CustomException("",
						104,
						2);
				}
	
			final String defaultFolder =
				connection.readString(19);
	
			return defaultFolder;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					104,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					104,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					104,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					104,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Asks the server for the parent of a remote folder path.
	 * 
	 * @param startPath The remote folder path
	 * @return The parent remote folder path of startPath
	 * @throws Exception
	 */
	public synchronized String getParentFolder(String startPath) throws Exception
	{
		try
		{
			Commands cmd = Commands.ParentFolder;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			// The path argument is written after the command header, and the reply carries the
			// parent path as a single string.
			request.writeString(startPath);
			request.sendTo(connection);
	
			connection.readCommand(20, cmd);
			final byte uResponseCode =
				connection.readByte(21);
			final String responseMsg =
				connection.readString(22);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					105,
					1);
			}
	
			final long uDataLength =
				connection.readLong(23);
			if(uDataLength <= 0) {
				throw new CustomException("",
					105,
					2);
			}
	
			final String parentFolder =
				connection.readString(24);
	
			return parentFolder;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					105,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					105,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					105,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					105,
					11,
					e);
		}
	}
	
    /**
     * 
     * Check whether a path exists on the server
     * 
     * @param folderPath The path to check
     * @return true if the path exists on the server
     * @throws Exception
     */
    public synchronized boolean pathExists(String folderPath) throws Exception
    {
        try
        {
            Commands cmd = Commands.PathExists;
            final RequestBuilder request = new RequestBuilder(
                cmd, hostInfo, context);
            request.writeString(folderPath);
            request.sendTo(connection);
    
            connection.readCommand(25, cmd);
            final byte uResponseCode =
                connection.readByte(26);
            final String responseMsg =
                connection.readString(27);
            if(uResponseCode != 0) {
                throw new CustomException(responseMsg,
                    106,
                    1);
            }
    
            final long uDataLength =
                connection.readLong(28);
            if(uDataLength <= 0) {
                throw new CustomException("",
                    106,
                    2);
            }
    
            // False means the server reports the path missing. Communication or server errors
            // throw instead, so false is never a failure signal.
            final boolean exists =
                connection.readBoolean(29);
    
            return exists;
        }
        catch(SocketTimeoutException e)
        {
            Logger.logException(e);
            throw new CustomException("",
                    106,
                    3,
                    e);
        }       
        catch(IOException e)
        {
            Logger.logException(e);
            throw new CustomException("",
                    106,
                    4,
                    e);
        }
        catch(CustomException e)
        {
            Logger.logException(e);
            throw e;
        }
        catch(InterruptedException e)
        {
            throw new CustomException(context.getString(R.string.sync_canceled),
                    106,
                    8);
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw new CustomException("",
                    106,
                    11,
                    e);
        }
    }
	
	/**
	 * 
	 * Get information about a given remote folder path
	 * 
	 * @param startPath The remote folder path
	 * @return information about that folder
	 * @throws Exception
	 */
	public synchronized DirSyncInfo getFolderInfo(String startPath) throws Exception
	{
		try
		{
			Commands cmd = Commands.FolderInfo;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.writeString(startPath);
			request.sendTo(connection);
	
			connection.readCommand(30, cmd);
			final byte uResponseCode =
				connection.readByte(31);
			final String responseMsg =
				connection.readString(32);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					107,
					1);
			}
	
			final long uDataLength =
				connection.readLong(33);
			if(uDataLength <= 0) {
				throw new CustomException("",
					107,
					2);
			}
	
			// The folder record is decoded by the connection together with hostInfo, in the same
			// way the listing methods decode their records.
			final DirSyncInfo folderInfo =
				connection.readDirSyncInfo(34, hostInfo);
	
			return folderInfo;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					107,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					107,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					107,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					107,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * List all the given folder's subfolders on the remote server
	 * 
	 * @param startPath The remote folder path
	 * @return A list of folders that are a child of startPath on the remote server
	 * @throws Exception
	 */
	public synchronized ArrayList<DirSyncInfo> listFolders(String startPath) throws Exception
	{
		// Created outside the try, but returned only when the whole reply has been read; any
		// failure throws instead of returning a partial list.
		ArrayList<DirSyncInfo> results = new ArrayList<DirSyncInfo>();
		try
		{
			Commands cmd = Commands.FoldersInFolder;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.writeString(startPath);
			request.sendTo(connection);
	
			connection.readCommand(35, cmd);
			final byte uResponseCode =
				connection.readByte(36);
			final String responseMsg =
				connection.readString(37);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					108,
					1);
			}
	
			final long uDataLength =
				connection.readLong(38);
			if(uDataLength <= 0) {
				throw new CustomException("",
					108,
					2);
			}
	
			final long recordCount =
				connection.readLong(39);
			// A negative count is rejected with the same code as a missing payload. A count of
			// zero skips the loop and returns an empty list.
			if(recordCount < 0) {
				throw new CustomException("",
					108,
					2);
			}
	
			for(int n = 0; n < recordCount; n++)
			{
				results.add(
					connection.readDirSyncInfo(40, hostInfo));
				
				// Cancellation is checked after each record, so a long listing stops between
				// records instead of running to the end.
				SyncFileHelper.throwIfCancelled(context);
			}
	
			return results;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					108,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					108,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					108,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					108,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * List all the files contained directly in a given remote folder
	 * 
	 * @param matchPath The remote folder path
	 * @return A list of files in that folder
	 * @throws Exception
	 */
	public synchronized ArrayList<FileSyncInfo> listFiles(String matchPath) throws Exception
	{
		ArrayList<FileSyncInfo> results = new ArrayList<FileSyncInfo>();
		try
		{
			Commands cmd = Commands.FilesInFolder;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.writeString(matchPath);
			request.sendTo(connection);
	
			connection.readCommand(41, cmd);
			final byte uResponseCode =
				connection.readByte(42);
			final String responseMsg =
				connection.readString(43);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					109,
					1);
			}
	
			final long uDataLength =
				connection.readLong(44);
			if(uDataLength <= 0) {
				throw new CustomException("",
					109,
					2);
			}
	
			// Same count rules as listFolders: negative counts are rejected and zero gives an
			// empty list.
			final long recordCount =
				connection.readLong(45);
			if(recordCount < 0) {
				throw new CustomException("",
					109,
					2);
			}
	
			for(int n = 0; n < recordCount; n++) {
				results.add(
					connection.readFileSyncInfo(46, hostInfo));
				
				SyncFileHelper.throwIfCancelled(context);
			}
		
			return results;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					109,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					109,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					109,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					109,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Returns all the files in a folder grouped by folder
	 * 
	 * @param matchPath A remote folder path
	 * @param withMd5 Asks the server to send each file's MD5 in its note
	 * @return A map of folders to files contained within them
	 * @throws Exception
	 */
	public synchronized Map<DirSyncInfo, ArrayList<FileSyncInfo>> listFilesByFolder(
		String matchPath, 
		boolean withMd5) throws Exception
	{
		// A LinkedHashMap keeps the folders in the order the server sent them, which callers
		// iterating the map will see.
		Map<DirSyncInfo, ArrayList<FileSyncInfo>> results =
			new LinkedHashMap<DirSyncInfo, ArrayList<FileSyncInfo>>();
		try
		{
			Commands cmd = Commands.AllFilesInFolder;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.writeString(matchPath);
			// The MD5 flag follows the path in the request, so the server reads the path first.
			request.writeBoolean(withMd5);
			request.sendTo(connection);
	
			connection.readCommand(47, cmd);
			final byte uResponseCode =
				connection.readByte(48);
			final String responseMsg =
				connection.readString(49);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					110,
					1);
			}
	
			final long uDataLength =
				connection.readLong(50);
			if(uDataLength <= 0) {
				throw new CustomException("",
					110,
					2);
			}
	
			// a folder with an empty path ends the list
			while(true)
			{
				// The reply has no folder count. Instead, each folder record is followed by its
				// fileCount file records, and a folder with an empty path marks the end. Example:
				// folder A with fileCount 2, two file records, folder B with fileCount 0, then an
				// empty-path folder gives {A: [two files], B: []}.
				final DirSyncInfo dirInfo =
						connection.readDirSyncInfo(51, hostInfo);
				// fileCount is narrowed to int before the terminator check; for the terminator its
				// value is not used.
				int fileCount = (int)dirInfo.fileCount;
				if(dirInfo.path.equals(""))
				{
					break;
				}
				else
				{
					ArrayList<FileSyncInfo> files =
						new ArrayList<FileSyncInfo>();
					// Exactly fileCount file records are read for this folder. Reading fewer or
					// more would misalign every record that follows.
					for(int n = 0; n < fileCount; n++)
					{
						files.add(
							connection.readFileSyncInfo(51, hostInfo));
						
						SyncFileHelper.throwIfCancelled(context);
					}
					// Each folder maps to its own list, and a folder with a fileCount of zero
					// still gets an entry with an empty list.
					results.put(dirInfo, files);
				}
			}
		
			return results;
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					110,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					110,
					4,
					e);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// An index error while decoding records is treated like an I/O failure and given the
			// same code, but unlike the IOException clause it is not logged.
			throw new CustomException("",
					110,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					110,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					110,
					11,
					e);
		}
	}
	
	/**
	 * 
	 * Create a list of remote folders
	 * 
	 * @param service the service that called this method
	 * @param session the upload session that called this method
	 * @param remotePathsToCreate A list of remote folder paths
	 * @return true if paths completed successfully
	 * @throws Exception
	 */
	public synchronized boolean createDirectories(
		WiFiService service,
		UploadSession session,
		ArrayList<String> remotePathsToCreate) throws Exception
	{
		boolean result = true;
		// The whole list goes in one request, and the server answers with one boolean for the
		// batch.
		int recordCount = remotePathsToCreate.size();
		
		if(recordCount == 0)
		{
		    // With nothing to create, the server is never contacted and the result is true.
		    return true;
		}

		try
		{
	
			Commands cmd = Commands.CreateDirectories;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
	
			request.ensureCapacity(recordCount);
			// Paths are written in list order with no separator other than the string encoding
			// itself.
			for(String path : remotePathsToCreate) {
				request.writeString(path);
			}
	
			request.sendTo(connection);
	
			connection.readCommand(67, cmd);
			final byte uResponseCode =
				connection.readByte(68);
			final String responseMsg =
				connection.readString(69);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					112,
					1);
			}
	
			final long uDataLength =
				connection.readLong(70);
			if(uDataLength <= 0)
			{
				throw new CustomException("",
						112,
						2);
			}
			// A false reply from the server is returned as false, not thrown, and in that case the
			// session is not told about any path.
			result = connection.readBoolean(71);
	
			// service and session may be null. The session is updated, once per requested path,
			// only when the server reports success and both are present.
			if(result && service != null && session != null)
			{
				for(String path : remotePathsToCreate)
				{
					session.folderCreated(service, path);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					112,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					112,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					112,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					112,
					11,
					e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Delete the files given by the session for deletion on the remote server.
	 * 
	 * @param service The service that called this method
	 * @param session The upload session given for deletion
	 * @return true if the deletion completed successfully
	 * @throws Exception
	 */
	public synchronized boolean deleteFiles(WiFiService service, UploadSession session) throws Exception
	{
		boolean result = true;
		// The session must be non-null, since its list is read before any check.
		ArrayList<String> remoteFiles = session.getFilesToDelete();
		int recordCount = remoteFiles.size();
		
		if(recordCount == 0)
		{
		    // An empty list returns true without contacting the server.
		    return true;
		}

		try
		{
	
			Commands cmd = Commands.DeleteFiles;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
	
			request.ensureCapacity(recordCount);
			for(String path : remoteFiles) {
				request.writeString(path);
			}
	
			request.sendTo(connection);
	
			connection.readCommand(72, cmd);
			final byte uResponseCode =
				connection.readByte(73);
			final String responseMsg =
				connection.readString(74);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					113,
					1);
			}
	
			final long uDataLength =
				connection.readLong(75);
			if(uDataLength <= 0) {
				throw new CustomException("",
					113,
					2);
			}
			result = connection.readBoolean(76);
	
			// On success every requested path is reported as deleted. On a false reply none is,
			// and the method returns false.
			if(result)
			{
				for(String path : remoteFiles) {
					session.fileDeleted(service, path);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					113,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					113,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					113,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					113,
					11,
					e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Delete the folders given by the session on the remote server.
	 * 
	 * @param service The service that called this method
	 * @param session The session containing the folders to be deleted
	 * @return Returns true if deletion was successful
	 * @throws Exception
	 */
	public synchronized boolean deleteFolders(WiFiService service, UploadSession session) throws Exception
	{
		boolean result = true;
		// Same batch shape as deleteFiles: one request, one boolean reply, and session updates
		// only on success.
		ArrayList<String> remoteFolders = session.getDeletedFolders();
		int recordCount = remoteFolders.size();
		if(recordCount == 0)
		{
		    return true;
		}

		try
		{
	
			Commands cmd = Commands.DeleteFolders;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
	
			request.ensureCapacity(recordCount);
			for(String path : remoteFolders) {
				request.writeString(path);
			}
	
			request.sendTo(connection);
	
			connection.readCommand(77, cmd);
			final byte uResponseCode =
				connection.readByte(78);
			final String responseMsg =
				connection.readString(79);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					114,
					1);
			}
	
			final long uDataLength =
				connection.readLong(80);
			if(uDataLength <= 0)
			{
				throw new CustomException("",
						114,
						2);
			}
			result = connection.readBoolean(81);
	
			if(result)
			{
				for(String path : remoteFolders) {
					session.folderDeleted(service, path);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					114,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					114,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					114,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					114,
					11,
					e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * This method returns the number of bytes free for a particular folder on the remote server.
	 * 
	 * @param remotePath A remote path
	 * @return The number of free bytes in that path
	 * @throws Exception
	 */
	public synchronized long getFreeSpace(final String remotePath) throws Exception
	{
		// The initial 0 is returned only when the read below succeeds; every failure throws, so 0
		// here means the server reported zero free bytes.
		long result = 0;
		try
		{
	
			Commands cmd = Commands.FreeSpace;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			request.writeString(remotePath);
	
			request.sendTo(connection);
	
			connection.readCommand(87, cmd);
			final byte uResponseCode =
				connection.readByte(88);
			final String responseMsg =
				connection.readString(89);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					115,
					1);
			}
	
			final long uDataLength =
				connection.readLong(90);
			if(uDataLength <= 0)
			{
				throw new CustomException("",
						115,
						2);
			}
			// The free-space value is read as a long directly after the length check.
			result = connection.readLong(91);
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					115,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					115,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					115,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					115,
					11,
					e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Rename files on the remote server as given by the session's rename map.
	 * 
	 * @param session The session with the rename map to process
	 * @return true if operation succeeded
	 * @throws Exception
	 */
	public synchronized boolean renameFiles(UploadSession session) throws Exception
	{
		boolean result = true;
		// Entries are written in keySet order, and the map is never modified or reported back to
		// the session.
		Map<String, String> renameFiles = session.getRenameMap();
		int recordCount = renameFiles.size();
		if(recordCount == 0)
		{
		    return true;
		}

		try
		{
	
			Commands cmd = Commands.RenameFiles;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
	
			request.ensureCapacity(recordCount);
			for(String path : renameFiles.keySet())
			{
				// Each pair is written as the current path followed by the new path, so the server
				// reads the strings two at a time.
				request.writeString(path);
				request.writeString(renameFiles.get(path));
			}
	
			request.sendTo(connection);
	
			connection.readCommand(82, cmd);
			final byte uResponseCode =
				connection.readByte(83);
			final String responseMsg =
				connection.readString(84);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					116,
					1);
			}
	
			final long uDataLength =
				connection.readLong(85);
			if(uDataLength <= 0) {
				throw new CustomException("",
					116,
					2);
			}
			// The server's single boolean covers the whole batch; the session is not told which
			// renames took effect.
			result = connection.readBoolean(86);
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					116,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					116,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					116,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					116,
					11,
					e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Download all the files given by the session and report progress to the session
	 * 
	 * @param service The service that called this method
	 * @param session The session with a list of files to download
	 * @param pair The FolderPair to use to create local paths from the downloaded file paths
	 * @throws Exception
	 */
	public void downloadFileList(WiFiService service, DownloadSession session, FolderPair pair) throws Exception
	{
		// Works in three phases. It first builds a request listing each queued file and the byte
		// offset to start from. It then reads the reply header. Finally it receives each file's
		// bytes into a ".cheetah" partial file and moves that file into place. With an empty queue
		// it returns before contacting the server.
		int recordCount = session.countQueuedFiles();
		final boolean keepConflictCopies = pair.isKeepConflictCopies();
		if(recordCount == 0)
		{
		    return;
		}
		try
		{
	
			Commands cmd = Commands.DownloadFileList;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
			
			request.ensureCapacity(recordCount);
			// The request lists files in the session's folder order and queue order; the receiving
			// loop below walks the session in its own order and matches each file by path.
			for(DirSyncInfo dir : session.getFolders())
			{
				for(FileSyncEntry entry : session.getFileQueue(dir))
				{
                    request.writeString(entry.fileInfo.path);
                    	                    
                    // The partial file is the file's local path with ".cheetah" appended; its
                    // length records how many bytes an earlier run already saved.
                    File partialFile = new File(SyncFileHelper.toLocalPath(entry.fileInfo.path, pair, hostInfo) + ".cheetah");
                    // A local path with any ".." component is rejected, so no path from the queue
                    // can climb above its folder through parent references.
                    if(!hasNoParentSegments(partialFile))
                    {
                        throw new CustomException("",
                                117,
                                4);
                    }
                    // A partial file no longer than the remote size is resumed. Example: with a
                    // remote size of 1,200,000 and a partial file of 300,000 bytes, the offset is
                    // 300,000 and the server is asked for the remaining 900,000 bytes.
                    if(partialFile.exists() &&
                            partialFile.isFile() && 
                            partialFile.length() <= entry.fileInfo.size)
                    {
                        // resume a partially complete download
                        long progress = partialFile.length();
	                        // The offset sent to the server is stored as the entry's progress; the
	                        // receiving loop later resumes only when the partial file still has
	                        // exactly this length.
	                        session.setFileProgress(entry, progress);
	                        session.startFileDownload(service, dir, entry.fileInfo, false);
	                        
	                        // The offset follows the path in the request, one path/offset pair per
	                        // file.
	                        request.writeLong(progress);
                    }
                    else 
                    {
                        // start a new download
	                    	request.writeLong(0L);
	                    	session.setFileProgress(entry, 0L);
	    					session.startFileDownload(service, dir, entry.fileInfo, false);
	    					// Any leftover partial file, including one longer than the remote
	    					// file, is deleted so the download starts from byte 0.
	    					SdCardFiles.deleteFile(partialFile);
                    }
				}
			}
			// A trailing false follows the last path/offset pair.
			request.writeBoolean(false);

			request.sendTo(connection);
	
			connection.readCommand(57, cmd);
			final byte uResponseCode =
				connection.readByte(58);
			final String responseMsg =
				connection.readString(59);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					117,
					1);
			}
	
			final long uDataLength =
				connection.readLong(60);
			if(uDataLength <= 0) {
				throw new CustomException("",
					117,
					2);
			}

			// The outer loop ends when the session has no folder left. The method also returns
			// early from inside the loops when an empty announced path arrives.
			while(true)
			{
				DirSyncInfo dir = session.getFirstFolder();
				if(dir == null)
				{
					break;
				}
				else
				{
                    	// Each folder's start is reported before any of its files are read from
                    	// the connection.
                    	session.startFolderDownload(service, dir);

					while (true)
					{
						FileSyncEntry entry = session.getNextFile(dir);
						if(entry == null)
						{
							break;
						}
						else
						{
							FileSyncInfo remote = entry.fileInfo;
							// The server announces each file with a file record before its bytes;
							// an empty path ends the transfer, and the method returns without
							// finishing the current folder.
							final FileSyncInfo announced = connection.readFileSyncInfo(61, hostInfo);

							if(announced.path.equals(""))
							{
								// an empty path ends the transfer
								return;
							}
							// When the announced path differs from the queued entry, no bytes are
							// read for this entry and the loop moves on to the next queued file.
							if(announced.path.equals(remote.path))
							{
								// The local folder comes from the entry's parent path, and the
								// temporary and final files are both built inside it.
								File path = new File(SyncFileHelper.toLocalPath(entry.fileInfo.parentPath, pair, hostInfo));

								long wOffset;
								File tempFile = new File(path.getAbsolutePath() + "/" + entry.fileInfo.name + ".cheetah");
								if(!hasNoParentSegments(tempFile))
								{
									throw new CustomException("",
											117,
											4);
								}
								// The partial file is resumed only if its length equals the offset
								// stored in phase one, because that is the offset the request gave
								// the server. Otherwise writing starts at 0.
								if(tempFile.exists() &&
                                        tempFile.isFile() &&
                                        session.getFileProgress(entry) == tempFile.length())
                                {
									// resume a partially complete download
									wOffset = tempFile.length();
                                    remote.transferred = wOffset;
                                }
                                else
                                {
	                                    wOffset = 0;
	                                    remote.transferred = 0;
	                                    try
	                                    {
	                                        // A failure to create the empty file is ignored here;
	                                        // opening the output stream below reports any real
	                                        // problem.
	                                        tempFile.createNewFile();
	                                    }
	                                    catch(Exception e)
	                                    {
	                                    }
	                                }
		
								// Reports the real start of the transfer, with transferred already
								// set to the resume offset.
								session.startFileDownload(service, dir, remote, true);

								OutputStream os = SdCardFiles.openOutputStream(tempFile, 1);
								try
								{
									// Bytes are read until the offset reaches the remote size.
									// Example: from offset 300,000 with a size of 1,200,000, the
									// first chunk is min(512000, 900000) = 512000, the second is
									// 388000, and the loop ends at 1,200,000.
									while(wOffset < remote.size)
							        {
							             int len = (int)Math.min(bufferSize, remote.size - wOffset);
							             // Fills the first len bytes of the shared buffer; only
							             // those bytes are written to the file.
							             connection.readInto(61, transferBuffer, len);

							             os.write(transferBuffer, 0, len);
							             
							             wOffset += len;
							             session.updateFileProgress(service, dir, remote, wOffset);
							             // Cancellation is checked after every chunk, so a
							             // cancelled sync leaves a partial file that a later run
							             // can resume.
							             SyncFileHelper.throwIfCancelled(service);
							        }
								}
								finally
								{
									// The stream is closed in the finally block, so a failed
									// transfer still releases the file. The modification time,
									// stored in seconds, is converted to milliseconds, and a value
									// of 0 or below leaves it untouched.
									os.close();
									if (entry.fileInfo.modifiedSeconds > 0
											&& !tempFile.setLastModified(entry.fileInfo.modifiedSeconds * 1000))
									{
										// a failed time stamp update is ignored
									}
								}
								
								File targetFile = new File(path.getAbsolutePath() + "/" + entry.fileInfo.name);
                                // When the pair keeps conflict copies, an existing local file is first
                                // moved aside to a unique name so the download does not overwrite
                                // it.
                                if(keepConflictCopies && targetFile.exists())
                                {
                                    // With conflict copies kept, an existing target is first moved
                                    // to a unique name derived from the entry's reason, so the
                                    // download does not overwrite it.
                                    SdCardFiles.moveFile(targetFile,
                                                 true,
                                                 new File(SyncFileHelper.makeUniqueFileName(targetFile, entry.reason, service)),
                                                 true);
                                }

                                // The completed partial file replaces the target.
                                SdCardFiles.moveFile(tempFile, true, targetFile, true);
                                // The final file gets the remote modification time as well, with
                                // the same seconds-to-milliseconds conversion and the same skip
                                // for values of 0 or below.
                                if (entry.fileInfo.modifiedSeconds > 0
                                        && !targetFile.setLastModified(entry.fileInfo.modifiedSeconds * 1000))
                                {
                                    // a failed time stamp update is ignored
                                }
	
								// The file is finished only after the move, so the session never
								// records a file that is still only in its partial form.
								session.finishFileDownload(service, dir, entry);
								SyncFileHelper.throwIfCancelled(service);
							}
						}
					}
					// Reached when getNextFile returns null for this folder.
					session.finishFolderDownload(service, dir);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					117,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					117,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					117,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					117,
					11,
					e);
		}
	}
	
	/**
	 * @return true if no component of the given path refers to a parent folder
	 */
	private static boolean hasNoParentSegments(File file)
	{
		// Walks from the file up through each parent and compares each name with ".." exactly.
		// Example: "/sdcard/a/../b.txt" yields the names "b.txt", "..", "a", ..., so the method
		// returns false. A name such as "..x" passes.
		for(File f = file; f != null; f = f.getParentFile())
		{
			if("..".equals(f.getName()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * Upload all the files in a session and report progress to the session
	 * 
	 * @param service The service that called this method
	 * @param session The session with files to be uploaded
	 * @param pair The FolderPair to use to transform the remote paths into local paths
	 * @throws Exception
	 */
	public void uploadFileList(WiFiService service, UploadSession session, FolderPair pair) throws Exception
	{
		// Works in three phases. It first announces each local file's path, size and modification
		// time. It then reads one resume offset per file from the server. Finally it streams each
		// file from that offset and checks the server's count of received bytes. With no files it
		// returns before contacting the server.
		int recordCount = session.getTotalFileCount();
		if(recordCount == 0)
		{
            return;
        }

		try
		{
	
			Commands cmd = Commands.UploadFileList;
			final RequestBuilder request = new RequestBuilder(
				cmd, hostInfo, context);
	
			// The request starts with a false flag, ahead of the file records.
			request.writeBoolean(false);
			
			request.ensureCapacity(recordCount);
			
			for(DirSyncInfo dir : session.getFolders())
			{
				ArrayList<FileSyncEntry> missing = new ArrayList<FileSyncEntry>();
				for(FileSyncEntry entry : session.getFiles(dir))
				{
					// Local paths are derived from the remote paths through the folder pair and
					// hostInfo.
					File path = new File(SyncFileHelper.toLocalPath(entry.fileInfo.path, pair, hostInfo));
					// Files that vanished or became folders since the session was built are left
					// out of the request and dropped from the session, so the later loops see
					// only the files the request carries, keeping request and reply in step.
					if(path.exists() && path.isFile())
					{
						FileSyncInfo ssi = entry.fileInfo;

						// Each file is described by three fields in order: remote path, current
						// local length, and modification time in whole seconds.
						request.writeString(ssi.path);
						request.writeLong(path.length());
						request.writeLong(path.lastModified() / 1000);
					}
					else
					{
						missing.add(entry);
					}
				}
				// Missing entries are removed after the inner loop; removing them while iterating
				// the same list would throw ConcurrentModificationException.
				session.getFiles(dir).removeAll(missing);
			}
	
			request.sendTo(connection);
	
			connection.readCommand(62, cmd);
			final byte uResponseCode =
				connection.readByte(63);
			final String responseMsg =
				connection.readString(64);
			if(uResponseCode != 0) {
				throw new CustomException(responseMsg,
					118,
					1);
			}
	
			final long uDataLength =
				connection.readLong(65);
			if(uDataLength <= 0)
			{
				throw new CustomException("",
						118,
						2);
			}

			// The server returns one long per announced file, in request order. This loop walks
			// the same session lists in the same order, so each offset lands on the entry it
			// belongs to.
			for(DirSyncInfo dir : session.getFolders())
			{
				for(FileSyncEntry entry : session.getFiles(dir))
				{
					// The server's value becomes the entry's starting offset for the transfer
					// below.
					session.setProgress(entry, connection.readLong(66));
					session.uploadFile(service, dir, entry, false);
				}
			}

			// The session supplies folders and files until each lookup returns null; the session
			// calls inside the loop move it past each folder and file.
			while(true)
			{
				DirSyncInfo dir = session.getFirstFolder();
				if(dir == null)
				{
					break;
				}
				else
				{
					session.uploadFolder(service, dir);

					while (true)
					{
						FileSyncEntry entry = session.getFirstFile(dir);
						if(entry == null)
						{
							break;
						}
						else
						{
							FileSyncInfo ssi = entry.fileInfo;
							File path = new File(SyncFileHelper.toLocalPath(ssi.path, pair, hostInfo));

		
							// A file that disappeared after it was announced cannot be skipped,
							// since the request already promised its bytes, so it falls through to
							// the exception below.
							if(path.exists() && path.isFile())
							{
								// Starts from the offset the server returned, so a file the server
								// partly holds is only sent from that point on.
								long wOffset = session.getProgress(entry);
								session.uploadFile(service, dir, entry, true);

								long byteCount = 0;
								BufferedInputStream is = new BufferedInputStream(
									new FileInputStream(path));
								try
								{
									// Skips the bytes the server already has before reading.
									is.skip(wOffset);
									while(wOffset < path.length())
							        {
							             // Example: a 700,000-byte file with a server offset of
							             // 200,000 sends a single chunk of min(500000, 512000) =
							             // 500000 bytes, after which byteCount is 500000.
							             int len = (int)Math.min(path.length() - wOffset, transferBuffer.length);
							             int read = is.read(transferBuffer, 0, len);
							             // A read that returns fewer bytes than requested is
							             // treated as a failure, not retried.
							             if(read != len)
							             {
							            	 	throw new CustomException("",
							        				 118,
							        				 4);
							             }
							             
							             // Only the first len bytes of the shared buffer are sent.
							             connection.sendBytes(transferBuffer, len);
							             
							             wOffset += len;
							             session.updateProgress(service, dir, ssi, wOffset);
							             byteCount += len;
							        }
								}
								finally
								{
									// Closed in the finally block, so the file is released even
									// when a send fails.
									is.close();
								}
								// the server answers with the number of bytes it received
								if(byteCount != connection.readLong(66))
								{
									// A mismatch between the bytes sent during this call and the
									// server's count aborts the upload with a localized message.
									throw new CustomException(service.getString(R.string.invalid_response_uploading),
												 118,
												 4);
								}
								// The file is marked finished only after the server has confirmed
								// the byte count.
								session.fileFinished(service, dir, entry);
							}
							else
							{
								// The host waits for the bytes of a file the request announced
								throw new CustomException("",
										118,
										4);
							}
						}
					}
					// Reached once getFirstFile returns null for this folder.
					session.folderFinished(service, dir);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					118,
					3,
					e);
		}		
		catch(IOException e)
		{
			Logger.logException(e);
			throw new CustomException("",
					118,
					4,
					e);
		}
		catch(CustomException e)
		{
			Logger.logException(e);
			throw e;
		}
		catch(InterruptedException e)
		{
			throw new CustomException(context.getString(R.string.sync_canceled),
					118,
					8);
		}
		catch(Exception e)
		{
			Logger.logException(e);
			throw new CustomException("",
					118,
					11,
					e);
		}
	}
}
