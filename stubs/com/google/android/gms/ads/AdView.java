// Stand-in for the ad service's banner view: an empty FrameLayout that requests no ad and never
// shows one.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private boolean loading;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the request; no ad ever arrives, so it stays loading.
	 */
	public void loadAd(AdRequest request) {
		// The library's AdView throws if the ad size or unit id is unset; this one takes any
		// request.
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
