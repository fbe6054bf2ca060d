/*
 * Static helpers used across the SDK: device identifiers, phone and account details, package
 * version and manifest meta-data, manifest permission checks, hex digests of UTF-8 text, and
 * stack-trace logging. Helpers that read the device go through Pati's Context, so Pati must exist
 * before they are called. Several of them catch their expected lookup failures and return "", null
 * or false instead. getApplicationMetaData and decryptData throw.
 */
package com.ixberel.api;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Device, package and encoding helpers. Methods without a Context use Pati's.
 */
public class Utility {
	/**
	 * The permissions the SDK's own calls need, as its AndroidManifest.xml declares them.
	 */
	private static final String[] kSDKPermissions = {
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.GET_ACCOUNTS,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.POST_NOTIFICATIONS,
		"com.android.vending.BILLING"
	};

	private static Context getContext()
	{
		return Pati.getInstance().getContext();
	}

	/**
	 * True when the app's manifest requests every permission the SDK needs; each missing one is logged.
	 */
	public static boolean checkPermissionsInManifest(Context context)
	{
		// The lookup uses the app's own package with GET_PERMISSIONS, so requestedPermissions
		// lists what its manifest asks for.
		List<String> requested;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// A manifest requesting no permissions gives null here. It becomes an empty list, so
			// every SDK permission is then reported missing.
			requested = info.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			printStackTrace(e);
			return false;
		}

		boolean ret = true;
		// The loop continues after a miss, so the log names each missing permission, not only the
		// first.
		for (String permission : kSDKPermissions)
		{
			if (!requested.contains(permission))
			{
				Log.e("libpatisdk", "[PATI] missing permission in AndroidManifest.xml : " + permission);
				ret = false;
			}
		}
		return ret;
	}

	public static String getDeviceIdOrMac()
	{
		String deviceId = getDeviceId();
		// An empty ANDROID_ID counts as absent. The MAC fallback may itself be null when Wi-Fi
		// gives no connection info.
		if (deviceId != null && !deviceId.isEmpty())
			return deviceId;
		return getWiFiMAC();
	}

	public static String getDeviceId()
	{
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getWiFiMAC()
	{
		WifiManager wifi = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.getConnectionInfo() == null)
			return null;
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getPhoneNumber()
	{
		try {
			TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// Returns "" both when no number is known and when READ_PHONE_STATE is refused.
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getMarketAccount()
	{
		try {
			Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
			// Picks the first Google account, or returns "" when there is none or GET_ACCOUNTS is
			// refused.
			return accounts.length > 0 ? accounts[0].name : "";
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getPackageVersion()
	{
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			printStackTrace(e);
			return "";
		}
	}

	public static String getApplicationMetaData(Context context, String name) throws PackageManager.NameNotFoundException
	{
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		// Returns null both when the app has no meta-data bundle and when the key is absent. A
		// failed package lookup is left to the caller.
		return appInfo.metaData == null ? null : appInfo.metaData.getString(name);
	}

	public static String hashDataWithAlgorithm(String data, String algorithm)
	{
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(stringToByteArray(data));
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits; %02x on a negative Byte adds 256, so -1
			// gives "ff". A SHA-256 digest therefore yields 64 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			printStackTrace(e);
			// An unknown algorithm name gives null, not an empty string.
			return null;
		}
	}

	public static byte[] stringToByteArray(String s)
	{
		// UTF-8 is fixed so that the bytes, and hence the digest, of non-ASCII text do not depend
		// on the platform's default charset.
		return s.getBytes(Charset.forName("UTF-8"));
	}

	public static boolean isPermissionGranted(Activity activity, String permission)
	{
		return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void printStackTrace(Throwable e)
	{
		Log.e("libpatisdk", Log.getStackTraceString(e));
	}

	/**
	 * The bundled certificate's key is not part of this source, so nothing is decrypted here.
	 */
	public static byte[] decryptData(byte[] data, String algorithm) throws InvalidKeyException
	{
		// Every call throws, with the requested algorithm named in the message, so callers must
		// handle InvalidKeyException.
		throw new InvalidKeyException("[PATI] the " + algorithm + " key of the bundled certificate is not part of this source");
	}
}
