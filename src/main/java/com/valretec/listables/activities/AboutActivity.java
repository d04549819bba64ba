/*
 * Displays the about layout; it holds no state and handles no input.
 */
package com.valretec.listables.activities;

import android.app.Activity;
import android.os.Bundle;

import com.valretec.listables.R;

/**
 * Shows the about text, opened from the home screen's menu.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
	}
}
