/*
 * A region filter entry with its name, count and check state. Ordering compares names only,
 * case-sensitively, so sorting puts regions in alphabetical order whatever their size or check
 * state.
 */
package com.dalvimex.app.model;

/**
 * A region of the region filter, such as "Europe (12)", and whether it is checked.
 */
public class Region implements Comparable<Region> {
	public String name;
	public boolean isChecked;
	public int size;

	public Region(String name, boolean isChecked, int size) {
		this.name = name;
		this.isChecked = isChecked;
		this.size = size;
	}

	@Override
	public int compareTo(Region another) {
		return name.compareTo(another.name);
	}
}
