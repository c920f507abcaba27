/*
 * Pages through tutorial steps and builds a TutorialFragment for each position from the step
 * number and its string resource. Only the fragment at the final position is flagged as last.
 * Every page reports the same icon to the page indicator.
 */
package com.dalvimex.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalvimex.app.R;
import com.dalvimex.app.tutorial.TutorialFragment;
import com.dalvimex.app.tutorial.TutorialStep;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class TutorialAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {
	private ArrayList<TutorialStep> steps;

	public TutorialAdapter(FragmentManager fm, ArrayList<TutorialStep> steps) {
		super(fm);
		this.steps = steps;
	}

	@Override
	public Fragment getItem(int position) {
		TutorialStep step = steps.get(position);
		// This is true only at index size - 1, so for a three-step list only position 2 is last.
		boolean isLast = (position == steps.size() - 1);
		return new TutorialFragment(step.getStep(), step.getStringId(), isLast);
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.ic_launcher;
	}
}
