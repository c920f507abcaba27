// Stand-in for the ad service's full-screen ad: it takes a request, never loads and never shows
// anything.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		// Always false, whereas the library's turns true once an ad has loaded.
		return false;
	}

	public void show() {
	}
}
