package com.mirerio.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The child that GHView creates: holds the ad's size and refresh time, the host's listeners, and
 * the AdView that loads and shows the ad.
 */
public class GHAdView extends FrameLayout {
	AdView mAdView;
	boolean mIsInForeground = true;
	/** Set when the shown ad appears by shaking (APPEAR__TYPE_YY). */
	boolean isYYView = false;

	GHView ghView;
	int adWidth, adHeight;
	/**
	 * 0 or less means no timed refresh (see AdView.setAutorefreshEnabled).
	 */
	private int refreshTimeMilliseconds;

	GHView.OnAdWillLoadListener onAdWillLoadListener;
	GHView.OnAdLoadedListener onAdLoadedListener;
	GHView.OnAdFailedListener onAdFailedListener;
	GHView.OnAdClosedListener onAdClosedListener;
	GHView.OnAdClickedListener onAdClickedListener;

	public GHAdView(Context context) {
		super(context);
		// One AdView per frame, filling it. It keeps this frame to reach the size, refresh time
		// and listeners.
		mAdView = new AdView(context, this);
		addView(mAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setGhView(GHView ghView) {
		this.ghView = ghView;
	}

	/** In dp. */
	public int getAdWidth() {
		return adWidth;
	}

	/** In dp. */
	public int getAdHeight() {
		return adHeight;
	}

	public int getRefreshTimeMilliseconds() {
		return refreshTimeMilliseconds;
	}

	public void setRefreshTimeMilliseconds(int refreshTimeMilliseconds) {
		this.refreshTimeMilliseconds = refreshTimeMilliseconds;
	}

	public void setAdUnitId(String adUnitId) {
		mAdView.adUnitId = adUnitId;
	}

	/** Milliseconds a load may wait for the ad server's answer. */
	public void setTimeout(int timeout) {
		mAdView.timeout = timeout;
	}

	public void loadAd() {
		mAdView.loadAd();
	}

	public void preloadAd() {
		// Fetches without showing; the next loadAd shows the kept ad with no new request.
		mAdView.request(false);
	}

	/**
	 * Fires the listener only; hiding is left to the caller.
	 */
	public void adClosed() {
		if (onAdClosedListener != null)
			onAdClosedListener.OnAdClosed(ghView);
	}

	/**
	 * AdView goes first so its refresh and pending answers stop before the views are removed.
	 */
	public void destroy() {
		mAdView.destroy();
		removeAllViews();
	}

	public void removeAll() {
		// Clears only the content; timed refresh keeps running.
		mAdView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
	}

	public void setOnAdWillLoadListener(GHView.OnAdWillLoadListener listener) {
		onAdWillLoadListener = listener;
	}

	public void setOnAdLoadedListener(GHView.OnAdLoadedListener listener) {
		onAdLoadedListener = listener;
	}

	public void setOnAdFailedListener(GHView.OnAdFailedListener listener) {
		onAdFailedListener = listener;
	}

	public void setOnAdClosedListener(GHView.OnAdClosedListener listener) {
		onAdClosedListener = listener;
	}

	public void setOnAdClickedListener(GHView.OnAdClickedListener listener) {
		onAdClickedListener = listener;
	}
}
