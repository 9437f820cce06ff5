// Stand-in for the ad service's interstitial ad: no network; loadAd marks an ad loaded, show uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener = new AdListener() {
	};
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * This ignores the ID, while the real class needs it set before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	/**
	 * Calls onAdLoaded at once without a fetch; the real class loads over the network and calls
	 * back later.
	 */
	public void loadAd(AdRequest adRequest) {
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Opens and closes at once; the real ad calls onAdClosed only when the user dismisses it.
	 */
	public void show() {
		loaded = false;
		listener.onAdOpened();
		listener.onAdClosed();
	}
}
