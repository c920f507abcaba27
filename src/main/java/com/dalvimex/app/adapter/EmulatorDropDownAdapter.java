/*
 * ArrayAdapter for a Spinner over the given system strings. The closed spinner uses
 * simple_spinner_item and the opened list uses simple_spinner_dropdown_item.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner rows of the systems that have emulators.
 */
public class EmulatorDropDownAdapter extends ArrayAdapter<String> {

	public EmulatorDropDownAdapter(Context context, ArrayList<String> systems) {
		super(context, android.R.layout.simple_spinner_item, systems);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
