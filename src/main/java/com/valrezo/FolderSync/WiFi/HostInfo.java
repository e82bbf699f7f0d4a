package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;
import com.valrezo.tools.Md5Hasher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Describes a sync host as parsed from its announcement string.
 */
public class HostInfo implements Parcelable, Serializable, Comparable<HostInfo> {
	public static final String PC_PREFIX = "CheetahSync4PC ";
	public static final String MAC_PREFIX = "CheetahSync4Mac ";
	public static final String ID_STRING = "CheetahSync";
	/**
	 * Fixes the serialized form of this class.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Fields start out empty, and the port starts at 0, so an announcement that is not parsed
	 * still gives empty values.
	 */
	private String mVersion = "", mHostname = "";
	private List<String> mIPs = new ArrayList<String>();
	private String mPreferredIP = "";
	private int mPort = 0;
	private String mUserName = "";
	private String mDoubleHashedPassword = "";

	/**
	 * Reads in the same order writeToParcel writes; the IPs come back as one comma-joined string
	 * and are split again.
	 */
	private HostInfo(Parcel in) {
		mVersion = in.readString();
		mHostname = in.readString();
		mUserName = in.readString();
		addIPs(in.readString());
		mPort = in.readInt();
		mDoubleHashedPassword = in.readString();
		mPreferredIP = in.readString();

	}

	public HostInfo(String announcement) {
		// The prefix check ignores case; an announcement with any other prefix keeps every default
		// value.
		if (announcement.toLowerCase().startsWith(PC_PREFIX.toLowerCase())
				|| announcement.toLowerCase().startsWith(MAC_PREFIX.toLowerCase())) {
			// A parsed announcement needs exactly six colon-separated parts: version, hostname,
			// user, comma-separated IPs, port, hash.
			String[] words = announcement.split(":");
			parseFields(words);
		}
	}
	public HostInfo(String ip, String port) {
		mIPs.add(ip);
		// A non-numeric port makes Integer.parseInt throw NumberFormatException.
		mPort = Integer.parseInt(port);
	}

	public HostInfo(String[] params) {
		parseFields(params);
	}

	public boolean isMac() {
		return mVersion.contains("mac");
	}
	private void parseFields(String[] params) {
		// Any other part count leaves every field at its default, with no error.
		if (params.length == 6) {
			// The version is stored in lower case, which is why isMac and getVersion compare
			// against lower-case text.
			mVersion = params[0].toLowerCase();
			mHostname = params[1];
			mUserName = params[2];
			addIPs(params[3]);
			mPort = Integer.parseInt(params[4].trim());
			mDoubleHashedPassword = params[5];
		}

	}
	private void addIPs(String ips) {
		// Empty tokens are skipped, so "a,,b" gives [a, b].
		String[] toks = ips.split(",");
		if (toks != null) {
			for (String ip : toks) {
				if (!ip.equals(""))
					mIPs.add(ip);
			}
		}
	}
	/**
	 * The inverse of addIPs: the list [a, b] becomes "a,b", with no trailing comma.
	 */
	private String joinIPs() {
		StringBuilder sb = new StringBuilder();
		if (mIPs != null) {
			for (int i = 0; i < mIPs.size(); i++) {
				sb.append(mIPs.get(i));
				if (i != mIPs.size() - 1)
					sb.append(",");
			}
		}
		return sb.toString();
	}

	public void validate(Context c) throws CustomException {
		String versionName = SyncFileHelper.getVersionName(c);
		int hostVersion = getVersion();
		int clientVersion = SyncFileHelper.getVersionCode(versionName);
		int minVersion = SyncFileHelper.getVersionCode("1.0.1");
		// A host newer than this client is rejected, and so is a host older than 1.0.1; a host in
		// between passes.
		if (hostVersion > clientVersion) {
			// client is old
			throw new CustomException(c.getString(R.string.client_outdated), 47,
					9);
		}
		else if (hostVersion < minVersion) {
			// host is old
			throw new CustomException(c.getString(R.string.server_outdated), 48,
					9);
		}
	}
	public int getVersion() {
		// Strips either lower-case prefix, so "cheetahsync4pc 1.0.2" becomes "1.0.2" before it is
		// turned into a code.
		String ver = mVersion.replace(PC_PREFIX.toLowerCase(), "");
		ver = ver.replace(MAC_PREFIX.toLowerCase(), "");
		return SyncFileHelper.getVersionCode(ver);
	}
	public String getHostname() {
		return new String(mHostname);
	}
	public String getPreferredIP() {
		return new String(mPreferredIP);
	}
	public void setPreferredIP(String ip) {
		// Only an IP already in the list is taken; any other value leaves the preferred IP
		// unchanged.
		for (String i : mIPs) {
			if (ip.equals(i)) {
				mPreferredIP = ip;
			}
		}
	}
	public List<String> getIPs() {
		// Returns a copy, so a caller that changes the list does not change this host.
		return new ArrayList<String>(mIPs);
	}
	public int getPort() {
		return mPort;
	}
	public String getUserName() {
		return new String(mUserName);
	}
	public String getDoubleHashedPassword() {
		return new String(mDoubleHashedPassword);
	}

	public boolean checkPassword(Context context, String password) throws CustomException {
		// Runs the version check first, so a version mismatch throws before the password is looked
		// at.
		validate(context);
		boolean result = false;
		try {
			String passwordMD5Hex = Md5Hasher.md5Hex(password);
			// The MD5 hex of the given password is compared, case-sensitively, with the stored
			// hash; if hashing fails, the error is logged and false is returned.
			result = passwordMD5Hex.equals(mDoubleHashedPassword);
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		boolean status = false;
		if (obj != null && obj instanceof HostInfo) {
			HostInfo info = (HostInfo) obj;
			String thisDescription = this.describeAsString();
			String otherDescription = info.describeAsString();
			// Equality uses only hostname and user name, ignoring case; version, IPs and port are
			// not compared.
			status = thisDescription.equalsIgnoreCase(otherDescription);
		}
		return status;
	}
	/**
	 * Does the same thing as equals but only checks network related field
	 */
	public boolean networkEquals(HostInfo info) {
		boolean result = false;
		if (info != null) {
			if (info.mVersion.equals(mVersion)) {
				List<String> ips = info.getIPs();
				// The IP lists must match in the same order, so the same addresses in another
				// order count as different.
				if (ips.size() == mIPs.size()) {
					for (int i = 0; i < mIPs.size(); i++)
						if (!ips.get(i).equals(mIPs.get(i)))
							return false;
					if (info.mPort == mPort) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	public String describeAsString() {
		return mHostname + " - " + mUserName;
	}

	@Override
	public int hashCode() {
		// Case-blind like equals.
		return describeAsString().toLowerCase(Locale.US).hashCode();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mVersion);
		out.writeString(mHostname);
		out.writeString(mUserName);
		out.writeString(joinIPs());
		out.writeInt(mPort);
		out.writeString(mDoubleHashedPassword);
		out.writeString(mPreferredIP);
	}

	public static final Parcelable.Creator<HostInfo> CREATOR = new Parcelable.Creator<HostInfo>() {
		@Override
		public HostInfo createFromParcel(Parcel in) {
			return new HostInfo(in);
		}

		@Override
		public HostInfo[] newArray(int size) {
			return new HostInfo[size];
		}
	};

	@Override
	public int compareTo(HostInfo another) {
		// A null argument compares as equal.
		if (another == null)
			return 0;

		// Ordering uses the hostname alone and is case-sensitive, so it can disagree with equals,
		// which also uses the user name and ignores case.
		return this.mHostname.compareTo(another.mHostname);
	}
}
