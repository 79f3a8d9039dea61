/*
 * Holds a single shared integer code for activity destruction.
 */
package com.talvelio.lib.hockeyapp;

public final class PCHockeyAppConstants {
	public static final int CODE_ACTIVITY_DESTROY = 80676568;
}
