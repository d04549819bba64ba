/*
 * Tests the picture album screen and the per-album picture screen over images inserted into the
 * shadow MediaStore. setUp writes three real 64 by 48 PNGs in two buckets, Holidays and Party, and
 * the class runs with native graphics so those files decode at their real size. Both screens keep
 * their list models in static fields, which the helpers read directly. Opening an album taps its
 * row on the album screen and starts the activity that tap launches.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.MenuIDs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
	private InstructionActivity home;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		addImage("beach", 11, "Holidays");
		addImage("cake", 22, "Party");
		addImage("sea", 11, "Holidays");
		home = home();
	}

	/** An image file under external storage, listed in the MediaStore stand-in. */
	static void addImage(String title, int bucket, String bucketName) throws Exception {
		// SIZE comes from the real file length, and each image keeps its bucket id and name, which
		// the album screen groups on.
		File file = external("DCIM/" + title + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1262649600000L);
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucket);
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private ActivityController<PictureAlbums> openAlbums() {
		ActivityController<PictureAlbums> albums = open(home, R.id.btn_images, PictureAlbums.class);
		// Three rows are expected: the All images entry plus one per bucket.
		waitFor(() -> PictureAlbums.listModel.getCount() == 3);
		return albums;
	}

	private static List<String> albums() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < PictureAlbums.listModel.getCount(); i++) {
			names.add(PictureAlbums.listModel.getItem(i).album);
		}
		return names;
	}

	private ActivityController<Pictables> openAlbum(PictureAlbums albums, int row) {
		tapRow((ListView) albums.findViewById(R.id.picture_list_view), row);
		// start() takes the activity the tapped row asked to start.
		ActivityController<Pictables> pictures = start(albums, Pictables.class);
		waitLoaded(pictures.get());
		return pictures;
	}

	private static void waitLoaded(Pictables pictures) {
		waitFor(() -> ((ViewFlipper) pictures.findViewById(R.id.view_flipper)).getDisplayedChild() == 1);
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < Pictables.listModel.getCount(); i++) {
			names.add(Pictables.listModel.getItem(i).name);
		}
		return names;
	}

	private static ListView list(Pictables pictures) {
		return (ListView) pictures.findViewById(R.id.picture_list_view);
	}

	@Test
	public void albumListStartsWithAllImagesThenOneRowPerBucket() {
		PictureAlbums albums = openAlbums().get();
		assertEquals("[All images, Holidays, Party]", albums().toString());
		// The Holidays row carries a decoded thumbnail whose width is 64.
		assertNotNull(PictureAlbums.listModel.getItem(1).imageObj);
		assertEquals(64, PictureAlbums.listModel.getItem(1).width);
	}

	@Test
	public void anAlbumWithoutAThumbnailShowsNoOtherAlbumsImage() throws Exception {
		addImage("torn", 44, "Torn");
		// Overwritten with a single byte, so torn.png no longer decodes and the Torn album has no
		// thumbnail.
		Files.write(external("DCIM/torn.png").toPath(), new byte[] { 1 });
		ListView list = (ListView) open(home, R.id.btn_images, PictureAlbums.class).get().findViewById(R.id.picture_list_view);
		waitFor(() -> PictureAlbums.listModel.getCount() == 4);
		// Row 1 (Holidays) is built fresh, then the same view is reused for row 3 (Torn); the
		// reused view must drop the Holidays image rather than keep showing it.
		View row = PictureAlbums.listModel.getView(1, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.picture_iv)).getDrawable());
		PictureAlbums.listModel.getView(3, row, list); // the same row, scrolled on to Torn
		assertNull(((ImageView) row.findViewById(R.id.picture_iv)).getDrawable());
	}

	@Test
	public void albumSearchAndRefresh() throws Exception {
		ActivityController<PictureAlbums> albums = openAlbums();
		// Album search ignores case and still works after recreate; refresh then lists every
		// bucket again, including the new Winter one.
		albums.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "party"));
		assertEquals("[Party]", albums().toString());
		albums.recreate();
		albums.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "holi"));
		assertEquals("[Holidays]", albums().toString());
		addImage("snow", 33, "Winter");
		menu(albums.get(), 4);
		waitFor(() -> PictureAlbums.listModel.getCount() == 4);
		assertEquals("[All images, Holidays, Party, Winter]", albums().toString());
	}

	@Test
	public void aSearchWhileAlbumsLoadOrOnFirstStartFindsThemAll() throws Exception {
		// Only created, so loading starts but its results are not yet applied to the list.
		PictureAlbums albums = Robolectric.buildActivity(PictureAlbums.class).create().get();
		albums.loadListThread.join(); // the albums are found, and wait on the screen's queue
		albums.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "holi"));
		// idle runs the queued load and then the search in order, leaving only Holidays.
		idle();
		assertEquals("[Holidays]", albums().toString());

		// With the static model cleared, a screen started by a search still ends with all three
		// rows.
		PictureAlbums.listModel = null;
		Robolectric.buildActivity(PictureAlbums.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "holi")).setup();
		waitFor(() -> PictureAlbums.listModel.getCount() == 3);
	}

	@Test
	public void anAlbumOpensItsImagesWithDetails() {
		Pictables pictures = openAlbum(openAlbums().get(), 1).get();
		// Row 1 is Holidays, holding beach and sea; tapping row 0 ticks it, and the row shows the
		// bucket, "64 x 48" and a size ending in B.
		assertEquals("[beach, sea]", names().toString());
		tapRow(list(pictures), 0);
		View row = list(pictures).getChildAt(0);
		assertEquals("January 5, 2010", ((TextView) row.findViewById(R.id.picture_decription_tv)).getText().toString());
		assertEquals("Holidays", ((TextView) row.findViewById(R.id.picture_album_tv)).getText().toString());
		assertEquals("64 x 48", ((TextView) row.findViewById(R.id.picture_dimensions_tv)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.picture_file_size_tv)).getText().toString().endsWith("B"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture_iv).getVisibility());
		assertTrue(Pictables.listModel.getItem(0).isChecked());
	}

	@Test
	public void allImagesListsEveryImage() {
		openAlbum(openAlbums().get(), 0);
		// Row 0, All images, lists every image across buckets.
		assertEquals("[beach, cake, sea]", names().toString());
	}

	@Test
	public void tickSelectSearchPreviewAndRefresh() throws Exception {
		ActivityController<Pictables> controller = openAlbum(openAlbums().get(), 0);
		Pictables pictures = controller.get();
		pictures.findViewById(R.id.picture_list_select_all).performClick();
		assertEquals(3, Pictables.listModel.getNumberOfSelected());
		pictures.findViewById(R.id.picture_list_select_none).performClick();
		assertEquals(0, Pictables.listModel.getNumberOfSelected());
		// "se" matches only sea; the long press then uses the filtered position, so row 0 is sea.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "se"));
		assertEquals("[sea]", names().toString());

		list(pictures).getOnItemLongClickListener().onItemLongClick(list(pictures), null, 0, 0);
		assertEquals("sea", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		pictures = controller.recreate().get();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cake"));
		assertEquals("[cake]", names().toString());

		addImage("kite", 22, "Party");
		// Kite joins Party; refresh lists the whole All images set again, with kite last.
		menu(pictures, MenuIDs.REFRESH_MENU);
		waitLoaded(pictures);
		assertEquals("[beach, cake, sea, kite]", names().toString());

		pictures.findViewById(R.id.search_btn).performClick();
		((SearchManager.OnCancelListener) ReflectionHelpers.getField(pictures.getSystemService(SearchManager.class), "mCancelListener")).onCancel();
		assertEquals(View.VISIBLE, pictures.findViewById(R.id.view_flipper).getVisibility());
	}

	@Test
	public void leavingOrRefreshingMidLoadListsEachImageOnce() {
		PictureAlbums albums = openAlbums().get();
		tapRow((ListView) albums.findViewById(R.id.picture_list_view), 0);
		ActivityController<Pictables> pictures = start(albums, Pictables.class);
		// Pausing and resuming mid-load, and two quick picks of menu item 4, must still list each
		// image once.
		pictures.pause().resume();
		waitLoaded(pictures.get());
		assertEquals("[beach, cake, sea]", names().toString());
		menu(pictures.get(), 4);
		menu(pictures.get(), 4);
		waitLoaded(pictures.get());
		assertEquals("[beach, cake, sea]", names().toString());
	}

	@Test
	public void emailsTickedImagesAsAttachments() {
		Pictables pictures = openAlbum(openAlbums().get(), 0).get();
		menu(pictures, MenuIDs.EMAIL);
		// With nothing ticked, email shows only the nothing-selected toast.
		assertEquals(pictures.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
		tapRow(list(pictures), 0);
		tapRow(list(pictures), 2);
		menu(pictures, MenuIDs.EMAIL);
		// Rows 0 and 2 are beach and sea; the started intent wraps an ACTION_SEND_MULTIPLE intent
		// whose streams point at their files in row order.
		Intent send = shadowOf(pictures).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("[beach.png, sea.png]", "[" + new File(files.get(0).getPath()).getName() + ", "
				+ new File(files.get(1).getPath()).getName() + "]");
	}

	@Test
	public void sendsTickedImagesOverBluetooth() {
		Pictables pictures = openAlbum(openAlbums().get(), 0).get();
		// Row 1 is cake; the Bluetooth menu sets the static send mode to IMAGE before
		// BluetoothActivity starts.
		tapRow(list(pictures), 1);
		menu(pictures, MenuIDs.BT_MENU);
		start(pictures, BluetoothActivity.class);
		assertEquals(BluetoothSendMode.IMAGE, BluetoothActivity.sendMode);
	}
}
