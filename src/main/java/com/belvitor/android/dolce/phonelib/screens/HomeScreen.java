/*
 * Runs the categories screen unchanged and sets the view type to home once the parent's onCreate
 * has run.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.os.Bundle;

import com.belvitor.android.dolce.phonelib.DolceGlobal;

public class HomeScreen extends CategoriesScreen {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_viewType = DolceGlobal.VIEWTYPE_HOME;
	}
	
}
