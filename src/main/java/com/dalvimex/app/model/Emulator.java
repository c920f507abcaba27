/*
 * One emulator entry as the service lists it, kept as plain text fields plus the paid flag.
 * isInstalled asks the device's package manager about packageName.
 */
package com.dalvimex.app.model;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * An Android emulator as the service lists it.
 */
public class Emulator {
	public String id, name, system, votes, score, url, packageName;
	public boolean paid;

	public Emulator(String id, String name, String system, String votes,
			String score, String url, String packageName, boolean paid) {
		this.id = id;
		this.name = name;
		this.system = system;
		this.votes = votes;
		this.score = score;
		this.url = url;
		this.packageName = packageName;
		this.paid = paid;
	}

	/**
	 * True when the package manager knows packageName.
	 */
	public boolean isInstalled(Context context) {
		// A null package name can't be looked up, so it counts as not installed.
		if (packageName == null)
			return false;
		try {
			// Flags 0 asks for the basic info only; the call matters only for whether it throws.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getLabel() {
		// The label is fixed English text, not a string resource.
		return paid ? "Paid" : "Free";
	}
}
