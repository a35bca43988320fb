package com.jalsaren.android.widget;

/**
 * Draws the loaded bitmap cropped to a circle (avatars, forum icons). UIL already ships one.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
