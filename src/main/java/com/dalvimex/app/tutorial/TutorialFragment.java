/*
 * Draws one tutorial page from three values kept in the arguments Bundle: the number shown, a text
 * resource, and whether this is the last page. The done button is visible only on the last page.
 * Its click stores tutorial_done in the preferences file named after the package, then finishes
 * the activity.
 */
package com.dalvimex.app.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvimex.app.R;

/**
 * A tutorial page. The last one has the button that ends the tutorial for good. Its values are
 * kept in its arguments, so Android can create it again with the empty constructor.
 */
public class TutorialFragment extends Fragment {

	/**
	 * Android calls this constructor when it recreates the fragment, then restores the saved
	 * arguments, so onCreateView reads only from there and never from fields.
	 */
	public TutorialFragment() {
	}

	/**
	 * Values go into arguments instead of fields so that they survive the fragment being
	 * recreated.
	 */
	public TutorialFragment(int step, int stringId, boolean isLast) {
		Bundle arguments = new Bundle();
		arguments.putInt("step", step);
		arguments.putInt("stringId", stringId);
		arguments.putBoolean("isLast", isLast);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tutorial_step, container, false);
		((TextView) v.findViewById(R.id.tvStep)).setText(String.valueOf(getArguments().getInt("step")));
		((TextView) v.findViewById(R.id.tvText)).setText(getArguments().getInt("stringId"));
		View btnDone = v.findViewById(R.id.btnDone);
		// GONE rather than INVISIBLE, so earlier pages keep no empty space for the button.
		btnDone.setVisibility(getArguments().getBoolean("isLast") ? View.VISIBLE : View.GONE);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Main shows the tutorial while this flag is missing.
				getActivity().getSharedPreferences(getActivity().getPackageName(),
						Context.MODE_PRIVATE).edit()
						.putBoolean("tutorial_done", true).commit();
				// commit returns only after writing, so the flag is stored before the tutorial
				// closes.
				getActivity().finish();
			}
		});
		return v;
	}
}
