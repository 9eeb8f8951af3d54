/*
 * Drives the banner end to end under Robolectric: each test builds a GHView inside an Activity,
 * points the manifest's ad server setting at a local AdServer, and records every listener callback
 * as a string in events. Loads run on a real background thread and come back through the main
 * looper, so helpers sleep in real time and then idle the looper. idleFor moves the looper's clock
 * instead, which is how timeouts and refresh delays are reached.
 */
package com.mirerio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirerio.sdk.data.GHDataGrub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/** The banner's behaviour, driven through GHView as a host app does, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class GHViewTest {
	/**
	 * Base address of the AdServer, shared by all tests and set once before any of them runs.
	 */
	static String server;
	Activity activity;
	GHView banner;
	/**
	 * Listener callbacks in the order they fire; awaitEnd and count read it.
	 */
	List<String> events = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's bound
		// address.
		server = "http://127.0.0.1:" + AdServer.start(0).getAddress().getPort() + "/";
	}

	@Before
	public void setUp() {
		// Set again before each test because some tests point the setting at other addresses.
		setServer(server);
		activity = Robolectric.setupActivity(Activity.class);
		banner = new GHView(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(banner);
		activity.setContentView(layout);
		banner.setOnAdWillLoadListener(new GHView.OnAdWillLoadListener() {
			public void OnAdWillLoad(GHView view) { events.add("willLoad"); }
		});
		banner.setOnAdLoadedListener(new GHView.OnAdLoadedListener() {
			public void OnAdLoaded(GHView view) { events.add("loaded"); }
		});
		banner.setOnAdFailedListener(new GHView.OnAdFailedListener() {
			public void OnAdFailed(GHView view) { events.add("failed"); }
		});
		banner.setOnAdClosedListener(new GHView.OnAdClosedListener() {
			public void OnAdClosed(GHView view) { events.add("closed"); }
		});
		banner.setOnAdClickedListener(new GHView.OnAdClickedListener() {
			public void OnAdClicked(GHView view) { events.add("clicked"); }
		});
	}

	/** Points the host app's manifest setting at url. */
	void setServer(String url) {
		Context app = RuntimeEnvironment.getApplication();
		// AdView.fetch reads META_AD_SERVER from the package's meta-data on every load, so a
		// change here takes effect on the next load.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(AdView.META_AD_SERVER, url);
	}

	/** Runs the main looper until the current load ends (loaded or failed). */
	void awaitEnd() throws InterruptedException {
		// Snapshot of loaded plus failed; the wait ends as soon as the sum grows, whichever
		// outcome it is.
		final int ends = ends();
		awaitUntil(() -> ends() != ends);
	}

	/** Runs the main looper, for 10 s at most, until done holds. */
	void awaitUntil(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; reaching it fails nothing by itself, only the
		// assertions that follow do.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs what was posted after done turned true, such as AdView's
		// scheduleRefresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int ends() {
		return count("loaded") + count("failed");
	}

	int count(String event) {
		int n = 0;
		for (String e : events)
			n += e.equals(event) ? 1 : 0;
		return n;
	}

	void load(String adUnit) throws InterruptedException {
		banner.setAdUnitId(adUnit);
		banner.startLoadAd();
		awaitEnd();
	}

	String content() {
		// The HTML last handed to the AdView's loadDataWithBaseURL, by AdView.show or by
		// removeAll.
		return shadowOf(banner.ghAdView.mAdView).getLastLoadDataWithBaseURL().data;
	}

	View closeButton() {
		// The first ImageView child is taken as the close button; null when there is none.
		for (int i = 0; i < banner.getChildCount(); i++)
			if (banner.getChildAt(i) instanceof ImageView)
				return banner.getChildAt(i);
		return null;
	}

	void idleFor(long ms) {
		// Moves the main looper's clock by ms and runs what falls due, such as the refresh and the
		// load timeout that AdView posts with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void requestSendsAdUnitKeywordsVersionAndDeviceFacts() throws Exception {
		// The space must come back as a space after AdView.fetch Uri-encodes it.
		banner.setKeywords("cars boats");
		load("banner");
		String q = AdServer.lastQuery;
		assertEquals("banner", AdServer.param(q, "adunit"));
		assertEquals("cars boats", AdServer.param(q, "keywords"));
		assertEquals("2", AdServer.param(q, "client"));
		assertEquals("1.2.10", AdServer.param(q, "ver"));
		assertEquals(GHDataGrub.getDeviceIDString(), AdServer.param(q, "device"));
		assertEquals("robolectric", AdServer.param(q, "model"));
		assertEquals("1.2.10", AdServer.param(q, "appver"));
		// OnAdWillLoad fires inside AdView.request before the background fetch starts, so it comes
		// first.
		assertEquals("willLoad", events.get(0));
	}

	@Test
	public void answerSetsSizeRefreshCloseButtonAndContent() throws Exception {
		load("banner");
		assertEquals(List.of("willLoad", "loaded"), events);
		assertEquals(320, banner.getAdWidth());
		assertEquals(50, banner.getAdHeight());
		assertEquals(30, banner.getRefreshTimeSeconds());
		// At the hdpi density of 1.5, 320 x 50 dp become 480 x 75 px.
		assertEquals(480, banner.getLayoutParams().width);
		assertEquals(75, banner.getLayoutParams().height);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(closeButton());
		assertTrue(content().contains("href='https://www.example.com/banner'"));
		// AdView.show sets loadReadyOrNot after handing the HTML to the WebView.
		assertTrue(banner.getLoadReadyOrNot());
	}

	@Test
	public void noUsableAnswerFails() throws Exception {
		// fetch yields null for this unit and restoreAdRecord finds nothing, so answered reports a
		// failure and nothing is shown.
		load("unknown");
		assertEquals(List.of("willLoad", "failed"), events);
		assertFalse(banner.getLoadReadyOrNot());

		// Binding a socket and then closing it gives a local port with nothing listening, so
		// fetch's connection is refused and it yields null.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setServer("http://127.0.0.1:" + closed.getLocalPort() + "/");
		load("banner");
		// No ad of unit banner has been backed up in this test, so no record stands in for the
		// missing answer.
		assertEquals(2, count("failed"));

		// Accepts the connection but never answers: the timeout ends the load.
		try (ServerSocket silent = new ServerSocket(0)) {
			setServer("http://127.0.0.1:" + silent.getLocalPort() + "/");
			// AdView.request posts answered(id, null) this many ms after the load starts; the
			// looper's clock moves only through idleFor, so the silent server can't end the load
			// earlier.
			banner.setTimeout(500);
			banner.startLoadAd();
			idleFor(499);
			assertEquals(2, count("failed"));
			// At 500 ms the timeout runs answered with no record; it also raises requestId, so the
			// fetch still blocked on the silent socket is dropped if it ever returns.
			idleFor(1);
			assertEquals(3, count("failed"));
			assertEquals(0, count("loaded"));
		}
	}

	@Test
	public void tapOnLinkFiresClickedAndOpensIt() throws Exception {
		load("banner");
		AdView ad = banner.ghAdView.mAdView;
		// Called directly on the client that AdView installs; true means the WebView doesn't load
		// the URL itself.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://www.example.com/banner"));
		assertEquals(1, count("clicked"));
		// The tapped URL leaves as an ACTION_VIEW intent that carries it as data.
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/banner", opened.getDataString());
	}

	@Test
	public void closeButtonHidesAndFiresClosed() throws Exception {
		load("banner");
		closeButton().performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(1, count("closed"));
	}

	@Test
	public void refreshLoadsAgainAfterRefreshTimeUntilPaused() throws Exception {
		load("banner");
		// One ms short of the 30 s refresh time nothing new is requested; the next ms runs the
		// refresh posted by setAutorefreshEnabled, and loadAd, with nothing preloaded, sends a
		// fresh request.
		idleFor(29999);
		assertEquals(1, count("willLoad"));
		idleFor(1);
		awaitEnd();
		assertEquals(2, count("loaded"));

		banner.pauseLoadAd();
		// While paused, 60 s, two refresh periods, pass with no request.
		idleFor(60000);
		assertEquals(2, count("willLoad"));
		banner.restartLoadAd();
		// After the restart the first refresh comes one full period later.
		idleFor(30000);
		awaitEnd();
		assertEquals(3, count("loaded"));
	}

	@Test
	public void preloadedAdShowsWithoutNewRequest() throws Exception {
		banner.setAdUnitId("banner");
		// request(false) keeps the answer in preloaded and sets loadReadyOrNot without touching
		// the WebView, as the null content below shows.
		banner.preloadAd();
		awaitUntil(banner::getLoadReadyOrNot);
		assertTrue(banner.getLoadReadyOrNot());
		assertNull(shadowOf(banner.ghAdView.mAdView).getLastLoadDataWithBaseURL());
		// loadAd finds preloaded and shows it on the calling thread, so one idle is enough; the
		// single willLoad, from the preload, shows that no second request went out.
		banner.startLoadAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("willLoad", "loaded"), events);
		assertTrue(content().contains("Ad of banner"));
	}

	@Test
	public void shakeRevealsThenLoadsAndLoadEndAllowsNextShake() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so the banner has a sensor to listen to; the listener check at
		// the end depends on it.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		load("shake");
		// Unit shake answers with the shake appear type, so the banner starts hidden, and its
		// refresh time of 0 keeps setAutorefreshEnabled from posting a timed refresh.
		assertTrue(banner.ghAdView.isYYView);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(0, banner.getRefreshTimeSeconds());

		// GHView samples the wall clock at most every 200 ms.
		float[][] samples = {{0, 0, 0}, {200, 0, 0}, {0, 0, 0}};
		// The jump of 200 on x in the middle sample, and back again, makes the shake; the 250 ms
		// sleeps put each sample past the 200 ms spacing.
		for (float[] values : samples) {
			Thread.sleep(250);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(values).build());
		}
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The shake shows the banner and starts a load at once; answered clears isLoading when the
		// load ends.
		assertTrue(banner.isLoading());
		awaitEnd();
		assertEquals(2, count("loaded"));
		assertFalse(banner.isLoading());

		banner.destroy();
		// Destroying the banner must unregister its sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void removeAllClearsContentAndDestroyStopsRefresh() throws Exception {
		load("banner");
		// removeAll loads an empty page into the AdView.
		banner.removeAll();
		assertEquals("", content());
		banner.destroy();
		// AdView.destroy removes every pending callback, so the 30 s refresh never runs.
		idleFor(60000);
		assertEquals(1, count("willLoad"));
	}

	@Test
	public void backedUpAdShowsWhenServerGivesNone() throws Exception {
		load("banner");
		// fetch now yields null, and answered restores the record that the first load backed up,
		// so this load still ends as loaded with the same content.
		setServer("http://127.0.0.1:1/");
		load("banner");
		assertEquals(List.of("willLoad", "loaded", "willLoad", "loaded"), events);
		assertTrue(content().contains("Ad of banner"));
	}

	@Test
	public void appearTypesAndShakeThresholds() {
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Pairs of an appear margin and the shake_margin it should set; an unknown margin such as
		// 7 gives 800.
		int[][] marginThresholds = {{GHView.APPEAR_MARGIN_MIN, 600}, {GHView.APPEAR_MARGIN_NORMAL, 900},
				{GHView.APPEAR_MARGIN_MAX, 1400}, {7, 800}};
		for (int[] mt : marginThresholds) {
			banner.setAppear(GHView.APPEAR__TYPE_YY, mt[0]);
			assertEquals(mt[1], banner.shake_margin);
		}
		// A view already set up stays as it is when shake mode asks to hide it.
		assertEquals(View.GONE, banner.getVisibility());
		// An unknown appear type shows the banner.
		banner.setAppear(9, 0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.setAppear(GHView.APPEAR__TYPE_YY, GHView.APPEAR_MARGIN_MIN);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void closeButtonStylesAndSizes() {
		// Set directly so the sizes below come from 320 x 50 dp without loading an ad; at density
		// 1.5 that is 480 x 75 px.
		banner.ghAdView.adWidth = 320;
		banner.ghAdView.adHeight = 50;
		banner.setCloseButtonType(GHView.STYLE_CBTN_NONE);
		assertNull(closeButton());
		assertEquals(480, banner.getLayoutParams().width);

		banner.setCloseButtonType(GHView.STYLE_CBTN_FLOAT);
		// The floating button adds 12 px to each of width and height and pads the ad by 10 px at
		// the top and right.
		assertEquals(492, banner.getLayoutParams().width);
		assertEquals(87, banner.getLayoutParams().height);
		assertEquals(10, banner.ghAdView.getPaddingTop());
		assertEquals(10, banner.ghAdView.getPaddingRight());
		closeButton().performClick();
		assertEquals(View.GONE, banner.getVisibility());
		// The click hides the banner but fires no OnAdClosed here.
		assertEquals(0, count("closed"));

		banner.setCloseButtonType(GHView.STYLE_CBTN_RIGHTTOP);
		assertEquals(480, banner.getLayoutParams().width);
		assertEquals(0, banner.ghAdView.getPaddingTop());
		// The ad view and the close button.
		assertEquals(2, banner.getChildCount());

		banner.setCloseButtonType(5);
		// An unknown style adds nothing to the 75 px height.
		assertEquals(75, banner.getLayoutParams().height);
	}

	@Test
	public void refreshTypesNoneAndShakeStopTimedRefresh() {
		int[][] typeTimes = {{GHView.REFRESH_TYPE_TIME, 30000}, {GHView.REFRESH_TYPE_NONE, 0},
				{GHView.REFRESH_TYPE_YY, 0}, {4, 0}};
		for (int[] tt : typeTimes) {
			// Reset before each type so every case starts from 30000 ms.
			banner.ghAdView.setRefreshTimeMilliseconds(30000);
			banner.setRefreshType(tt[0]);
			// Only the timed type keeps the refresh time; none, shake and unknown types zero it,
			// which keeps setAutorefreshEnabled from posting a refresh.
			assertEquals(tt[1], banner.ghAdView.getRefreshTimeMilliseconds());
		}
	}
}
