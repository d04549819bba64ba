/*
 * Runs the main menu screen: on first launch it shows a license dialog that cannot be dismissed,
 * and it turns button clicks into launches of the other screens. Button references, click
 * listeners and staggered pop-in animations are set up in onResume and again after a configuration
 * change. onPause and onDestroy detach the listeners and clear the animations. Each listener is a
 * field that calls a handler method, and each handler builds an Intent and starts a screen. The
 * only state it keeps is the agreed-to-license flag in the shared preferences file named by
 * PrefsActivity.PREFS_NAME.
 */
package com.valretec.listables.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.valretec.listables.Audibles;
import com.valretec.listables.Contactables;
import com.valretec.listables.Listables;
import com.valretec.listables.PictureAlbums;
import com.valretec.listables.R;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.anim.UIAnimations;
import com.valretec.listables.donate.config.ApplicationBuild;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.DialogIDs;
import com.valretec.listables.donate.constants.MenuIDs;

public class InstructionActivity extends Activity {
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	/**
	 * D is true only when both flags are true, so with GLOBAL_DEBUG false it is false.
	 */
	private static final boolean D = GLOBAL_DEBUG && LOCAL_DEBUG;
	private static final String TAG = "InstructionActivity";

	// Button references
	private Button imagesButton = null;
	/**
	 * These stay null until setReferences runs in onResume, which always follows onCreate.
	 */
	private Button musicButton = null;
	private Button prefsButton = null;
	private Button donateButton = null;
	private Button btButton = null;
	private Button showContactsButton = null;
	private Button showAppsButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Free up memory
		System.gc();

		super.onCreate(savedInstanceState);

		// The flag lives in the same preferences file the settings screen writes. A missing key
		// reads as false, so a fresh install shows the license dialog.
		SharedPreferences settings = getSharedPreferences(
				PrefsActivity.PREFS_NAME, 0);

		boolean hasAgreed = settings.getBoolean(PrefsActivity.AGREED_TO_EULA,
				false);

		// Buttons are not looked up here. onResume does that after this method returns.
		setContentView(R.layout.instructions_layout);

		// The id EULA must match the case in onCreateDialog that builds the EULA.
		if (hasAgreed == false) {
			// Show the Eula
			showDialog(DialogIDs.EULA);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating the layout again replaces every button view, so the old references, listeners
		// and animations all belong to discarded views. References must be rebuilt first because
		// the next two calls use them.
		this.setContentView(R.layout.instructions_layout);
		setReferences();
		setListeners();
		doAnimations();
	}

	/**
	 * Each id must exist in instructions_layout. Otherwise findViewById returns null and
	 * setListeners or doAnimations fails on that field.
	 */
	private void setReferences() {
		// Get button references
		btButton = (Button) findViewById(R.id.recieve_bt_btn);
		prefsButton = (Button) findViewById(R.id.prefs_btn);
		musicButton = (Button) findViewById(R.id.btn_music);
		imagesButton = (Button) findViewById(R.id.btn_images);
		showAppsButton = (Button) findViewById(R.id.show_apps);
		showContactsButton = (Button) findViewById(R.id.show_contacts);
		donateButton = (Button) findViewById(R.id.btn_donate);

	}

	/**
	 * Must run after setReferences. The apps button opens Listables, contacts opens Contactables,
	 * images opens PictureAlbums, music opens Audibles, and the rest open Bluetooth, donate and
	 * preferences.
	 */
	private void setListeners() {
		// Setup listeners for buttons
		showAppsButton.setOnClickListener(listener);
		showContactsButton.setOnClickListener(listenerC);
		btButton.setOnClickListener(listenerBT);
		donateButton.setOnClickListener(listenerDonate);
		prefsButton.setOnClickListener(listenerPrefs);
		musicButton.setOnClickListener(listenerMusic);
		imagesButton.setOnClickListener(imageBtnListener);
	}

