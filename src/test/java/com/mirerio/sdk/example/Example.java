/*
 * Shows how a host app uses GHView: the Activity builds a banner, sets listeners for every event
 * and starts loading in onCreate, and run waits for the load to end before printing the banner's
 * visibility, size, refresh time and children. The loaded and failed listeners set the shared
 * ended flag, which is how run knows to stop waiting.
 */
package com.mirerio.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirerio.sdk.GHView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app, run by Robolectric: an Activity with a banner in its layout that loads the ad unit
 * "banner" from the ad server that the manifest names, then prints what the banner shows.
 * Start the stand-in first (java stubs/AdServer.java 8765), then: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Static because the listeners inside the Activity and the test method share it.
	 */
	static boolean ended = false;

	public static class ExampleActivity extends Activity {
		GHView banner;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			banner = new GHView(this);
			layout.addView(banner, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			setContentView(layout);

			banner.setAdUnitId("banner");
			banner.setOnAdWillLoadListener(new GHView.OnAdWillLoadListener() {
				public void OnAdWillLoad(GHView view) {
					System.out.println("ad will load");
				}
			});
			banner.setOnAdLoadedListener(new GHView.OnAdLoadedListener() {
				public void OnAdLoaded(GHView view) {
					System.out.println("ad loaded");
					ended = true;
				}
			});
			banner.setOnAdFailedListener(new GHView.OnAdFailedListener() {
				public void OnAdFailed(GHView view) {
					System.out.println("ad failed");
					ended = true;
				}
			});
			banner.setOnAdClickedListener(new GHView.OnAdClickedListener() {
				public void OnAdClicked(GHView view) {
					System.out.println("ad clicked");
				}
			});
			banner.setOnAdClosedListener(new GHView.OnAdClosedListener() {
				public void OnAdClosed(GHView view) {
					System.out.println("ad closed");
				}
			});
			// Called after the listeners are set, so OnAdWillLoad, which request fires at once, is
			// printed.
			banner.startLoadAd();
		}
	}

	@Test
	public void run() throws InterruptedException {
		GHView banner = Robolectric.setupActivity(ExampleActivity.class).banner;
		// The answer comes on another thread and is handed to the main looper.
		for (int i = 0; i < 100 && !ended; i++) {
			// Up to 100 rounds of 100 ms, 10 s in all; each idle runs the answer that the fetch
			// thread has posted.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs what was posted behind the end, such as the scheduling of the next refresh.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("visible: " + (banner.getVisibility() == View.VISIBLE));
		System.out.println("size: " + banner.getAdWidth() + "x" + banner.getAdHeight() + " dp, "
				+ banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + " px");
		System.out.println("refresh: every " + banner.getRefreshTimeSeconds() + " s");
		// The children are the ad's container and, when a close button is shown, an ImageView.
		for (int i = 0; i < banner.getChildCount(); i++) {
			View child = banner.getChildAt(i);
			// The non-image child is the GHAdView, whose first child is the AdView it built, so
			// that view's last loaded HTML is printed.
			if (child instanceof ImageView)
				System.out.println("close button: at the top right");
			else
				System.out.println("content: " + shadowOf((WebView) ((ViewGroup) child).getChildAt(0))
						.getLastLoadDataWithBaseURL().data);
		}
	}
}
