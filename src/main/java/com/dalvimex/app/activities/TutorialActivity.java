/*
 * Shows the tutorial pages in a ViewPager, with an IconPageIndicator tied to the same pager so
 * that swiping moves the highlighted icon.
 */
package com.dalvimex.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dalvimex.app.R;
import com.dalvimex.app.adapter.TutorialAdapter;
import com.dalvimex.app.tutorial.TutorialStep;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;

/**
 * The tutorial shown on the first launch: pages to swipe, with an indicator below.
 */
public class TutorialActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		ArrayList<TutorialStep> steps = new ArrayList<TutorialStep>();
		// Each step pairs the number a page shows with its text resource, and the list goes to
		// TutorialAdapter as the pager's content.
		steps.add(new TutorialStep(1, R.string.tutorial_systems));
		steps.add(new TutorialStep(2, R.string.tutorial_details));
		steps.add(new TutorialStep(3, R.string.tutorial_emulators));

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The adapter is set before the indicator is attached, because setViewPager reads the
		// pager's adapter to build its icons.
		pager.setAdapter(new TutorialAdapter(getSupportFragmentManager(), steps));
		((IconPageIndicator) findViewById(R.id.indicator)).setViewPager(pager);
	}
}
