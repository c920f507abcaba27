/*
 * An immutable pair of a page number and a string resource id, set once by the constructor.
 */
package com.dalvimex.app.tutorial;

/**
 * One page of the tutorial: its number and the text it shows.
 */
public class TutorialStep {
	private int step;
	private int stringId;

	public TutorialStep(int step, int stringId) {
		this.step = step;
		this.stringId = stringId;
	}

	public int getStep() {
		return step;
	}

	public int getStringId() {
		return stringId;
	}
}
