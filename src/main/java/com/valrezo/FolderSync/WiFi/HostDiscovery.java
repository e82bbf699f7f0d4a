/*
 * Keeps one process-wide, reference-counted discovery session for sync hosts. The first acquire
 * takes a Wi-Fi multicast lock and starts a background thread that listens on a multicast group
 * and sends a probe after each silent timeout; the last release frees the lock and stops the
 * thread. Announcements the thread hears are added to knownHosts. getHosts merges knownHosts with
 * the manual and saved lists from SyncSettings and keeps only hosts whose direct
 * HostConnector.readHostString reply starts with the expected ID string.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valrezo.tools.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class HostDiscovery {
	private static HostDiscovery instance = null;
	private static int refCount = 0;
	private static WifiManager.MulticastLock multicastLock = null;
    /**
     * Lazy and unsynchronized itself; every caller shown is a static synchronized method.
     */
    private static HostDiscovery getInstance(){
    	if (instance == null) instance = new HostDiscovery();
    	return instance;
    }
    
	/**
	 * Only the 0-to-1 transition does any work: two acquires followed by one release leave the
	 * lock and scanner running. A failure taking the lock is only logged, and the scanner is still
	 * started.
	 */
	public static synchronized void acquire(Context context) {
		if (refCount == 0) {
			// lock the Wi-Fi multicast for discovery of the servers
			try {
				if (multicastLock == null) {
		    	    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    	    if (wm != null) {
			    	    multicastLock = wm.createMulticastLock("CheetahSync");
			    	    if (multicastLock != null){
			    			// With reference counting on, this single acquire is matched by the
			    			// single release in release().
			    			multicastLock.setReferenceCounted(true);
			        		multicastLock.acquire();
			    	    }
		    	    }
				}
	    	} catch (Exception e) {
				Logger.logException(e);
			}
			
        		
			// start the UDP scanner
			try {
				getInstance().startScanner(context);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		refCount++;
	}
	
    /**
     * Holds the class lock for the whole probe, so acquire and release block while each candidate
     * is contacted in turn with a 20000 timeout.
     */
    public static synchronized List<HostInfo> getHosts(Context c) throws InterruptedException {
    	return getInstance().discoverHosts(c);
    }

	public static synchronized void release() {

		// Clamped so that extra release calls cannot drive the count negative and break the next
		// acquire.
		refCount--;		
		if (refCount < 0) refCount = 0;
		
		if (refCount == 0) {
				try {
					if (multicastLock != null){
						multicastLock.release();
						multicastLock = null;
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
				
			// stop the scanning loop
			try {
				getInstance().stopScanner();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
	
	private ScannerThread scanner = null;
	/**
	 * groups[0] is the group joined for listening and groups[1] is the probe target, so at least
	 * two entries are needed.
	 */
	private String[] groups;

	private void startScanner(Context context) {
		Logger.logVerbose("Starting Scanner");
		// Must be assigned before the thread is constructed, because ScannerThread reads groups in
		// its field initializers.
		groups = SyncSettings.getDiscoveryGroups(context);
		scanner = new ScannerThread();
		scanner.start();
	}
	/**
	 * The thread is discarded at once; it exits its loops only when it next checks the flag, after
	 * a receive returns or times out.
	 */
	private void stopScanner() {
		Logger.logVerbose("Stopping Scanner");
		if (scanner != null) { 
			scanner.stopRunning();
			scanner.interrupt();
			scanner = null;
		} 
	}

	/**
	 * Written by the scanner thread through handlePacket and read by collectKnownHosts; both run
	 * under the instance lock.
	 */
	private List<HostInfo> knownHosts = new ArrayList<HostInfo>();
	
	private HostDiscovery() {}

	/**
	 * Order is heard hosts first, then manual, then saved; later entries equal to an earlier one
	 * are skipped.
	 */
	private List<HostInfo> collectKnownHosts(Context c) {
		List<HostInfo> results = new ArrayList<HostInfo>(knownHosts);
		List<HostInfo> manualHosts = SyncSettings.getManualHostList(c);
		for (HostInfo hi : manualHosts) {
			if (!results.contains(hi)) {
				results.add(hi);
			}
		}
		List<HostInfo> savedHosts = SyncSettings.getHostList(c);
		for (HostInfo hi : savedHosts) {
			if (!results.contains(hi)) {
				results.add(hi);
			}
		}
		return results;
	}
	/**
	 * Kept entries are new HostInfo objects built from each host's reply, not the candidate
	 * objects. A CustomException drops the candidate silently; any other exception is logged and
	 * the candidate is also dropped.
	 */
	private synchronized List<HostInfo> discoverHosts(Context c) throws InterruptedException {
		List<HostInfo> keeperHosts = new ArrayList<HostInfo>();
		List<HostInfo> tmpHostList = collectKnownHosts(c);

		for (HostInfo hi : tmpHostList) {
			try{
				String hostString = HostConnector.readHostString(c, hi);
                if(hostString.toLowerCase().startsWith(HostInfo.ID_STRING.toLowerCase()))
                    keeperHosts.add(new HostInfo(hostString));
			} catch (CustomException ce) {
                // ignore
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return keeperHosts;
	}
			  
	/**
	 * Only texts starting with the PC or MAC prefix are used. An equal host whose network details
	 * differ is replaced and moved to the end of the list; an identical one is left untouched.
	 */
	private synchronized void handlePacket(byte[] message, int offset, int length) {
		try {
			String inetText = ByteDecoder.decode(message, offset, length);

			if(inetText.toLowerCase().startsWith(HostInfo.PC_PREFIX.toLowerCase()) || inetText.toLowerCase().startsWith(HostInfo.MAC_PREFIX.toLowerCase())) {
				HostInfo hd = new HostInfo(inetText);
				if (knownHosts.contains(hd)) {
					HostInfo knownHost = knownHosts.get(knownHosts.indexOf(hd));
					if (!knownHost.networkEquals(hd)) {
						knownHosts.remove(hd);
						knownHosts.add(hd);
					}
				} else {
					knownHosts.add(hd);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	class ScannerThread extends Thread {
		private volatile boolean keepRunning;
		private final String primaryGroup = groups[0];
		private final String responseGroup = groups[1];
		/**
		 * Used both as the listening port and as the destination port of the probe.
		 */
		private final int port = 31415;
		/**
		 * Receive timeout in ms; each timeout also triggers one probe.
		 */
		private final int timeout = 6000;
		private final Object lock = new Object();
		
		public ScannerThread(){
			synchronized (lock) {
				Logger.logVerbose("Setting keepRunning = true");
				keepRunning = true;
			}
		}
		
		public boolean isKeepRunning() {
			synchronized (lock) {
				return keepRunning;
			}
		}

		/**
		 * The outer loop reopens both sockets after any failure, pausing 2 s each time, until
		 * stopRunning clears the flag.
		 */
		@Override
		public void run() {
			try {
				while (isKeepRunning()) {
					MulticastSocket msocket = null;
					try {
						msocket = new MulticastSocket(port);
						msocket.setReuseAddress(true);
						msocket.setLoopbackMode(false);
						msocket.setSoTimeout(timeout);
						
						// A non-multicast primary group is not joined; the socket then only
						// receives what arrives on the port directly.
						if (InetAddress.getByName(primaryGroup).isMulticastAddress())
							msocket.joinGroup(InetAddress.getByName(primaryGroup));

						final byte buffer[] = new byte[1024];

						final String probeText = HostInfo.ID_STRING;
						DatagramPacket probe = new DatagramPacket(probeText.getBytes(), probeText.getBytes().length,
								InetAddress.getByName(responseGroup), port);

						MulticastSocket responder = new MulticastSocket();
						try {
							responder.setReuseAddress(true);
							responder.setLoopbackMode(false);
							responder.setBroadcast( true );
							responder.setSoTimeout(timeout);
							// A TTL of 1 keeps the probe from being forwarded past the first
							// router.
							responder.setTimeToLive(1);
							
							while(isKeepRunning()) {
									try {
										DatagramPacket p = new DatagramPacket(buffer, buffer.length);
										// A timeout throws SocketTimeoutException, an IOException,
										// so a probe goes out after every 6000 ms of silence.
										msocket.receive( p );
										// Goes through the static instance so that updates land on
										// the shared knownHosts under its lock.
										instance.handlePacket(p.getData(), p.getOffset(), p.getLength());
									} catch (IOException e) {
										Logger.logVerbose("Heard no host, falling back");
										if (this.isKeepRunning() && responder != null
												&& !responder.isClosed()) {
											responder.send(probe);
										}
									} 
							}
						} finally {
							Logger.logVerbose(String.format("Exiting HostScanner try block. keepRunning = %s",isKeepRunning()?"true":"false"));
							if (responder != null) {
								responder.close();
							}
						}
					} catch (Exception e) {
						Logger.logException(e);
					} finally {
						if (msocket != null) {
							msocket.close();
						}
					}
						
					// An interrupt from stopScanner ends this pause early; the while condition
					// then sees the cleared flag and exits.
					try {
						// pause before reopening the sockets
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Logger.logVerbose("Interrupted.");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
			
		}
		
		public void stopRunning() {
			synchronized (lock) {
				Logger.logVerbose("Setting keepRunning = false");
				keepRunning = false;
			}
		}
	}
}
