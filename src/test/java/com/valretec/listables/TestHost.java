/*
 * Gives each test the same starting point and the steps a user would take. setUp registers the
 * providers, mounts external storage and clears the statics and caches left by earlier tests.
 * home, open and start move from screen to screen through the intents each tap fires. menu, button
 * and tapRow act on menus, dialogs and lists, then idle the main looper so posted work runs before
 * the test checks the result.
 */
package com.valretec.listables;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.cache.ThumbnailCache;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.ConnectionState;

import hoststubs.ContactsProvider;
import hoststubs.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the tests: the stand-in providers, a fresh app state, and a user's taps.
 */
public class TestHost {
	/**
	 * The list screens keep their lists in static fields, which outlive a test.
	 */
	public static void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// Storage stays mounted for the whole test; external() builds its files under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Listables.setListModelAdapter(null);
		Contactables.listModel = null;
		Audibles.listModel = null;
		PictureAlbums.listModel = null;
		Pictables.listModel = null;
		BluetoothActivity.btListModelAdapter = null;
		// The Bluetooth modes and the connection state go back to NONE, so a test that sent or
		// received leaves no mode behind for the next.
		BluetoothActivity.sendMode = BluetoothSendMode.NONE;
		BluetoothActivity.recieveMode = BluetoothReceiveMode.NONE;
		ConnectionState.currentState = ConnectionState.NONE;
		// Both caches are private static maps reached by reflection; a renamed field makes
		// getDeclaredField throw NoSuchFieldException and fails setUp.
		for (String cache : new String[] { "map", "contactsMap" }) {
			Field field = ThumbnailCache.class.getDeclaredField(cache);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}

	/**
	 * Starts the launcher screen and agrees to the licence.
	 */
	public static InstructionActivity home() {
		InstructionActivity home = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		// After setup() the licence dialog is the latest dialog; button() accepts it and then runs
		// the looper.
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		return home;
	}

	/**
	 * Taps a home button and starts the screen it asks for.
	 */
	public static <T extends Activity> ActivityController<T> open(Activity from, int buttonId, Class<T> type) {
		from.findViewById(buttonId).performClick();
		return start(from, type);
	}

	public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		// Takes the intent the tap fired; if the tap started nothing this is null, and
		// getComponent throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The message is the class that was actually started, so a tap that opened the wrong
		// screen shows which one it opened.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		// The new screen gets the same intent, extras included, and goes through setup() as home()
		// does.
		return Robolectric.buildActivity(type, intent).setup();
	}

	public static void menu(Activity activity, int itemId) {
		// A fresh menu is filled by the activity's own onCreateOptionsMenu, so itemId must be an
		// item it adds; otherwise findItem gives null.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the worker threads' posts make cond true.
	 */
	public static void waitFor(BooleanSupplier cond) {
		// The limit is 20 seconds in all. Each pass idles, tests cond, then sleeps 20 ms so worker
		// threads can post.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// This is checked after cond, so a condition met on the last pass still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void button(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * Taps a row of a list (a format chooser, a list screen) as the user would.
	 */
	public static void tapRow(ListView list, int position) {
		// Without a layout the ListView has no child views. 480 by 4000 pixels makes room for the
		// rows, and getChildAt(position) finds the row only while the rows up to position fit on
		// screen, since children are counted from the first visible row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	public static ListView dialogList(int id) {
		// Only the most recent dialog is searched, so call this after the dialog holding the list
		// is shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(id);
	}

	public static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}
}
