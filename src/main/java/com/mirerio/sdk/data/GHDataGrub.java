/*
 * Gathers device, network, app and locale facts for the SDK through static methods that share one
 * Context, stored by init. Methods that read mContext need init to have run first;
 * getInstalledAppList takes its own Context instead. init and getDeviceIDString both write an MD5
 * hex digest into the shared deviceIDHash field, from different inputs, so the field holds
 * whichever ran last. All digests become lowercase hex through convertToHex.
 */
package com.mirerio.sdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mirerio.sdk.utils.Logger;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GHDataGrub {
	/**
	 * Holds the last digest written by init or getDeviceIDString; the getters shown here never
	 * read it directly.
	 */
	private static String deviceIDHash = "00000000000000000000000000000000";
	private static String model = "Unknow Device";
	
	private static Context mContext;
	
	public static void init(Context context){
		mContext = context;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes, so deviceIDHash becomes 32 hex characters; if MD5 is unavailable
			// the previous value stays.
			deviceIDHash = convertToHex(md.digest(getDeviceIDHash().getBytes()));
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		model = Build.MODEL;
	}

	/*获取用户的电话DeviceID等信息*/
	private static String getDeviceIDHash()
	{
		// Joins the device id, the subscriber id and the serial, skipping any that is null or
		// empty. The fixed "gh" suffix keeps the hashed input non-empty even when all three are
		// missing.
		StringBuffer sb = new StringBuffer();
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId;
		try {
			deviceId = telephonyManager.getDeviceId();
			if (deviceId != null && deviceId.length() > 0)
				sb.append(deviceId);
			deviceId = telephonyManager.getSubscriberId();
			if (deviceId != null && deviceId.length() > 0)
				sb.append(deviceId);
		} catch (SecurityException e) {
			// Without READ_PHONE_STATE the phone's ids are left out.
		}
		deviceId = getSerialNum();
		if (deviceId != null && deviceId.length() > 0)
			sb.append(deviceId);

		sb.append("gh");
		return sb.toString();
	}

	private static String getSerialNum()
	{
		String serialnum = null;
		try
		{
			// SystemProperties is a hidden platform class, so it is reached by reflection. Both
			// the "unknown" default and any reflection failure yield null, and the caller then
			// skips the serial.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
			if (!serialnum.equals("unknown"))
			{
				return serialnum;
			} else
			{
				return null;
			}
		} catch (Exception e)
		{
			return null;
		}
	}

	private static String convertToHex(byte[] data){
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			// The do-while runs exactly twice per byte, high nibble then low, so the output is
			// twice the input length. Example: byte 0x3A gives 3 then 10, which is "3a"; byte -1
			// masks to 15 and 15, which is "ff".
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
	
	/*获取用户上网方式2g\3g\wifi*/
	public static String getNetworkAccessMode()
	{
		try
		{
			PackageManager pm = mContext.getPackageManager();
			// Without ACCESS_NETWORK_STATE the connectivity query cannot be made, so "Unknown" is
			// returned instead.
			if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE",
					mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED)
			{
				return "Unknown";
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
			{
				return "Unknown";
			}

			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			String typeName = info.getTypeName().toLowerCase(); 

			if (typeName.equals("wifi"))
			{
				return "wifi";
			} else
			{
				// Non-wifi links are classified by APN name. Example: extra info "CMWAP"
				// lowercases to "cmwap" and returns "2g". Unlisted names and any exception fall
				// through to "other".
				typeName = info.getExtraInfo().toLowerCase();
				if (typeName.equals("3gnet") || typeName.equals("3gwap")
						|| typeName.equals("cmnet") || typeName.equals("ctnet"))
				{
					return "3g";
				} else if (typeName.equals("cmwap") || typeName.equals("ctwap") || 
						typeName.equals("uniwap") || typeName.equals("uninet"))
					{
					return "2g";
				}
			}
		} catch (Exception e)
		{
			Logger.w("getNetworkAccessMode Error");
		}
		return "other";
	}
	
	/*返回HASH后的DeviceString*/
	public static String getDeviceIDString() {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		StringBuffer deviceIDString = new StringBuffer();
		//add ANDROID_ID first
		try {
			// If ANDROID_ID cannot be read, only the fixed suffix is hashed. A null value is
			// appended as the text "null".
			deviceIDString.append(Settings.Secure.getString(mContext
					.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		//append a default string
		deviceIDString.append("MireRio");

		//update deviceIDHash finally
		deviceIDHash = convertToHex(md.digest(deviceIDString.toString().getBytes()));

		return deviceIDHash;
	}

	public static String getMD5String(String string){
		try {
			if (string != null)
			{
				// Hashes with SHA-1, so the result is 40 hex characters. A null input is returned
				// unchanged, and any failure returns an empty string.
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(string.getBytes());
				string = convertToHex(md.digest());
			}
			return string;
		} catch (Exception e) {
			return "";
		}

	}
	
	/*获取app的语言环境*/
	public static String getLocale() {
		Locale l = Locale.getDefault();
		return l.toString();
	}
	
	/*获取设备型号*/
	public static String getModel() {
		// Refreshes the cached model field on every call.
		model = android.os.Build.MODEL;
		return model;
	}
	
	/*获取平台SDK版本号*/
	public static String getSDKVersion() {
		// Returns the user-visible release string, not the numeric API level.
		return android.os.Build.VERSION.RELEASE;
	}
	
	/*获取app信息*/
	private static PackageInfo getPackageInfo(){
		try {
			// GET_PERMISSIONS is needed so that PackageInfo.permissions is filled for
			// getPermissionsString. Returns null when the lookup fails.
			return mContext
									.getPackageManager()
									.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			Logger.e("get packageInfo error, package name not found");
			return null;
		}
	}
	
	public static String getAppVersion(){
		return getPackageInfo().versionName;
	}
	
	public static String getAppName(){
		return getPackageInfo().applicationInfo.loadLabel(mContext.getPackageManager()).toString();
	}
	
	public static String getPackageName(){
		return getPackageInfo().packageName;
	}
	
	/*获取app的权限信息*/
	public static String getPermissionsString() {
		StringBuffer sb = new StringBuffer();
		try{
			if (null != getPackageInfo()){
				// These are the permissions the package declares. Numbering starts at 1, so two
				// entries give "&p1=A&p2=B", ready to append to a query string.
				PermissionInfo[] permissionInfo = getPackageInfo().permissions;
				if (permissionInfo != null) {
					int len = permissionInfo.length;
					for (int i=0;i<len;i++) {
						sb.append("&p").append(i+1).append("=").append(permissionInfo[i].name);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/*获取时区信息*/
	public static String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}
	
	/*获取当前系统时间*/
	public static String getCurTimeAsFormat(String formatStr) {
		// A new formatter is built per call, using the default locale and time zone. An invalid
		// pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		return sdf.format(new Date());
	}
	
	/*获取CellId*/
	public static int getCellId() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// On a non-GSM cell location the cast throws and -1 is returned. A missing location or
			// permission also gives -1.
			GsmCellLocation gcl = (GsmCellLocation) telephonyManager
					.getCellLocation();
			if (gcl == null) {
				return -1;
			}
			return gcl.getCid();
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static List<String[]> getInstalledAppList(Context context) {
		List<String[]> appList = new ArrayList<String[]>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		PackageManager pm = context.getPackageManager();
		for (PackageInfo p : packs) {
			ApplicationInfo appInfo = p.applicationInfo;
			//非系统应用，记录
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				String[] values = new String[2];
				values[0] = appInfo.loadLabel(pm).toString();
				values[1] = appInfo.processName;
				appList.add(values);
			}
		}
		return appList;
	}
}
