/*
 * Spinner adapter over a String array, using the platform's item layout for the spinner and its
 * drop-down layout for the list.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner rows of the top list texts.
 */
public class TopAdapter extends ArrayAdapter<String> {

	public TopAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
