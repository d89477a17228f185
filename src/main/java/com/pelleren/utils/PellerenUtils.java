package com.pelleren.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Helpers of the sdk: log, permissions, preferences, app and device state
 */
public class PellerenUtils {
	
	final static String TAG = "PellerenSDK";
	final static String PREFERENCES = "pelleren_preferences";
	
	public static void writelog(String msg) {
		Log.d(TAG, msg);
	}
	
	/**
	 * @return true when the app's manifest grants the permission
	 */
	public static boolean permissionLookup(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
	
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	public static String readPreference(Context context, String key) {
		return preferences(context).getString(key, "");
	}
	
	public static boolean readPreference(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}
	
	public static void writePreference(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}
	
	public static void writePreference(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).commit();
	}
	
	public static void clearPreference(Context context, String key) {
		preferences(context).edit().remove(key).commit();
	}
	
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	private static PackageInfo getPackageInfo(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
	
	public static String getAppVersion(Context context) {
		try {
			return getPackageInfo(context).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	public static String getAppVersionCode(Context context) {
		try {
			return Integer.toString(getPackageInfo(context).versionCode);
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	public static JSONObject getDeviceInfo(int width, int height) throws JSONException {
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("model", Build.MODEL);
		deviceInfo.put("manufacturer", Build.MANUFACTURER);
		deviceInfo.put("os_version", Build.VERSION.RELEASE);
		deviceInfo.put("sdk_level", Build.VERSION.SDK_INT);
		deviceInfo.put("screen", width + "x" + height);
		return deviceInfo;
	}
	
	/**
	 * @return the active network's type and state, null when there is none
	 */
	public static JSONObject haveInternet(Context context) throws JSONException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		JSONObject network = new JSONObject();
		network.put("type", info.getTypeName());
		network.put("connected", info.isConnected());
		return network;
	}
	
	/**
	 * @return the app's log as logcat -d prints it, "" where logcat can't run
	 */
	public static String getLogSnapshot(Context context, String filter) {
		StringBuilder log = new StringBuilder();
		try {
			String[] command = TextUtils.isEmpty(filter) ? new String[] {"logcat", "-d"} : new String[] {"logcat", "-d", filter};
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			writelog("logcat not available");
		}
		return log.toString();
	}
	
	public static String getMemSnapShot() {
		Runtime runtime = Runtime.getRuntime();
		return "max:" + runtime.maxMemory() + " total:" + runtime.totalMemory() + " free:" + runtime.freeMemory();
	}
	
	public static void launchUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
