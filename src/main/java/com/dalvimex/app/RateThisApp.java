/*
 * Counts launches and remembers the first launch time in a private preferences file, then shows a
 * three-button rating dialog once both thresholds are reached. onStart has to run on every launch
 * before showRateDialogIfNeeded, or the count and start time it tests are never written. Each
 * button writes back to the same file: rating or refusing sets the opt-out flag for good, and
 * "later" restarts both the count and the clock.
 */
package com.dalvimex.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 */
public class RateThisApp {
	/**
	 * Both thresholds must be met together; either one alone never shows the dialog.
	 */
	public static final int INSTALL_DAYS = 7;
	public static final int LAUNCH_TIMES = 10;

	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	/**
	 * Counts a launch; the first one also stores the time.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// 0 is the default when no time is stored, so only the first launch writes the time and
		// later launches leave it alone.
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0)
			editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
		// The count is read and written back plus one: after nine launches the stored value is 9,
		// and the tenth makes it 10.
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		// commit writes before it returns, so the new count is stored by the time the check runs.
		editor.commit();
	}

	/**
	 * Shows the dialog when LAUNCH_TIMES launches and INSTALL_DAYS days have passed since the
	 * first launch, unless the user said no.
	 */
	public static boolean showRateDialogIfNeeded(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Whole days, truncated: a gap of 8.9 days gives 8. If onStart never ran, the stored time
		// is 0 and the gap is the whole epoch time, so the day test passes; the launch count of 0
		// still keeps the dialog away.
		long days = (new Date().getTime() - pref.getLong(KEY_INSTALL_DATE, 0)) / (24L * 60 * 60 * 1000);
		// All three checks must pass. With LAUNCH_TIMES 10, a ninth launch returns false even
		// after 30 days, and a tenth launch on day 7 or later shows the dialog.
		if (pref.getBoolean(KEY_OPT_OUT, false) || pref.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES
				|| days < INSTALL_DAYS)
			return false;
		showRateDialog(context, pref);
		return true;
	}

	private static void showRateDialog(final Context context, final SharedPreferences pref) {
		new AlertDialog.Builder(context).setTitle(R.string.rate_app_title)
				.setMessage(R.string.rate_app_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both targets use the same store query built from this app's package;
						// only the scheme and host differ.
						String uri = "details?id=" + context.getPackageName();
						try {
							// The market scheme is tried first. ActivityNotFoundException means no
							// app on the device handles it, so the store's web page is opened
							// instead.
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + uri)));
						} catch (ActivityNotFoundException e) {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/" + uri)));
						}
						// Rating sets the same flag as refusing, so the dialog never comes back
						// after this button.
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Waits the days and launches again, counted from now.
						pref.edit().putLong(KEY_INSTALL_DATE, new Date().getTime())
								.putInt(KEY_LAUNCH_TIMES, 0).commit();
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// From here on the opt-out check in showRateDialogIfNeeded returns false,
						// however high the count or old the date.
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
					}
				}).show();
	}
}
