/*
 * Adds a public TitleBar field for subclasses on the fragment dialog base.
 */
package com.jalsaren.android.widget;

/**  
 * 统一父管理引用
 */
public class BaseFragmentActivityWithTitleBar extends BaseFragmentActivityWithDialog
{
	public TitleBar title;
}
