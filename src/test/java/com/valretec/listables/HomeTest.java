/*
 * Tests the home screen, the licence prompt, the about text and the settings screen under
 * Robolectric. prefs() opens the same SharedPreferences file that PrefsActivity names, so the
 * assertions see exactly what the screens stored.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretec.listables.activities.AboutActivity;
import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.MenuIDs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PrefsActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void licenceAgreedOnceIsNotAskedAgain() {
		home();
		assertTrue(prefs().getBoolean(PrefsActivity.AGREED_TO_EULA, false));
		ShadowDialog.reset();
		Robolectric.buildActivity(InstructionActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void licenceCancelClosesTheApp() {
		// Built without home(), so the licence dialog appears. Its negative button must finish the
		// activity and leave the agreed flag false.
		InstructionActivity home = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Licence agreement", shadowOf(eula).getTitle());
		button(eula, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());
		assertFalse(prefs().getBoolean(PrefsActivity.AGREED_TO_EULA, false));
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		InstructionActivity home = home();
		// Pairs each home button id with the activity class its click must start; every click is
		// checked through the next started intent.
		Object[][] targets = { { R.id.show_apps, Listables.class }, { R.id.show_contacts, Contactables.class },
				{ R.id.btn_music, Audibles.class }, { R.id.btn_images, PictureAlbums.class },
				{ R.id.prefs_btn, PrefsActivity.class }, { R.id.recieve_bt_btn, BluetoothActivity.class } };
		for (Object[] target : targets) {
			home.findViewById((Integer) target[0]).performClick();
			assertEquals(((Class<?>) target[1]).getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// The receive button also leaves the static receive mode at WAITING.
		assertEquals(BluetoothReceiveMode.WAITING, BluetoothActivity.recieveMode);
		home.findViewById(R.id.btn_donate).performClick();
		Intent donate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals("market://details?id=com.valretec.listables.donate", donate.getDataString());
	}

	@Test
	public void aboutMenuShowsTheAboutText() {
		InstructionActivity home = home();
		menu(home, MenuIDs.ABOUT_MENU);
		AboutActivity about = start(home, AboutActivity.class).get();
		ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}

	@Test
	public void settingsPersistAndTagLineStaysOn() {
		InstructionActivity home = home();
		PrefsActivity settings = open(home, R.id.prefs_btn, PrefsActivity.class).get();
		tapRow(settings.getListView(), 1); // QR codes
		tapRow(settings.getListView(), 5); // filter system apps
		tapRow(settings.getListView(), 4); // Google CSV
		tapRow(settings.getListView(), 6); // remove tag line
		assertFalse(prefs().getBoolean(PrefsActivity.USE_QR, true));
		assertFalse(prefs().getBoolean(PrefsActivity.FILTER_SYSTEM_APPS, true));
		assertTrue(prefs().getBoolean(PrefsActivity.USE_GOOGLE_CSV_FORMAT, false));
		// Tapping the tag-line row stores no value and leaves that preference disabled, so the tag
		// line stays on.
		assertFalse(prefs().contains(PrefsActivity.REMOVE_TAGLINE));
		assertFalse(((PreferenceActivity) settings).findPreference(PrefsActivity.REMOVE_TAGLINE).isEnabled());
	}
}
