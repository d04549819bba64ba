/*
 * Tests the contacts screen against Robolectric's contacts provider. Static helpers, also used by
 * BluetoothTest, seed contacts through ContentProviderOperation batches. Each test then opens the
 * screen, waits until the flipper shows the list, ticks rows and fires a menu item. It checks the
 * written files, clipboard text, started intents or toasts that result. read treats the first
 * toast as the sign that a save has ended before it reads the file.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.MenuIDs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
	/**
	 * The exact vCard expected for the addAnn fixture, with CRLF line ends. The whole display name
	 * sits in the given-name slot of N, and the phone, email and address carry the types the
	 * fixture sets. The save and email tests both compare against it.
	 */
	private static final String ANN_VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Ann Lee;;;\r\nFN:Ann Lee\r\n"
			+ "TEL;TYPE=MOBILE:5551234\r\nEMAIL;TYPE=HOME:ann@example.com\r\n"
			+ "ADR;TYPE=WORK:;;1 Main St.;Springfield;IL;62701;USA\r\nORG:Acme, Inc.\r\nEND:VCARD\r\n";
	private InstructionActivity home;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		home = home();
	}

	/** Adds a contact the way the app's own Bluetooth receiver does, through a batch. */
	/** Returns the new raw contact's id. */
	static long addContact(String name, String phone, String email, boolean withPhoto) throws Exception {
		// The raw contact insert must stay first: every data row takes its RAW_CONTACT_ID from the
		// result at index 0, and the returned id is parsed from that same result.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		if (phone != null) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (email != null) {
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
		}
		if (withPhoto) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A blank 30 by 30 PNG is enough photo to make the list's useDefaultIcon false.
			Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, png.toByteArray()).build());
		}
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	private static ContentProviderOperation.Builder data(String mimeType) {
		// The back reference fills RAW_CONTACT_ID from operation 0 of the same batch, so this
		// builder only works in a batch that starts with a raw contact insert.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	static void addAnn() throws Exception {
		long ann = addContact("Ann Lee", "5551234", "ann@example.com", true);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The contact already exists, so these rows carry its id directly instead of a back
		// reference. The formatted address keeps its comma and newline, and the outputs below are
		// checked against that text.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, ann)
				.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.FORMATTED_ADDRESS, "1 Main St.,\nSpringfield").withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
				.withValue(StructuredPostal.STREET, "1 Main St.").withValue(StructuredPostal.CITY, "Springfield")
				.withValue(StructuredPostal.REGION, "IL").withValue(StructuredPostal.POSTCODE, "62701")
				.withValue(StructuredPostal.COUNTRY, "USA").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, ann)
				.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, "Acme, Inc.").build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Bo, whose work address has a street and a city and nothing else, not even the formatted line. */
	static void addBo() throws Exception {
		// No email and no photo, so the vCard has no EMAIL line and the CSV email column is empty.
		long bo = addContact("Bo", "777", null, false);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, bo)
				.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
				.withValue(StructuredPostal.STREET, "4 Pier Rd").withValue(StructuredPostal.CITY, "Salem").build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private Contactables openContacts() {
		Contactables contacts = open(home, R.id.show_contacts, Contactables.class).get();
		waitLoaded(contacts);
		return contacts;
	}

	private static void waitLoaded(Contactables contacts) {
		// The test counts child 1 of the flipper as the loaded list; the screen flips to it when
		// loading ends.
		waitFor(() -> ((ViewFlipper) contacts.findViewById(R.id.view_flipper)).getDisplayedChild() == 1);
	}

	private static ListView list(Contactables contacts) {
		return (ListView) contacts.findViewById(R.id.contact_list_view);
	}

	private static String read(String path) throws Exception {
		// Only the presence of a toast is awaited, so the file must already be complete when the
		// toast appears.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return new String(Files.readAllBytes(external(path).toPath()), "UTF-8");
	}

	@Test
	public void listsContactsWithFirstNumberEmailAndPhoto() throws Exception {
		// The contact with no data lists second. Its email view is GONE and it uses the default
		// icon.
		addContact("Zoe", null, null, false);
		addAnn();
		Contactables contacts = openContacts();
		assertEquals(2, Contactables.listModel.getCount());
		// Tapping row 0 ticks it, which getSelectedAsList then reflects.
		tapRow(list(contacts), 0);
		View ann = list(contacts).getChildAt(0);
		assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.contact_name)).getText().toString());
		// The expected number is built with PhoneNumberUtils, so the check follows whatever
		// formatting that applies.
		assertEquals(PhoneNumberUtils.formatNumber("5551234"), ((TextView) ann.findViewById(R.id.phone_number)).getText().toString());
		assertEquals("ann@example.com", ((TextView) ann.findViewById(R.id.email_address)).getText().toString());
		assertFalse(Contactables.listModel.getItem(0).useDefaultIcon);
		assertTrue(Contactables.listModel.getItem(1).useDefaultIcon);
		assertEquals(View.GONE, list(contacts).getChildAt(1).findViewById(R.id.email_address).getVisibility());
		assertTrue(Contactables.listModel.getItem(0).getChecked());
		assertEquals("Ann Lee", Contactables.listModel.getSelectedAsList().get(0).fullName);
	}

	@Test
	public void emptyAddressBookEndsInAnEmptyList() throws Exception {
		Contactables contacts = openContacts();
		assertEquals(0, list(contacts).getCount());
	}

	@Test
	public void nothingTickedSaysSo() throws Exception {
		addAnn();
		Contactables contacts = openContacts();
		// The toast is reset on each pass, so every menu item must produce its own
		// nothing-selected toast, and none of them may start an activity.
		for (int id : new int[] { MenuIDs.SAVE_VCARD, MenuIDs.SAVE_CSV, MenuIDs.EMAIL, MenuIDs.COPT_TEXT, MenuIDs.BT_MENU }) {
			ShadowToast.reset();
			menu(contacts, id);
			assertEquals(contacts.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}

	@Test
	public void savesTickedContactsAsVCard() throws Exception {
		addAnn();
		addBo();
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		tapRow(list(contacts), 1);
		menu(contacts, MenuIDs.SAVE_VCARD);
		// The second contact's address keeps empty region, postcode and country slots, and it has
		// no EMAIL line because it has no email.
		assertEquals(ANN_VCARD + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Bo;;;\r\nFN:Bo\r\nTEL;TYPE=MOBILE:777\r\n"
				+ "ADR;TYPE=WORK:;;4 Pier Rd;Salem;;;\r\nEND:VCARD\r\n", read("Listables/Contacts/My_Contacts.vcf"));
		assertEquals(contacts.getString(R.string.toast_savecontact), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedSaveSaysSo() throws Exception {
		addAnn();
		// An empty file takes the Listables path, so the save folder cannot be made.
		Files.write(external("Listables").toPath(), new byte[0]); // a file where the folder should be
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		menu(contacts, MenuIDs.SAVE_VCARD);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(contacts.getString(R.string.error_saving_vcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesTickedContactsAsCSV() throws Exception {
		addAnn();
		addBo();
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		tapRow(list(contacts), 1);
		menu(contacts, MenuIDs.SAVE_CSV);
		// Punctuation and line breaks in the address and company become spaces. For example, the
		// formatted line with a dot, comma and newline turns into street, three spaces, city. The
		// second contact has no formatted line, so its street and city are joined with one space.
		assertEquals("Name,Phone,E-mail,Address,Company\nAnn Lee,5551234,ann@example.com,1 Main St   Springfield,Acme  Inc \n"
				+ "Bo,777,,4 Pier Rd Salem,\n",
				read("Listables/Contacts/My_Contacts.csv"));
		assertEquals(contacts.getString(R.string.toast_savecontactcsv), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesGoogleCSVWhenSet() throws Exception {
		addAnn();
		PrefsActivity settings = open(home, R.id.prefs_btn, PrefsActivity.class).get();
		// Row 4 of the settings list switches the CSV output to the Google layout.
		tapRow(settings.getListView(), 4);
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		menu(contacts, MenuIDs.SAVE_CSV);
		String csv = read("Listables/Contacts/My_Contacts.csv");
		assertTrue(csv, csv.startsWith("Name,Phone 1 - Type,Phone 1 - Value,E-mail 1 - Type,E-mail 1 - Value,"));
		assertTrue(csv.endsWith("\nAnn Lee,MOBILE,5551234,HOME,ann@example.com,WORK,1 Main St   Springfield,Acme  Inc \n"));
	}

	@Test
	public void emailsTheVCardAsAnAttachment() throws Exception {
		addAnn();
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		menu(contacts, MenuIDs.EMAIL);
		waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT; its stream points at
		// the vCard file attached.
		Intent send = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(contacts.getString(R.string.email_subject_contacts), send.getStringExtra(Intent.EXTRA_SUBJECT));
		File vcf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(ANN_VCARD, new String(Files.readAllBytes(vcf.toPath()), "UTF-8"));
	}

	@Test
	public void copiesTickedContactsAsText() throws Exception {
		addAnn();
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		menu(contacts, MenuIDs.COPT_TEXT);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		ClipboardManager cm = (ClipboardManager) contacts.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the name, the phone and email each prefixed with its type, WORK
		// followed by CRLF and the stored formatted address, the company, and a blank line after
		// each contact.
		assertEquals("Ann Lee\nMOBILE: " + PhoneNumberUtils.formatNumber("5551234") + "\nHOME: ann@example.com\n"
				+ "WORK:\r\n1 Main St.,\nSpringfield\nAcme, Inc.\n\n", cm.getText().toString());
		assertEquals(contacts.getString(R.string.toast_copycontacts), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendsTickedContactsOverBluetooth() throws Exception {
		addAnn();
		Contactables contacts = openContacts();
		tapRow(list(contacts), 0);
		menu(contacts, MenuIDs.BT_MENU);
		start(contacts, BluetoothActivity.class);
		// The menu sets these static modes before the Bluetooth screen starts.
		assertEquals(BluetoothSendMode.CONTACTS, BluetoothActivity.sendMode);
		assertEquals(BluetoothReceiveMode.NONE, BluetoothActivity.recieveMode);
	}

	@Test
	public void refreshReloadsTheAddressBook() throws Exception {
		addAnn();
		Contactables contacts = openContacts();
		// The contact is added after the first load, so only the refresh can bring it into the
		// list, where it lands at index 1.
		addContact("Bo", "777", null, false);
		menu(contacts, MenuIDs.REFRESH_MENU);
		waitLoaded(contacts);
		waitFor(() -> Contactables.listModel.getCount() == 2);
		assertEquals("Bo", Contactables.listModel.getItem(1).name);
		assertNotNull(((ImageView) list(contacts).getChildAt(0).findViewById(R.id.contact_icon)));
	}
}
