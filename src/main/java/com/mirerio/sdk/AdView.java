package com.mirerio.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirerio.sdk.data.GHDataGrub;
import com.mirerio.sdk.http.GHHttpClient;
import com.mirerio.sdk.utils.AdRecordInfo;
import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The ad itself: asks the ad server for an ad of its ad unit, keeps the ad's settings in an
 * AdRecordInfo, shows its HTML content and schedules the next load.
 */
public class AdView extends WebView {
	/** The meta-data of the host app's manifest that holds the ad server's address. */
	public static final String META_AD_SERVER = "com.mirerio.sdk.AD_SERVER";

	/** True once an ad has been shown or preloaded. */
	boolean loadReadyOrNot = false;
	String adUnitId;
	int timeout = Utils.REQUEST_TIMEOUT;

	private final GHAdView ghAdView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Utils utils;
	private String keywords = "";
	private boolean autorefreshEnabled = true;
	/** Numbers the loads; an answer or timeout of any but the latest is dropped. */
	private int requestId = 0;
	/**
	 * The ad on show. Only show sets it, so the getters above need an ad shown first.
	 */
	private AdRecordInfo record;
	/**
	 * Kept by a preload; the next loadAd shows it once and clears it.
	 */
	private AdRecordInfo preloaded;

	private final Runnable refresh = new Runnable() {
		public void run() {
			loadAd();
		}
	};
	/** Posted behind GHView's CHANGE_UI, whose refresh type may set the refresh time to 0. */
	private final Runnable scheduleRefresh = new Runnable() {
		public void run() {
			setAutorefreshEnabled(autorefreshEnabled);
		}
	};

