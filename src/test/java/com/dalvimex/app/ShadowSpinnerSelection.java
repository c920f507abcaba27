/*
 * Sends every setSelection(int) on a spinner past ShadowAbsSpinner to AbsSpinner's own code
 * through a reflector, so the listener fires on the framework's schedule.
 */
package com.dalvimex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner calls its listener at once on every setSelection(int), even without a
 * change; Android calls it once, after layout, when the selection changed. This keeps Android's
 * way, which the Games tab's presets rely on.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner {
	@RealObject
	AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// @Direct calls the framework method itself; calling spinner.setSelection here would come
		// back into this shadow and recurse.
		reflector(Real.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
