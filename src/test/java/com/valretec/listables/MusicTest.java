/*
 * Exercises the music screen over songs and album art inserted into the shadow MediaStore: listing
 * with details, search, song preview, playlist save and load, selection, refresh and Bluetooth.
 * Each song gets a small real file under external storage plus a MediaStore row with a fixed size
 * and duration, so the formatted values in each row are predictable. The screen's list model is a
 * static field, read directly by titles() and cleared in one test to mimic a first start.
 * Playlists are read back through the Members table to check their play order.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.vo.FormatVO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private InstructionActivity home;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		home = home();
	}

	/** A song file under external storage, listed in the MediaStore stand-in. */
	static long addSong(String title, String artist, String album, long albumId) throws Exception {
		// The file holds only a few bytes, but the row's SIZE is 2048 and DURATION 185000 ms. The
		// id parsed from the returned URI is returned; the playlist test relies on Blue, Green and
		// Red getting 1, 2 and 3.
		File file = external("Songs/" + title + ".mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("song " + title).getBytes("UTF-8"));
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Audio.Media.SIZE, 2048);
		values.put(MediaStore.Audio.Media.DURATION, 185000);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
		Uri uri = resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Writes a 40 by 40 PNG and registers it as the art of albumId.
	 */
	private static void addAlbumArt(long albumId) throws Exception {
		File art = external("art.png");
		FileOutputStream out = new FileOutputStream(art);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Albums._ID, albumId);
		values.put(MediaStore.Audio.Albums.ALBUM_ART, art.getAbsolutePath());
		resolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, values);
	}

	private void addLibrary() throws Exception {
		// Only album 7 gets art, so Blue has an icon while Green and Red (album 8) fall back to
		// the default; Ann is the artist of two songs, which the search test uses.
		addAlbumArt(7);
		addSong("Blue", "Ann", "Sky", 7);
		addSong("Green", "Bob", "Grass", 8);
		addSong("Red", "Ann", "Fire", 8);
	}

	private ActivityController<Audibles> openMusic() {
		ActivityController<Audibles> music = open(home, R.id.btn_music, Audibles.class);
		waitLoaded(music.get());
		return music;
	}

	private static void waitLoaded(Audibles music) {
		// Same rule as the other screens: loaded once the flipper shows child 1.
		waitFor(() -> ((ViewFlipper) music.findViewById(R.id.view_flipper)).getDisplayedChild() == 1);
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// listModel is static, so it survives recreate and reflects the latest search or loaded
		// playlist.
		for (int i = 0; i < Audibles.listModel.getCount(); i++) {
			titles.add(Audibles.listModel.getItem(i).name);
		}
		return titles;
	}

	private static ListView list(Audibles music) {
		return (ListView) music.findViewById(R.id.music_list_view);
	}

	@Test
	public void listsTheLibraryWithDetailsAndArt() throws Exception {
		addLibrary();
		Audibles music = openMusic().get();
		assertEquals("[Blue, Green, Red]", titles().toString());
		// Tapping row 0 (Blue) ticks it, checked at the end.
		tapRow(list(music), 0);
		android.view.View row = list(music).getChildAt(0);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.music_artist_tv)).getText().toString());
		assertEquals("Sky", ((TextView) row.findViewById(R.id.music_album_tv)).getText().toString());
		// 185000 ms is 185 s, shown as 3:05; 2048 bytes show as "2.05 kB", divided by 1000 and
		// rounded to two places.
		assertEquals("3:05", ((TextView) row.findViewById(R.id.music_time_tv)).getText().toString());
		assertEquals("2.05 kB", ((TextView) row.findViewById(R.id.music_file_size_tv)).getText().toString());
		assertNotNull(Audibles.listModel.getItem(0).iconObj);
		assertTrue(Audibles.listModel.getItem(1).useDefaultIcon);
		assertTrue(Audibles.listModel.getItem(0).isChecked());
	}

	@Test
	public void emptyLibraryShowsTheErrorAndOkCloses() {
		// No songs were added, so loading fails with an error dialog; waitFor matches its title,
		// and OK finishes the screen.
		Audibles music = open(home, R.id.btn_music, Audibles.class).get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& music.getString(R.string.dialog_error_loading_music_title)
						.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(music.isFinishing());
	}

	@Test
	public void searchMatchesTitleAlbumOrArtist() throws Exception {
		addLibrary();
		ActivityController<Audibles> music = openMusic();
		// "ann" matches the artist of Blue and Red, "grass" the album of Green, and after recreate
		// the search still works; "red" matches only the title Red.
		music.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
		assertEquals("[Blue, Red]", titles().toString());
		music.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "grass"));
		assertEquals("[Green]", titles().toString());
		music.recreate();
		music.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "red"));
		assertEquals("[Red]", titles().toString());

		// started afresh by a search, the screen lists the whole library
		Audibles.listModel = null;
		// Clearing the static model makes this instance behave as on a first start, where the
		// incoming search still ends with the whole library listed.
		Audibles fresh = Robolectric.buildActivity(Audibles.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann")).setup().get();
		waitLoaded(fresh);
		assertEquals("[Blue, Green, Red]", titles().toString());
	}

	@Test
	public void longPressPreviewsTheSong() throws Exception {
		addLibrary();
		// Every source reports 185000 ms so the shadow player can prepare; the create listener
		// keeps the player for the state checks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		Audibles music = openMusic().get();
		// The long press is consumed and opens a preview titled with the song, showing album, time
		// and art while the song plays.
		assertTrue(list(music).getOnItemLongClickListener().onItemLongClick(list(music), null, 0, 0));
		AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Blue", shadowOf(preview).getTitle());
		assertEquals("Sky", ((TextView) preview.findViewById(R.id.mp_album_tv)).getText().toString());
		assertEquals("3:05", ((TextView) preview.findViewById(R.id.mp_time_tv)).getText().toString());
		assertNotNull(((ImageView) preview.findViewById(R.id.mp_album_image_view)).getDrawable());
		assertTrue(player[0].isPlaying());
		preview.dismiss();
		// Dismissing stops playback; idle lets queued main-looper work run before the state is
		// read.
		idle();
		assertFalse(shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
	}

	private static List<Long> members(long playlistId) {
		// Returns the playlist's audio ids sorted by PLAY_ORDER, so the result follows the stored
		// order, not insertion order.
		Cursor c = resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	@Test
	public void savesTickedSongsAsAPlaylistAndLoadsItBackInPlayOrder() throws Exception {
		addLibrary();
		// "Evening", made by another music app: Red, then Blue
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, "Evening");
		Uri evening = resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		// PLAY_ORDER is 3 minus the id: Red (id 3) gets 0 and Blue (id 1) gets 2, so Red plays
		// first.
		for (long song : new long[] { 3, 1 }) {
			values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song);
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 3 - song);
			resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(evening.getLastPathSegment())), values);
		}
		ActivityController<Audibles> controller = openMusic();
		Audibles music = controller.get();
		// The search narrows the list to Blue and Red before loading; the loaded playlist then
		// replaces it in its own order.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
		menu(music, MenuIDs.LOAD_PLAYLIST);
		ListView chooser = dialogList(R.id.choose_fmt_listview);
		assertEquals(1, chooser.getAdapter().getCount());
		// The chooser row's description is the playlist's date in US short form, which is today
		// since it was made in this run.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date()),
				((FormatVO) chooser.getAdapter().getItem(0)).description);
		tapRow(chooser, 0);
		waitLoaded(music);
		assertEquals("[Red, Blue]", titles().toString());

		music.findViewById(R.id.music_list_select_all).performClick();
		// After OK on the prompt, saving writes one m3u file under Listables/Music listing file
		// names in list order, one per line with "\n" endings.
		menu(music, MenuIDs.SAVE_PLS);
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		File[] m3u = external("Listables/Music").listFiles();
		assertEquals(1, m3u.length);
		assertEquals("Red.mp3\nBlue.mp3\n", new String(Files.readAllBytes(m3u[0].toPath()), "UTF-8"));

		menu(music, MenuIDs.LOAD_PLAYLIST);
		chooser = dialogList(R.id.choose_fmt_listview);
		assertEquals(2, chooser.getAdapter().getCount());
		// Row 1 is the newly saved playlist; its members come back as ids 3 then 1, the order it
		// was saved in.
		FormatVO saved = (FormatVO) chooser.getAdapter().getItem(1);
		assertEquals("[3, 1]", members(saved.long_id).toString());
		tapRow(chooser, 0);
		menu(music, MenuIDs.LOAD_PLAYLIST); // a second pick while the first still loads
		tapRow(dialogList(R.id.choose_fmt_listview), 1);
		waitLoaded(music);
		// Two loads in a row still give each song once and unticked, and a later search filters
		// the loaded playlist.
		assertEquals("[Red, Blue]", titles().toString());
		assertEquals(0, Audibles.listModel.getNumberOfSelected());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "red"));
		assertEquals("[Red]", titles().toString());
	}

	@Test
	public void savesThePlaylistWhenItsFileCannotBeMade() throws Exception {
		addLibrary();
		Files.write(external("Listables").toPath(), new byte[0]); // a file where the folder goes
		Audibles music = openMusic().get();
		tapRow(list(music), 0);
		menu(music, MenuIDs.SAVE_PLS);
		// Saving still ends with a toast, and the new playlist reaches the MediaStore, so the load
		// chooser lists it.
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		menu(music, MenuIDs.LOAD_PLAYLIST);
		assertEquals(1, dialogList(R.id.choose_fmt_listview).getAdapter().getCount());
	}

	@Test
	public void selectAllNoneNothingTickedAndRefresh() throws Exception {
		addLibrary();
		Audibles music = openMusic().get();
		// With nothing ticked, saving shows only the nothing-selected toast.
		menu(music, MenuIDs.SAVE_PLS);
		assertEquals(music.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
		music.findViewById(R.id.music_list_select_all).performClick();
		assertEquals(3, Audibles.listModel.getNumberOfSelected());
		music.findViewById(R.id.music_list_select_none).performClick();
		assertEquals(0, Audibles.listModel.getNumberOfSelected());
		// Added after loading, so only the refresh can list Yellow, which comes last.
		addSong("Yellow", "Cy", "Sun", 9);
		menu(music, MenuIDs.REFRESH_MENU);
		waitLoaded(music);
		assertEquals("[Blue, Green, Red, Yellow]", titles().toString());
	}

	@Test
	public void leavingOrRefreshingMidLoadListsEachSongOnce() throws Exception {
		addLibrary();
		ActivityController<Audibles> music = open(home, R.id.btn_music, Audibles.class);
		// Pausing and resuming while loading must not list any song twice.
		music.pause().resume();
		waitLoaded(music.get());
		assertEquals("[Blue, Green, Red]", titles().toString());
		// Menu item 4, picked twice in a row, still leaves each song listed once.
		menu(music.get(), 4);
		menu(music.get(), 4);
		waitLoaded(music.get());
		assertEquals("[Blue, Green, Red]", titles().toString());
	}

	@Test
	public void sendsTickedSongsOverBluetooth() throws Exception {
		addLibrary();
		Audibles music = openMusic().get();
		// Ticks Green; the Bluetooth menu then sets the static send mode to MUSIC before
		// BluetoothActivity starts.
		tapRow(list(music), 1);
		menu(music, MenuIDs.BT_MENU);
		start(music, BluetoothActivity.class);
		assertEquals(BluetoothSendMode.MUSIC, BluetoothActivity.sendMode);
	}
}
