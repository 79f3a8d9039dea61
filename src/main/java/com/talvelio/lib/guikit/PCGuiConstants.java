/*
 * Package-wide defaults: a style attribute set name and a fully transparent background.
 */
package com.talvelio.lib.guikit;

@SuppressWarnings("WeakerAccess")
public class PCGuiConstants
{
    protected static final String DEFAULT_STYLE_ATTRIBUTE_SET_NAME = "PCView";

    protected static final int DEFAULT_BACKGROUND_COLOR = 0x0;
}
