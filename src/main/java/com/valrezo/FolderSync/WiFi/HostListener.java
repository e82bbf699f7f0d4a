package com.valrezo.FolderSync.WiFi;

import java.util.List;

/**
 * Notified as hosts are discovered, pass or fail the stored password check, or are listed in full.
 */
public interface HostListener {
	void onHostFound(HostInfo host);

	void onHostState(HostInfo host, boolean unlocked);

	void onHostsListed(List<HostInfo> hosts);
}
