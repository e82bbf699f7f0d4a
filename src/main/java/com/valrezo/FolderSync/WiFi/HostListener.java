package com.valrezo.FolderSync.WiFi;

import java.util.List;

/**
 * Notified as hosts are discovered, change online state, or are listed in full.
 */
public interface HostListener {
	void onHostFound(HostInfo host);

	void onHostState(HostInfo host, boolean online);

	void onHostsListed(List<HostInfo> hosts);
}
