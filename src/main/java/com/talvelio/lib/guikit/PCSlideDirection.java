/*
 * Integer codes for the four slide directions, with -1 meaning the direction is unknown.
 */
package com.talvelio.lib.guikit;

public class PCSlideDirection
{
	public static final int Unknown = -1;
	public static final int LeftToRight = 0;
	public static final int RightToLeft = 1;
	public static final int TopToBottom = 2;
	public static final int BottomToTop = 3;
}
