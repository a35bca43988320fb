/*
 * Adds a TitleBar field for subclasses on top of the dialog base.
 */
package com.jalsaren.android.widget;

public class BaseActivityWithTitleBar extends BaseActivityWithDialog{
	protected TitleBar title;
	
}
