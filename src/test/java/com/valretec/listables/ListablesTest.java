/*
 * Drives the app-list screen end to end under Robolectric: each test opens it from the home
 * activity, waits for the loader to flip to the list, then ticks rows, picks menu items and dialog
 * rows, and checks the adapter, the rows, saved files, the clipboard or the started intents. setUp
 * installs four packages before the home screen exists, so every load sees them, and one is
 * flagged as a system app to exercise the filter. The list adapter is reached through a static
 * getter, so helpers read it without holding the activity, and tick() maps names to row positions
 * through that same adapter.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.models.ListModelAdapter;
import com.valretec.listables.donate.vo.FormatVO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListablesTest {
	/**
	 * Made fresh by setUp; every screen under test is opened from one of its buttons.
	 */
	private InstructionActivity home;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		// The labels test ordering and filtering: one lower-case name, capitalised ones, a system
		// app and a name longer than a row shows.
		install("com.example.zeta", "Zeta Notes", false);
		install("com.example.alpha", "alpha Maps", false);
		install("com.android.sysui", "System UI", true);
		install("com.example.long", "A Very Long Application Name Indeed", false);
		home = home();
	}

	/**
	 * Registers a package with the shadow package manager. The system flag sets FLAG_SYSTEM, which
	 * decides whether the entry survives the app's system-app filter.
	 */
	static void install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The version is "1." plus the label length, so "alpha Maps" (10 characters) gets "1.10"
		// and "Salt & Pepper Recipes" (21) gets "1.21", values the assertions expect.
		info.versionName = "1." + label.length();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private Listables openApps() {
		Listables apps = open(home, R.id.show_apps, Listables.class).get();
		waitLoaded(apps);
		return apps;
	}

	private static void waitLoaded(Listables apps) {
		// The screen counts as loaded once its view flipper shows child 1; waitFor polls until
		// then.
		waitFor(() -> ((ViewFlipper) apps.findViewById(R.id.view_flipper)).getDisplayedChild() == 1);
	}

	/**
	 * Names come in adapter order from the static adapter, so they reflect the current filter or
	 * search, not everything installed.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		ListModelAdapter list = Listables.getListModelAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItem(i).name);
		}
		return names;
	}

	private static ListView list(Listables apps) {
		return (ListView) apps.findViewById(R.id.bt_app_list_view);
	}

	/** Ticks the rows whose names are given, as the user taps them. */
	private static void tick(Listables apps, String... names) {
		for (String name : names) {
			// The position is the name's index in the adapter, so callers must pass names
			// currently listed; a missing one gives -1.
			tapRow(list(apps), names().indexOf(name));
		}
	}

	/** Menu, then a row of the format chooser, then OK on the file name when one is asked. */
	private static void chooseFormat(Listables apps, int menuId, int row) {
		menu(apps, menuId);
		// Chooser rows are formats; for saving, 0 gives HTML, 1 XML, 2 plain text and 3 CSV, as
		// savesTickedAppsInEachFormat shows.
		tapRow(dialogList(R.id.choose_fmt_listview), row);
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			// Accepts the file name as offered; loadsASavedListBackWithInstalledMarks types its
			// own name instead.
			button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static File savedFile(String suffix) {
		// listFiles order is unspecified, so this relies on at most one file per suffix in
		// Listables/Apps; null covers a folder that does not exist yet.
		File[] files = external("Listables/Apps").listFiles((dir, name) -> name.endsWith(suffix));
		return files == null || files.length == 0 ? null : files[0];
	}

	private static String waitForFile(String suffix) throws Exception {
		// The toast is awaited along with the file. After the first save a toast is already
		// present, so later calls rely on each save using a suffix not yet on disk.
		waitFor(() -> savedFile(suffix) != null && ShadowToast.getTextOfLatestToast() != null);
		return new String(Files.readAllBytes(savedFile(suffix).toPath()), "UTF-8");
	}

	private static String clipboard() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Null while nothing has been copied, which lets the copy test poll for the text.
		return cm.getText() == null ? null : cm.getText().toString();
	}

	@Test
	public void listsInstalledAppsSortedWithoutSystemApps() {
		Listables apps = openApps();
		// Case is ignored in the order ("alpha Maps" sits between "A Very..." and "Listables"),
		// the long label is cut to its first 25 characters plus "...", System UI is left out, and
		// the app's own entry is listed with the installed ones.
		assertEquals("[A Very Long Application N..., alpha Maps, Listables, Zeta Notes]", names().toString());
		// Row 1 is alpha Maps, whose version reads "version 1.10" from install()'s "1." plus its
		// 10-character label.
		tapRow(list(apps), 1);
		TextView version = (TextView) list(apps).getChildAt(1).findViewById(R.id.app_versionname);
		assertEquals("version 1.10", version.getText().toString());
		assertNotNull(Listables.getListModelAdapter().getItem(1).icon);
	}

	@Test
	public void systemAppsShowWhenTheFilterIsOff() {
		PrefsActivity settings = open(home, R.id.prefs_btn, PrefsActivity.class).get();
		// Row 5 of the settings list turns the system-app filter off; the assertion below depends
		// on it.
		tapRow(settings.getListView(), 5);
		openApps();
		assertTrue(names().contains("System UI"));
	}

	@Test
	public void tickAndSelectAllAndNone() {
		Listables apps = openApps();
		tick(apps, "Zeta Notes");
		assertEquals(1, Listables.getListModelAdapter().getNumberOfSelected());
		apps.findViewById(R.id.app_list_select_all).performClick();
		// Select all counts 4, the visible rows, because System UI is filtered out.
		assertEquals(4, Listables.getListModelAdapter().getNumberOfSelected());
		apps.findViewById(R.id.app_list_select_none).performClick();
		assertEquals(0, Listables.getListModelAdapter().getNumberOfSelected());
	}

	@Test
	public void nothingTickedSaysSoAndOpensNoDialog() {
		Listables apps = openApps();
		// Reset so the assertion after the loop proves none of the four actions opened a dialog.
		ShadowDialog.reset();
		for (int id : new int[] { R.id.menu_save, R.id.menu_email, R.id.menu_copy, R.id.menu_send_bt }) {
			// Cleared on each pass so every assertion sees that action's own toast.
			ShadowToast.reset();
			menu(apps, id);
			assertEquals(apps.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	@Test
	public void searchMatchesNameOrPackageAgainstTheFullList() {
		ActivityController<Listables> apps = open(home, R.id.show_apps, Listables.class);
		waitLoaded(apps.get());
		// newIntent delivers a search to the running screen. Matching ignores case ("ZETA"),
		// covers package names ("com.example.a" hits only com.example.alpha), and each search
		// starts from the full list rather than the previous result.
		apps.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ZETA"));
		assertEquals("[Zeta Notes]", names().toString());
		apps.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "com.example.a"));
		assertEquals("[alpha Maps]", names().toString());
		// "s com.valretec" only matches across the end of the label "Listables" and the start of
		// its package, so the name and package are searched as one space-joined string.
		apps.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "s com.valretec"));
		assertEquals("[Listables]", names().toString());
	}

	@Test
	public void savesTickedAppsInEachFormat() throws Exception {
		Listables apps = openApps();
		// Only alpha Maps is ticked, so every file must hold it and never Zeta; rows 1, 0, 2 and 3
		// each write a different suffix, which waitForFile needs.
		tick(apps, "alpha Maps");
		chooseFormat(apps, R.id.menu_save, 1);
		String xml = waitForFile(".xml");
		assertTrue(xml, xml.contains("<ListableVO pname=\"com.valretec.listables.donate.vo.ListableVO\" >"));
		assertTrue(xml.contains("<packageName type=\"class java.lang.String\">com.example.alpha</packageName>"));
		assertFalse(xml.contains("zeta"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" saved to Listables/Apps"));

		chooseFormat(apps, R.id.menu_save, 0);
		String html = waitForFile(".html");
		assertTrue(html.contains("<a href='market://details?id=com.example.alpha'>"));
		assertTrue(html.contains("http://www.appbrain.com/app/alpha-maps/com.example.alpha"));
		assertTrue(html.contains("chart.apis.google.com"));
		assertTrue(html.contains("Made with Listables"));

		chooseFormat(apps, R.id.menu_save, 2);
		// Plain text uses CRLF breaks: a blank line, the name, a search link by package, two blank
		// lines, then the footer.
		assertEquals("\r\nalpha Maps\r\nmarket://search?q=pname:com.example.alpha\r\n\r\n\r\nMade with Listables for Android",
				waitForFile(".txt"));

		chooseFormat(apps, R.id.menu_save, 3);
		// CSV is written under a fixed file name, and each row ends with a comma and newline after
		// the two store links.
		assertTrue(waitForFile("My_Applications.csv").endsWith("\nalpha Maps,1.10,com.example.alpha,"
				+ "https://market.android.com/details?id=com.example.alpha,market://details?id=com.example.alpha,\n"));
	}

	@Test
	public void emailsTheTickedAppsAsAnAttachment() {
		Listables apps = openApps();
		tick(apps, "Zeta Notes");
		// Row 2 picks plain text; the started intent wraps the send intent in EXTRA_INTENT, and
		// its stream extra must point at My_Apps.txt on disk.
		chooseFormat(apps, R.id.menu_email, 2);
		waitFor(() -> shadowOf(apps).peekNextStartedActivity() != null);
		Intent send = shadowOf(apps).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("My_Apps.txt", attached.getName());
		assertTrue(attached.exists());
	}

	@Test
	public void copiesHonouringTheLinkSettings() {
		// Both settings change before the app screen opens, so the copy is built with them.
		PrefsActivity settings = open(home, R.id.prefs_btn, PrefsActivity.class).get();
		tapRow(settings.getListView(), 1); // no QR codes
		tapRow(settings.getListView(), 3); // no AndroLib
		Listables apps = openApps();
		tick(apps, "Zeta Notes");
		// Copy row 1 yields bulletin-board markup: a bold sized title, a URL tag for the web store
		// page, no image tag since QR codes are off, nothing from the disabled site, and an italic
		// footer.
		chooseFormat(apps, R.id.menu_copy, 1);
		waitFor(() -> clipboard() != null);
		String bb = clipboard();
		assertTrue(bb, bb.startsWith("[B][SIZE=4]Zeta Notes[/SIZE][/B]\n"));
		assertTrue(bb.contains("[URL='http://www.appbrain.com/app/zeta-notes/com.example.zeta']"));
		assertFalse(bb.contains("androlib"));
		assertFalse(bb.contains("[img]"));
		assertTrue(bb.endsWith("[I]Made with Listables for Android[/I]"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadsASavedListBackWithInstalledMarks() throws Exception {
		// Seeds an old XML list naming com.example.gone, a package never installed, to check the
		// not-installed mark.
		File dir = external("Listables/Apps");
		dir.mkdirs();
		Files.write(new File(dir, "old.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><listables listType=\"APPS\" >"
				+ "<ListableVO pname=\"com.valretec.listables.donate.vo.ListableVO\" ><name type=\"class java.lang.String\">Gone</name>"
				+ "<packageName type=\"class java.lang.String\">com.example.gone</packageName></ListableVO></listables>").getBytes("UTF-8"));
		// Installed with a 4 by 4 icon, so after a save and load the row's 4-pixel icon and its
		// version show the entry is matched to the installed package.
		install("com.example.salt", "Salt & Pepper Recipes", false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.example.salt",
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		Listables apps = openApps();
		menu(apps, R.id.menu_load);
		// Only old.xml is offered at first.
		assertEquals(1, dialogList(R.id.choose_fmt_listview).getAdapter().getCount());
		ShadowDialog.getLatestDialog().dismiss();
		tick(apps, "Salt & Pepper Recipes", "Zeta Notes");
		// A text save and a copy run first; the text file must not appear in the load chooser,
		// which later counts only the two XML lists.
		chooseFormat(apps, R.id.menu_save, 2);
		chooseFormat(apps, R.id.menu_copy, 2);
		menu(apps, R.id.menu_save);
		Dialog saveChooser = ShadowDialog.getLatestDialog();
		tapRow(dialogList(R.id.choose_fmt_listview), 1);
		// Picking a format closes the chooser before the name prompt opens.
		assertFalse(saveChooser.isShowing());
		AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("bar list");
		// The typed name, space included, becomes "bar list.xml" and starts the toast text.
		button(nameDialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> new File(dir, "bar list.xml").exists() && ShadowToast.getTextOfLatestToast().startsWith("bar list"));

		menu(apps, R.id.menu_load);
		ListView files = dialogList(R.id.choose_fmt_listview);
		assertEquals(2, files.getAdapter().getCount());
		// The chooser's row order is not fixed, so the row is picked by file name.
		tapRow(files, ((FormatVO) files.getAdapter().getItem(0)).name.equals("bar list.xml") ? 0 : 1);
		assertEquals("[Salt & Pepper Recipes, Zeta Notes]", names().toString());
		// Measuring and laying out make the ListView build child rows, so getChildAt returns real
		// views.
		list(apps).measure(0, 0);
		list(apps).layout(0, 0, 480, 4000);
		View salt = list(apps).getChildAt(0);
		// Salt is installed, so its row shows Installed, version 1.21 from its 21-character label,
		// and the 4-pixel icon.
		assertEquals("Installed", ((TextView) salt.findViewById(R.id.app_is_installed)).getText().toString());
		assertEquals("version 1.21", ((TextView) salt.findViewById(R.id.app_versionname)).getText().toString());
		assertEquals(4, ((BitmapDrawable) ((ImageView) salt.findViewById(R.id.app_icon)).getDrawable()).getBitmap().getWidth());

		menu(apps, R.id.menu_load);
		files = dialogList(R.id.choose_fmt_listview);
		// Loading the old list replaces the rows; Gone is not installed, so its mark is empty.
		tapRow(files, ((FormatVO) files.getAdapter().getItem(0)).name.equals("old.xml") ? 0 : 1);
		list(apps).layout(0, 0, 480, 4000);
		assertEquals("", ((TextView) list(apps).getChildAt(0).findViewById(R.id.app_is_installed)).getText().toString());
	}

	@Test
	public void longPressOpensStoreLinksAndTheQRCode() {
		Listables apps = openApps();
		// Zeta's position is passed as both position and id to the long-press listener, which is
		// called directly with a null view.
		int zeta = names().indexOf("Zeta Notes");
		String[] expected = { "market://details?id=com.example.zeta", "https://market.android.com/details?id=com.example.zeta",
				"http://www.appbrain.com/app/zeta-notes/com.example.zeta", "http://www.androlib.com/r.aspx?r=com.example.zeta" };
		for (int i = 0; i < expected.length; i++) {
			list(apps).getOnItemLongClickListener().onItemLongClick(list(apps), null, zeta, zeta);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// Items 1 to 4 of the long-press menu each start a view intent whose data is the
			// matching entry of expected.
			shadowOf(dialog).clickOnItem(i + 1);
			assertEquals(expected[i], shadowOf(apps).getNextStartedActivity().getDataString());
		}
		list(apps).getOnItemLongClickListener().onItemLongClick(list(apps), null, zeta, zeta);
		// Item 0 opens a QR dialog titled with the app name; OK saves it as a non-empty "Zeta
		// Notes.png" in Listables/Apps.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Zeta Notes".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
		button(qr, DialogInterface.BUTTON_POSITIVE);
		assertTrue(external("Listables/Apps/Zeta Notes.png").length() > 0);
	}

	@Test
	public void sendsTickedAppsOverBluetooth() {
		Listables apps = openApps();
		tick(apps, "Zeta Notes");
		menu(apps, R.id.menu_send_bt);
		// The menu pick sets BluetoothActivity's static modes before it starts: send apps, receive
		// nothing.
		start(apps, BluetoothActivity.class);
		assertEquals(BluetoothSendMode.APPS, BluetoothActivity.sendMode);
		assertEquals(BluetoothReceiveMode.NONE, BluetoothActivity.recieveMode);
	}

	@Test
	public void refreshReloadsTheList() {
		Listables apps = openApps();
		// Installed after the first load, so only the refresh can list it.
		install("com.example.new", "New App", false);
		menu(apps, R.id.menu_refresh);
		waitLoaded(apps);
		assertTrue(names().contains("New App"));
	}
}
