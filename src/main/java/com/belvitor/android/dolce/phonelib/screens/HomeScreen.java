package com.belvitor.android.dolce.phonelib.screens;

import android.os.Bundle;

public class HomeScreen extends CategoriesScreen {

	@Override
	public void onCreate(Bundle nothing) {
		super.onCreate(nothing);
		// Set after super.onCreate returns, so the parent's setup runs first.
		m_viewType = 316;
	}
	
}
