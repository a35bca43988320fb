/*
 * Adds a TitleBar field for subclasses of the dialog base activity.
 */
package com.jalsaren.android.widget;

public class SwipeBackBaseActivityWithTitleBar extends SwipeBackBaseActivityWithDialog{

	protected TitleBar title;

}
