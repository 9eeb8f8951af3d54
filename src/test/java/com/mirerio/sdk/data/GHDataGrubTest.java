/*
 * Checks the device facts that GHDataGrub gathers for the ad request, with Robolectric's package
 * manager, settings and connectivity shadows changed per test. ownPackage is the app's own mutable
 * package record, so changes to its permissions show up in what GHDataGrub reads.
 */
package com.mirerio.sdk.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GHDataGrubTest {
	Application app;
	PackageInfo ownPackage;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ownPackage = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// init runs before each test with the application context.
		GHDataGrub.init(app);
	}

	@Test
	public void deviceIdIsHexHashThatFollowsAndroidId() {
		String first = GHDataGrub.getDeviceIDString();
		// 32 lowercase hex digits; the assertion message shows the value when it doesn't match.
		assertTrue(first, first.matches("[0-9a-f]{32}"));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
		// The id follows ANDROID_ID at call time, so changing the setting after init changes it.
		assertNotEquals(first, GHDataGrub.getDeviceIDString());
	}

	@Test
	public void initRunsWithoutPhoneStatePermission() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// Passes as long as init throws nothing without the phone-state permission.
		GHDataGrub.init(app);
	}

	@Test
	public void md5StringIsSha1HexAndKeepsNull() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GHDataGrub.getMD5String("abc"));
		// Null input comes back as null instead of throwing.
		assertNull(GHDataGrub.getMD5String(null));
	}

	@Test
	public void permissionKeysAreNumberedFromOne() {
		ownPackage.permissions = new PermissionInfo[] {new PermissionInfo(), new PermissionInfo()};
		ownPackage.permissions[0].name = "A";
		ownPackage.permissions[1].name = "B";
		// Names go out in array order, numbered from 1, each behind its own &, so the string
		// appends straight onto AdView.fetch's query.
		assertEquals("&p1=A&p2=B", GHDataGrub.getPermissionsString());
	}

	@Test
	public void networkAccessModeByTypeAndExtraInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network("WIFI"));
		assertEquals("wifi", GHDataGrub.getNetworkAccessMode());

		NetworkInfo mobile = network("MOBILE");
		// Mobile extra-info names and the access mode each maps to; the upper-case 3GNET maps to
		// 3g as well, and an unlisted name gives other.
		String[][] extraModes = {{"3GNET", "3g"}, {"ctnet", "3g"}, {"cmwap", "2g"}, {"uninet", "2g"}, {"lte", "other"}};
		for (String[] em : extraModes) {
			mobile.setExtraInfo(em[0]);
			shadowOf(connectivity).setActiveNetworkInfo(mobile);
			assertEquals(em[0], em[1], GHDataGrub.getNetworkAccessMode());
		}

		ownPackage.requestedPermissions = new String[0];
		// With no requested permissions the mode falls back to Unknown.
		assertEquals("Unknown", GHDataGrub.getNetworkAccessMode());
	}

	NetworkInfo network(String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true,
				NetworkInfo.State.CONNECTED);
		// newInstance sets no type name, and getTypeName reads this field, so it is set by
		// reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	@Test
	public void installedAppListHasOnlyNonSystemApps() {
		install("com.example.user", "User app", 0);
		install("com.example.system", "System app", ApplicationInfo.FLAG_SYSTEM);
		List<String> apps = new ArrayList<String>();
		// Each entry is a label followed by a package name.
		for (String[] app : GHDataGrub.getInstalledAppList(this.app))
			apps.add(app[0] + " " + app[1]);
		assertTrue(apps.toString(), apps.contains("User app com.example.user"));
		assertFalse(apps.toString(), apps.toString().contains("System app"));
	}

	void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM marks the app that must stay out of the list.
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