	/**
	 * The delay argument rises from 150 for the apps button to 800 for Bluetooth, so the buttons
	 * appear one after another in that order rather than all at once.
	 */
	private void doAnimations() {
		// Set the animations
		showAppsButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(150L));
		showContactsButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(250L));
		musicButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(400L));
		imagesButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(550L));
		prefsButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(750L));

		btButton.startAnimation(UIAnimations
				.popAndFadeInWithDelay(800L));
		if ("free".equalsIgnoreCase("donate")) {
			donateButton.setVisibility(View.INVISIBLE);
		} else {
			donateButton.startAnimation(UIAnimations
					.popAndFadeInWithDelay(900L));
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "--MODE RESUME--");
		// Free up memory
		System.gc();
		super.onResume();
		// Get button references
		setReferences();
		setListeners();
		doAnimations();
	}

	/**
	 * While the activity is paused the buttons hold no listeners, so clicks do nothing until
	 * onResume attaches them again.
	 */
	private void nullListeners() {
		// Remove listeners from buttons
		showAppsButton.setOnClickListener(null);
		showContactsButton.setOnClickListener(null);
		btButton.setOnClickListener(null);
		donateButton.setOnClickListener(null);
		prefsButton.setOnClickListener(null);
		musicButton.setOnClickListener(null);
		imagesButton.setOnClickListener(null);
	}

	private void clearAnimations() {
		// Clear the animations
		showAppsButton.clearAnimation();
		showContactsButton.clearAnimation();
		btButton.clearAnimation();
		donateButton.clearAnimation();
		prefsButton.clearAnimation();
		musicButton.clearAnimation();
		imagesButton.clearAnimation();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "--MODE DESTROY--");

		// This relies on the references set in onResume. The same cleanup already ran in onPause,
		// which Android calls before onDestroy.
		nullListeners();
		clearAnimations();

		super.onDestroy();
		System.gc();
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "--MODE PAUSE--");

		nullListeners();
		clearAnimations();

		super.onPause();
		System.gc();
	}

	/**
	 * Field initializers run when the activity is constructed, before onCreate, so every listener
	 * exists by the time setListeners attaches it.
	 */
	View.OnClickListener listenerC = new View.OnClickListener() {
		public void onClick(View view) {
			handleContactsClick(view);
		}
	};

	/**
	 * Request code 0 is shared by every launch here except About.
	 */
	public void handleImagesClick(View view) {
		Intent i = new Intent(this, PictureAlbums.class);
		startActivityForResult(i, 0);
	}

	public void handleClick(View view) {
		Intent i = new Intent(this, Listables.class);
		startActivityForResult(i, 0);
	}

	public void handleContactsClick(View view) {
		Intent i = new Intent(this, Contactables.class);
		startActivityForResult(i, 0);
	}

	// Private View Listeners

	private View.OnClickListener imageBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			handleImagesClick(view);
		}
	};

	private View.OnClickListener listenerMusic = new View.OnClickListener() {
		public void onClick(View view) {
			handleMusicClick(view);
		}
	};

	private View.OnClickListener listenerPrefs = new View.OnClickListener() {
		public void onClick(View view) {
			launchPrefsIntent();
		}
	};

	private View.OnClickListener listenerDonate = new View.OnClickListener() {
		public void onClick(View view) {
			handleDonateClick(view);
		}
	};

	private View.OnClickListener listenerBT = new View.OnClickListener() {
		public void onClick(View view) {
			launchBTIntent();
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View view) {
			handleClick(view);
		}
	};

	// Public void listener handlers
	
	public void handleDonateClick(View view) {
		// The donate button opens a store page for the donate package by its market: URI.
		// startActivity is used because no result is wanted.
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=" + "com.valretec.listables.donate")); 
				startActivity(intent);
	}

	public void handleMusicClick(View view) {
		Intent i = new Intent(this, Audibles.class);
		startActivityForResult(i, 0);
	}

	// Private Methods
	private void saveEulaAgreed() {
		SharedPreferences settings = getSharedPreferences(
				PrefsActivity.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(PrefsActivity.AGREED_TO_EULA, true);
		// commit writes synchronously, so the flag is stored before the next onCreate reads it.
		editor.commit();
	}

	/**
	 * Activity calls this the first time showDialog is used with an id and reuses the built dialog
	 * afterwards.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DialogIDs.EULA:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) blocks the Back key, so the user must choose agree or cancel.
			builder.setMessage(getText(R.string.eula_body))
					.setCancelable(false)
					.setIcon(R.drawable.icon31)
					.setTitle(R.string.eula_title)
					.setPositiveButton(getText(R.string.eula_agree),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The dialog closes after this button by default. Only
									// agreeing saves the flag.
									saveEulaAgreed();
								}
							})
					.setNegativeButton(getText(R.string.eula_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Cancelling closes this screen without saving the flag, so
									// the license appears again on the next launch.
									dialog.cancel();
									finish();
								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		// Any id other than EULA gets no dialog.
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu be shown.
		super.onCreateOptionsMenu(menu);
		// Item id ABOUT_MENU must match the case in onMenuItemSelected. The version text is appended
		// to the title.
		menu.add(0, MenuIDs.ABOUT_MENU, 0, R.string.menu_about)
				.setTitle(getString(R.string.menu_about) + " " + ApplicationBuild.VERSION)
				.setIcon(R.drawable.info);
		return true;
	}

	/**
	 * The About item is handled here and then still passed to super, and every other item goes
	 * only to super.
	 */
	public boolean onMenuItemSelected(int panel, MenuItem item) {
		switch (item.getItemId()) {
		case MenuIDs.ABOUT_MENU:
			launchAboutActivity();
			break;
		}
		return super.onMenuItemSelected(panel, item);
	}
	

	private void launchAboutActivity() {
		Intent i = new Intent(this, AboutActivity.class);
		// Request code 8 sets About apart from the other launches, which use 0.
		startActivityForResult(i, 8);
	}

	private void launchBTIntent() {
		// The modes go through static fields, not the Intent, so they must be set before the
		// activity is started. sendMode goes back to NONE after any earlier send from a list screen.
		BluetoothActivity.recieveMode = BluetoothReceiveMode.WAITING;
		// Both fields are set on every call, so no mode left over from an earlier launch reaches
		// this one.
		BluetoothActivity.sendMode = BluetoothSendMode.NONE;
		Intent i = new Intent(this, BluetoothActivity.class);
		startActivityForResult(i, 0);
	}

	/**
	 * This is the method listenerPrefs calls.
	 */
	private void launchPrefsIntent() {
		Intent i = new Intent(this, PrefsActivity.class);
		startActivityForResult(i, 0);
	}

}
