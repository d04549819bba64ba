/*
 * Builds the settings screen in code as one category of six checkboxes and copies each clicked
 * checkbox's state into the shared preferences file named by PREFS_NAME. The public key constants
 * are the names other screens use to read that file, and InstructionActivity also stores its
 * license flag there. onCreate builds the hierarchy once and installs it. A single click listener
 * is shared by all six boxes and hands the preference and its key to handleClick, which writes the
 * value.
 */
package com.valretec.listables.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.valretec.listables.R;

/**
 * The main Preference activity that shows the app's settings and allows the
 * user to make changes to them.
 */
public class PrefsActivity extends PreferenceActivity {

	private static final String TAG = "PreferenceActivity";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = GLOBAL_DEBUG && LOCAL_DEBUG;

	/**
	 * This key has no checkbox here. InstructionActivity writes it when the license is accepted.
	 */
	public static final String AGREED_TO_EULA = "agreedToEULA";

	/**
	 * The file name passed to getSharedPreferences both here and in InstructionActivity, so both
	 * read and write the same store.
	 */
	public static final String PREFS_NAME = "ListablesPreferences";
	/**
	 * Each key is both a checkbox key and the entry name handleClick writes into PREFS_NAME.
	 */
	public static final String USE_QR = "UseQRCodes";
	public static final String USE_QR_CONTACTS = "UseQRCodesForContacts";
	public static final String FILTER_SYSTEM_APPS = "FilterSysApps";
	public static final String USE_GOOGLE_CSV_FORMAT = "UseGoogleCSVFormat";
	public static final String USE_ANDROLIB = "UseAndroLib";
	public static final String USE_APPBRAIN = "UseAppBrain";

	public static final String ENABLE_BETA_FEATURES = "EnableBetaFeatures";
	
	public static final String REMOVE_TAGLINE = "RemoveTagLine";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		@SuppressWarnings("unused")
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// The screen is built entirely in code rather than from an XML resource.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// In-line preferences
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.prefs_page_subtitle);
		// The category is added to root before any checkbox is added to it, so each checkbox joins
		// a group already tied to the preference manager.
		root.addPreference(inlinePrefCat);

		// Toggle preferences go here

		// Toggle 1 - Settings for QR codes
		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setKey(USE_QR);
		togglePref.setTitle(R.string.prefs_useqr);
		togglePref.setSummary(R.string.prefs_useqr_description);
		// Default for use qr codes is enabled
		togglePref.setDefaultValue(true);
		inlinePrefCat.addPreference(togglePref);
		
		// Toggle 2 - Settings for AppBrain
		CheckBoxPreference useAppB = new CheckBoxPreference(this);
		useAppB.setKey(USE_APPBRAIN);
		useAppB.setTitle(R.string.prefs_appbrain);
		useAppB.setSummary(R.string.prefs_appbrain_description);
		// Default for AppBrain is enabled
		useAppB.setDefaultValue(true);
		inlinePrefCat.addPreference(useAppB);

		// Toggle 3 - Settings for AndroLib
		CheckBoxPreference useAndLib = new CheckBoxPreference(this);
		useAndLib.setKey(USE_ANDROLIB);
		useAndLib.setTitle(R.string.prefs_androlib);
		useAndLib.setSummary(R.string.prefs_androlib_description);
		// Default for AndroLib is enabled
		useAndLib.setDefaultValue(true);
		inlinePrefCat.addPreference(useAndLib);

		// Toggle 4 -- google csv format
		CheckBoxPreference useGoogCSV = new CheckBoxPreference(this);
		useGoogCSV.setKey(USE_GOOGLE_CSV_FORMAT);
		useGoogCSV.setTitle(R.string.prefs_google_csv);
		useGoogCSV.setSummary(R.string.prefs_google_csv_description);
		// No default is set, so this box starts unchecked.
		inlinePrefCat.addPreference(useGoogCSV);

		// Toggle 5 -- filter
		CheckBoxPreference filterSys = new CheckBoxPreference(this);
		filterSys.setKey(FILTER_SYSTEM_APPS);
		filterSys.setTitle(R.string.prefs_filter);
		filterSys.setSummary(R.string.prefs_filter_description);
		// Default for filter is enabled
		filterSys.setDefaultValue(true);
		inlinePrefCat.addPreference(filterSys);
		
		// Toggle 6 - Remove Tagline
		CheckBoxPreference removeTag = new CheckBoxPreference(this);
		removeTag.setKey(REMOVE_TAGLINE);
		removeTag.setTitle(R.string.prefs_remove_tag);
		removeTag.setSummary(R.string.prefs_remove_tag_description);
		// Default for tagline removal is disabled
		removeTag.setDefaultValue(false);

		// Setup Donate
		if("free".equals("donate")){
			removeTag.setEnabled(true);
		}else{
			removeTag.setEnabled(false);
		}
		
		inlinePrefCat.addPreference(removeTag);
		
		// Preference click handlers
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

			// Returning false lets the framework go on with its usual click handling.
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String key = preference.getKey();

				handleClick(preference, key);

				return false;

			}
		};

		// All six boxes share one listener, and handleClick tells them apart by key.
		togglePref.setOnPreferenceClickListener(listener);
		useGoogCSV.setOnPreferenceClickListener(listener);
		filterSys.setOnPreferenceClickListener(listener);
		removeTag.setOnPreferenceClickListener(listener);
		useAndLib.setOnPreferenceClickListener(listener);
		useAppB.setOnPreferenceClickListener(listener);
		return root;
	}

	/**
	 * The cast holds because the listener is attached only to CheckBoxPreference objects. The
	 * box's current checked state is stored under its own key, and commit writes it synchronously.
	 */
	private void handleClick(Preference preference, String key) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		Boolean isChecked = ((CheckBoxPreference) preference).isChecked();
		
		editor.putBoolean(key, isChecked.booleanValue());
		editor.commit();
	}

	@Override
	protected void onStop() {
		// Only the superclass behavior runs here, and no extra state is saved on stop.
		super.onStop();
	}

}
