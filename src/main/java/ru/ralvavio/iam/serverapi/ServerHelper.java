/*
 * Static helpers for server requests: the app version with a cached value and a fallback, version
 * comparison, OS and device labels, a connectivity check, extraction of a node's host name and an
 * MD5 of the Wi-Fi MAC address. The version and the MAC hash are stored in volatile static fields
 * after the first successful lookup. Concurrent first calls may each repeat the lookup and write
 * the same value.
 */
package ru.ralvavio.iam.serverapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bugsense.trace.BugSenseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.Prefs;

public class ServerHelper {
	
	/**
	 * Set only on a successful lookup, so the fallback path never fills it and later calls try
	 * again.
	 */
	private static volatile String sPackageVersion;
	
	private static volatile String sMacAddress;
	
	public static String getPackageVersion(Context context) {
		// A null context and a missing PackageInfo are both turned into NameNotFoundException, so
		// every failure goes through one fallback branch.
		String version = null;
		if (sPackageVersion != null) {
			version = sPackageVersion;
		} else {
			try {
				if (context == null) {
					throw new PackageManager.NameNotFoundException();
				} else {
					PackageManager pm = context.getPackageManager();
					PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
					if (pInfo == null) {
						throw new PackageManager.NameNotFoundException();
					} else {
						sPackageVersion = pInfo.versionName;
						version = sPackageVersion;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// fallback version
				version = "2.54";
				// Each failed lookup sends this event with the device label and the stored
				// client_id.
				String message = "Couldn't obtain app version. version: " + version + "; device: " + getDevice() + "; client_id: " + Prefs.getStringProperty("client_id");
				BugSenseHandler.sendEvent(message);
			}
		}
		return version;
	}
	/** Compares two application versions:
	 * < 0 if v1 < v2
	 * = 0 if v1 == v2
	 * > 0 if v1 > v2*/
	public static int compareVersions(String v1, String v2) {
		// split takes a regex, so the dot is escaped. Only the first two parts are compared:
		// "2.54" against "3.1" gives 2-3 = -1, and "2.54" against "2.6" gives 54-6 = 48, so the
		// order is numeric, not textual. "2.54.1" against "2.54.9" gives 0. If a major part is not
		// a number, the minor parts decide. Each string needs at least two parts, or tokens[1]
		// throws ArrayIndexOutOfBoundsException, which is not caught.
		String[] tokens1 = v1.split("\\.");
		String[] tokens2 = v2.split("\\.");
		try {
			int majv1 = Integer.parseInt(tokens1[0]);
			int majv2 = Integer.parseInt(tokens2[0]);
			if (majv1 != majv2) {
				return majv1 - majv2;
			}
		} catch (NumberFormatException e) {
			;
		}
		try {
			int minv1 = Integer.parseInt(tokens1[1]);
			int minv2 = Integer.parseInt(tokens2[1]);
			return minv1 - minv2;
		} catch (NumberFormatException e) {
			;
		}
		return 0;
	}
	
	/**
	 * Adds a fixed ".a" suffix; for example "1.2" becomes "1.2.a", and the fallback path yields
	 * the fallback literal plus ".a".
	 */
	public static String getVersion(Context context) {
		return getPackageVersion(context) + ".a";
	}
	
	public static String getOS() {
		return "Android " + Build.VERSION.RELEASE;
	}
	
	public static String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	public static boolean hasNetworkConnection() {
		ConnectivityManager connManager = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo isInfo = connManager.getActiveNetworkInfo();
		// With no active network the result is false, not a NullPointerException.
		boolean rv = isInfo != null ? isInfo.isConnected() : false;
		return rv;
	}
	
	/**
	 * Returns null when the string is not a valid URI or has no host part; for example "node1"
	 * parses but getHost returns null.
	 */
	public static String getNodeHostName(String node) {
		URI uri = null;
		String hostname = null;
		try {
			uri = new URI(node);
			hostname = uri.getHost();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return hostname;		
	}
	
	/**
	 * A null context, missing Wi-Fi info, a null MAC or a hashing error each leave the field
	 * unset. The call then returns whatever is cached, possibly null, and a later call tries
	 * again.
	 */
	public static String getMacAddressMd5(Context context) {
		if (sMacAddress == null && context != null) {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null) {
				String macAddr = wifiInf.getMacAddress();
				if (macAddr != null) {
					try {
						sMacAddress = AppUtils.md5(macAddr, true);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sMacAddress;
	}

}
