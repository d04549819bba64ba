/*
 * Serves queries and inserts from one in-memory database: match maps the path to a table, query
 * narrows it by the id in the path, and openFile reuses query to find a row's file.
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
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's MediaStore (authority "media"), in the legacy layout the app expects:
 * audio media, albums with album art, playlists with members (read back joined with their audio
 * rows; a member row keeps its own "_id", the song's is in "audio_id") and images with their
 * buckets, in an in-memory SQLite database. "_data" paths are taken as given, and an image row
 * opens as its file so thumbnails can be drawn. Registered by the host part (start example,
 * tests) in place of Robolectric's own fake; a phone provides the real one.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int AUDIO = 1, ALBUMS = 2, PLAYLISTS = 3, PLAYLIST = 4, MEMBERS = 5, IMAGES = 6, IMAGE = 7;
	private static final String[] TABLES = { null, "audio", "albums", "playlists", "playlists", "playlist_members",
			"images", "images" };
	private static final String MEMBERS_JOINED = "(SELECT playlist_members._id AS _id, _data, _display_name, title, _size,"
			+ " duration, album, artist, album_id, mime_type, play_order, playlist_id, audio_id FROM audio"
			+ " JOIN playlist_members ON audio._id = audio_id)";
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/albums/#", ALBUMS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST);
		MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " title TEXT, _size INTEGER, duration INTEGER, album TEXT, artist TEXT, album_id INTEGER, mime_type TEXT)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
				+ " date_added INTEGER, date_modified INTEGER)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " _display_name TEXT, _size INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
				+ " mime_type TEXT)");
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
		qb.setTables(code == MEMBERS ? MEMBERS_JOINED : TABLES[code]);
		String id = code == MEMBERS ? uri.getPathSegments().get(3) : uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		if (id != null) {
			qb.appendWhere((code == MEMBERS ? "playlist_id" : "_id") + " = ");
			qb.appendWhereEscapeString(id);
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		ContentValues row = new ContentValues(values);
		if (code == MEMBERS) {
			row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		} else if (code == PLAYLISTS) {
			long now = System.currentTimeMillis() / 1000;
			row.put("date_added", now);
			row.put("date_modified", now);
		}
		long id = db.insert(TABLES[code], null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and returns 0, unlike the phone's MediaStore, which applies the update
		// and returns the number of rows changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the phone's MediaStore, which removes the rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == IMAGE ? "image/*" : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}
}
