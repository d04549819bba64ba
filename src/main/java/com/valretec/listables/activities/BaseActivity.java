/*
 * Supplies a base activity whose helper opens the preferences screen.
 */
package com.valretec.listables.activities;

import android.app.Activity;
import android.content.Intent;

public class BaseActivity extends Activity {

	protected void launchPrefsIntent() {
		Intent i = new Intent(this, PrefsActivity.class);
		startActivityForResult(i, 0);
	}

}
