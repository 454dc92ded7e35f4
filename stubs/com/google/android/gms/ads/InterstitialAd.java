// Stand-in for the ads SDK's InterstitialAd, which no registry here serves, and the ad service, which can't be
// had: loadAd marks the ad loaded without any network, and show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
	}
}
