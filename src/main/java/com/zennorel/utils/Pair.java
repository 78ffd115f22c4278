package com.zennorel.utils;

/**
 * Two values held together, such as a list position and its pixel offset.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
