/*
 * Each read goes through one in-memory database: query picks the contacts table or the joined data
 * rows and narrows them by the MIME type the path names. insert keeps the contact row's fields in
 * step with the data rows.
 */
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the phone's Contacts provider (authority "com.android.contacts"): contacts, raw
 * contacts and data rows keyed by MIME type with the data1...data15 columns ContactsContract names,
 * in an in-memory SQLite database. Each new raw contact makes its own contact; its name and phone
 * rows fill the contact's display_name and has_phone_number. A postal row given without its
 * formatted address gets one built from its parts, as the phone's provider does. Registered by the host part (start
 * example, tests); a phone provides the real one.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT_PHOTO = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5, EMAILS = 6,
			POSTALS = 7;
	private static final String[] MIME_TYPES = { null, null, "vnd.android.cursor.item/photo", null, null,
			"vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2",
			"vnd.android.cursor.item/postal-address_v2" };
	private static final String DATA_JOINED = "(SELECT data.*, contact_id, display_name FROM data"
			+ " JOIN raw_contacts ON raw_contacts._id = raw_contact_id JOIN contacts ON contacts._id = contact_id)";
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
		MATCHER.addURI("com.android.contacts", "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI("com.android.contacts", "data", DATA);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
		MATCHER.addURI("com.android.contacts", "data/emails", EMAILS);
		MATCHER.addURI("com.android.contacts", "data/postals", POSTALS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT,"
				+ " has_phone_number INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT)");
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
				+ columns + ")");
		return true;
	}

	private int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(code == CONTACTS ? "contacts" : DATA_JOINED);
		if (MIME_TYPES[code] != null) {
			qb.appendWhere("mimetype = ");
			qb.appendWhereEscapeString(MIME_TYPES[code]);
		}
		if (code == CONTACT_PHOTO) {
			qb.appendWhere(" AND contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (match(uri) == RAW_CONTACTS) {
			ContentValues contact = new ContentValues();
			contact.putNull("display_name");
			long contactId = db.insert("contacts", null, contact);
			contact.put("lookup", "lookup" + contactId);
			db.update("contacts", contact, "_id = ?", new String[] { String.valueOf(contactId) });
			ContentValues row = new ContentValues(values);
			row.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, row);
		} else {
			String mimeType = values.getAsString("mimetype");
			if (MIME_TYPES[POSTALS].equals(mimeType) && values.getAsString("data1") == null) {
				values = new ContentValues(values);
				values.put("data1", join("\n", values.getAsString("data4"), join(", ", values.getAsString("data7"),
						join(" ", values.getAsString("data8"), values.getAsString("data9"))), values.getAsString("data10")));
			}
			id = db.insert("data", null, values);
			ContentValues contact = new ContentValues();
			if ("vnd.android.cursor.item/name".equals(mimeType)) {
				contact.put("display_name", values.getAsString("data1"));
			} else if (MIME_TYPES[PHONES].equals(mimeType)) {
				contact.put("has_phone_number", 1);
			}
			if (contact.size() > 0) {
				db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
						new String[] { values.getAsString("raw_contact_id") });
			}
		}
		return ContentUris.withAppendedId(uri, id);
	}

	/** The parts that are there, in order, with the separator between them. */
	private static String join(String separator, String... parts) {
		return Stream.of(parts).filter(part -> part != null && !part.isEmpty()).collect(Collectors.joining(separator));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and returns 0, unlike the phone's provider, which applies the update and
		// returns the number of rows changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the phone's provider, which removes the matching
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the phone's provider, which returns a MIME type for its
		// contacts and data URIs.
		return null;
	}
}
