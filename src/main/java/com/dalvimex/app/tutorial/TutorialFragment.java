package com.dalvimex.app.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvimex.app.R;

/**
 * A tutorial page. The last one has the button that ends the tutorial for good.
 */
public class TutorialFragment extends Fragment {
	private int step;
	private int stringId;
	private boolean isLast;

	public TutorialFragment(int step, int stringId, boolean isLast) {
		this.step = step;
		this.stringId = stringId;
		this.isLast = isLast;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tutorial_step, container, false);
		((TextView) v.findViewById(R.id.tvStep)).setText(String.valueOf(step));
		((TextView) v.findViewById(R.id.tvText)).setText(stringId);
		View btnDone = v.findViewById(R.id.btnDone);
		btnDone.setVisibility(isLast ? View.VISIBLE : View.GONE);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Main shows the tutorial while this flag is missing.
				getActivity().getSharedPreferences(getActivity().getPackageName(), 0).edit()
						.putBoolean("tutorial_done", true).commit();
				getActivity().finish();
			}
		});
		return v;
	}
}