	public AdView(Context context, GHAdView ghAdView) {
		super(context);
		this.ghAdView = ghAdView;
		utils = new Utils(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The click listener runs before the link opens. Returning true keeps every link
				// out of this WebView.
				if (AdView.this.ghAdView.onAdClickedListener != null)
					AdView.this.ghAdView.onAdClickedListener.OnAdClicked(AdView.this.ghAdView.ghView);
				// NEW_TASK is needed because the context may not be an Activity.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}
		});
	}

	public int getAppearType() {
		return record.getAppearType();
	}

	public int getAppearMargin() {
		// The margin is kept as a string; parseInt throws on anything but a whole number.
		return Integer.parseInt(record.getParamsHash().get("appearMargin"));
	}

	public int getRefreshType() {
		return record.getRefreshType();
	}

	public int getStyleCloseButton() {
		return record.getStyleCloseBtn();
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Cancels the pending load; when enabled and the refresh time is above 0, the next load comes
	 * after that time.
	 */
	public void setAutorefreshEnabled(boolean enabled) {
		autorefreshEnabled = enabled;
		handler.removeCallbacks(refresh);
		if (enabled && ghAdView.getRefreshTimeMilliseconds() > 0)
			handler.postDelayed(refresh, ghAdView.getRefreshTimeMilliseconds());
	}

	/** Shows the preloaded ad, or else asks the server for one. */
	void loadAd() {
		if (preloaded == null) {
			request(true);
			return;
		}
		show(preloaded);
		// Cleared so the following load asks the server again.
		preloaded = null;
		handler.post(scheduleRefresh);
	}

	/** Asks the ad server off the UI thread; the ad is shown when show is set, else kept. */
	void request(final boolean show) {
		// Each load takes a new id, so the timeout and the server answer of any earlier load find
		// requestId moved on and are dropped.
		final int id = ++requestId;
		if (ghAdView.onAdWillLoadListener != null)
			ghAdView.onAdWillLoadListener.OnAdWillLoad(ghAdView.ghView);
		// Whichever comes first, this timeout or the fetch's answer, ends the load; answered drops
		// the other.
		handler.postDelayed(new Runnable() {
			public void run() {
				answered(id, null, show);
			}
		}, timeout);
		// The network call runs on its own thread. Its result is posted back to the main looper,
		// where all of this view's state is changed.
		new Thread() {
			public void run() {
				final AdRecordInfo answer = fetch();
				handler.post(new Runnable() {
					public void run() {
						answered(id, answer, show);
					}
				});
			}
		}.start();
	}

	/** The server's ad for this ad unit, or null when no usable answer comes. */
	private AdRecordInfo fetch() {
		try {
			Context context = getContext();
			GHDataGrub.init(context);
			// A manifest without meta-data leaves metaData null; the exception that follows is
			// caught below and the fetch gives null.
			String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(META_AD_SERVER);
			// Free-text values are URL-encoded. The permissions string brings its own leading '&',
			// as in "&p1=A&p2=B".
			String url = server + "?adunit=" + Uri.encode(adUnitId) + "&keywords=" + Uri.encode(keywords)
					+ "&client=" + Utils.CLIENT + "&ver=" + Utils.GHVER
					+ "&device=" + GHDataGrub.getDeviceIDString() + "&net=" + GHDataGrub.getNetworkAccessMode()
					+ "&model=" + Uri.encode(GHDataGrub.getModel()) + "&os=" + Uri.encode(GHDataGrub.getSDKVersion())
					+ "&locale=" + GHDataGrub.getLocale() + "&tz=" + Uri.encode(GHDataGrub.getTimeZone())
					+ "&app=" + GHDataGrub.getPackageName() + "&appver=" + Uri.encode(GHDataGrub.getAppVersion())
					+ "&cell=" + GHDataGrub.getCellId() + GHDataGrub.getPermissionsString();
			// Two tries, 500 ms apart. A null body, bad JSON or any missing key throws, and the
			// whole answer is dropped.
			JSONObject ad = new JSONObject(GHHttpClient.httpGet(url, true, 2, 500));
			AdRecordInfo answer = new AdRecordInfo();
			answer.setAppearType(ad.getInt("appearType"));
			answer.setRefreshType(ad.getInt("refreshType"));
			answer.setRefreshTime(ad.getLong("refreshTime"));
			answer.setStyleWidth(ad.getInt("width"));
			answer.setStyleHeight(ad.getInt("height"));
			answer.setStyleCloseBtn(ad.getInt("closeButton"));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("appearMargin", ad.getString("appearMargin"));
			params.put("html", ad.getString("html"));
			answer.setParamsHash(params);
			return answer;
		} catch (Exception e) {
			Logger.w("Ad Unit (" + adUnitId + ") no usable answer: " + e);
			return null;
		}
	}

	/**
	 * Ends load id on the UI thread. An ad from the server is backed up; without one a backed-up
	 * ad stands in, and only when there is none the load fails.
	 */
	private void answered(int id, AdRecordInfo answer, boolean show) {
		// Only the latest load may end; a late answer or timeout of an earlier one stops here.
		if (id != requestId)
			return;
		// Moves the id on so the other half of this load, fetch or timeout, is dropped when it
		// arrives.
		requestId++;
		// A fresh ad is backed up per ad unit, so a later load that gets none can show it instead.
		if (answer != null)
			utils.backupAdRecord(answer, adUnitId);
		else
			answer = utils.restoreAdRecord(adUnitId);
		ghAdView.ghView.setIsLoading(false);
		if (answer == null) {
			if (ghAdView.onAdFailedListener != null)
				ghAdView.onAdFailedListener.OnAdFailed(ghAdView.ghView);
		} else if (show) {
			show(answer);
		} else {
			preloaded = answer;
			loadReadyOrNot = true;
		}
		// Reschedules after a failure too. Posted, so it runs after GHView has handled the
		// CHANGE_UI queued by show.
		handler.post(scheduleRefresh);
	}

	private void show(AdRecordInfo ad) {
		record = ad;
		ghAdView.isYYView = ad.getAppearType() == GHView.APPEAR__TYPE_YY;
		ghAdView.adWidth = ad.getStyleWidth();
		ghAdView.adHeight = ad.getStyleHeight();
		// refreshTime comes in milliseconds: a 30 s refresh is 30000.
		ghAdView.setRefreshTimeMilliseconds((int) ad.getRefreshTime());
		// These messages are queued, not handled here. The size and refresh time set above already
		// hold this ad's values when GHView handles them.
		ghAdView.ghView.mHandler.sendEmptyMessage(GHView.CHANGE_UI);
		ghAdView.ghView.mHandler.sendEmptyMessage(GHView.CHANGE_CLOSE_BUTTON);
		loadDataWithBaseURL(null, ad.getParamsHash().get("html"), "text/html", "UTF-8", null);
		loadReadyOrNot = true;
		if (ghAdView.onAdLoadedListener != null)
			ghAdView.onAdLoadedListener.OnAdLoaded(ghAdView.ghView);
	}

	/** Stops refreshing and drops the pending load's answer. */
	@Override
	public void destroy() {
		// Removes every pending refresh, timeout and posted answer of this handler.
		handler.removeCallbacksAndMessages(null);
		// A fetch thread still running posts later; the moved id makes answered drop that answer.
		requestId++;
		super.destroy();
	}
}
