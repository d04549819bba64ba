/*
 * Each Bluetooth transfer test runs in two halves. First, receiveFrom answers a live sender and
 * keeps every byte it read through Tee. Then switchPhones clears the state the two phones would
 * not share, and replay feeds those bytes to a receiver opened through acceptFrom and incoming,
 * while drainAnswers collects the receiver's replies into answers. The feeding thread, the
 * draining thread and the test thread share only that synchronized list, and the test thread polls
 * it through receipts and finalReceipt. The remaining tests cover device listing, a dropped link,
 * missing hardware and a refused enable prompt.
 */
package com.valretec.listables;

import static com.valretec.listables.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valretec.listables.activities.InstructionActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.constants.ConnectionState;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.models.BtPictureListModelAdapter;
import com.valretec.listables.donate.vo.AppObjectVO;
import com.valretec.listables.donate.vo.AudioVO;
import com.valretec.listables.donate.vo.BluetoothMetaVO;
import com.valretec.listables.donate.vo.ContactVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A sending BluetoothActivity talks to the test, which plays the other phone in the service's own
 * protocol and records what was sent; a receiving BluetoothActivity is then fed that recording.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {
	/**
	 * receiveFrom asks the peer for a socket on this UUID and treats that socket's streams as the
	 * sender's traffic, so it has to be the service the app connects on.
	 */
	private static final UUID SERVICE = UUID.fromString("fbb089c3-6ead-4a1d-92e0-a3fef43596f7");
	private InstructionActivity home;
	private BluetoothAdapter adapter;
	/**
	 * The only bonded device. The sender connects to it, and replay and the lost-link test have it
	 * connect to the receiver.
	 */
	private BluetoothDevice peer;
	/** What the receiving phone sent back: its reply and receipts. */
	private final List<BluetoothMetaVO> answers = Collections.synchronizedList(new ArrayList<BluetoothMetaVO>());

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		adapter = BluetoothAdapter.getDefaultAdapter();
		peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Other phone");
		shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
		shadowOf(adapter).setEnabled(true);
		home = home();
	}

	/** Taps Connect on the first device row, as the user would. */
	private static void connect(BluetoothActivity sender) {
		// measure and layout give the ListView real rows; without them getChildAt(0) has nothing
		// to return and the click cannot happen.
		ListView devices = (ListView) sender.findViewById(R.id.bt_device_list_view);
		devices.measure(0, 0);
		devices.layout(0, 0, 480, 2000);
		devices.getChildAt(0).findViewById(R.id.bt_connect_device_button).performClick();
	}

	/**
	 * Reads a socket's pipe, waiting out the moments when the thread that last wrote to it has
	 * ended and the next has not begun; copies every byte read, so a stream can be replayed.
	 */
	private static class Tee extends FilterInputStream {
		/**
		 * Grows with every byte read and is never cleared; receiveFrom returns it as the
		 * recording.
		 */
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();

		Tee(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			// Goes through the array read so that single bytes are also copied and retried; a -1
			// from below is passed on as end of stream.
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			// Gives up on the 502nd consecutive IOException (tries 0 to 501), after about 501
			// sleeps of 20 ms, or roughly ten seconds.
			for (int tries = 0;; tries++) {
				try {
					int n = super.read(buf, off, len);
					// Only positive counts are copied; 0 and -1 are returned unchanged.
					if (n > 0) {
						copy.write(buf, off, n);
					}
					return n;
				} catch (IOException e) {
					if (tries > 500) {
						throw e;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException stop) {
						// An interrupt during the wait ends the retries with the original
						// IOException, not the InterruptedException.
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Plays the receiving phone for a sender: answers the ping, reads every item, confirms each one
	 * and then the whole transfer. Returns the sender's stream and the items it sent.
	 */
	private byte[] receiveFrom(BluetoothActivity sender, List<Object> items) throws Exception {
		// The steps follow the sender's order: ping, OK reply, a start message with numberItems,
		// then for each item a meta object, the item itself and fileSize raw bytes, each answered
		// by a typed receipt. The sequence ends with a final receipt of type -1.
		connect(sender);
		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(SERVICE);
		Tee tee = new Tee(shadowOf(socket).getOutputStreamSink());
		// The ObjectInputStream constructor reads the sender's stream header, so it blocks until
		// the sender has begun writing.
		ObjectInputStream in = new ObjectInputStream(tee);
		ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		assertEquals(BluetoothMetaVO.TYPE_PING, ((BluetoothMetaVO) in.readObject()).type);
		out.writeObject(meta(BluetoothMetaVO.REPLY_OK, BluetoothMetaVO.TYPE_REPLY));
		out.flush();
		BluetoothMetaVO start = (BluetoothMetaVO) in.readObject();
		assertEquals(BluetoothMetaVO.START_TRANSFER, start.commandCode);
		// For example, with numberItems 2 the loop reads two meta/item/bytes groups and sends two
		// receipts, each carrying that item's type.
		for (int i = 0; i < start.numberItems; i++) {
			BluetoothMetaVO item = (BluetoothMetaVO) in.readObject();
			items.add(in.readObject());
			// The raw file bytes are read only to move past them, but Tee still records them, so
			// the replay carries the file contents.
			in.readFully(new byte[(int) item.fileSize]);
			out.writeObject(meta(BluetoothMetaVO.RECEIPT_OK, item.type));
			out.flush();
		}
		// The final receipt is held back until the progress dialog shows every item received;
		// checking progress() for null first avoids a cast failure while another dialog is the
		// latest.
		waitFor(() -> progress() != null && progress().getProgress() == start.numberItems);
		assertEquals(start.numberItems, progress().getMax());
		// Type -1 marks the final receipt. finalReceipt looks for the same value when the roles
		// are reversed.
		out.writeObject(meta(BluetoothMetaVO.RECEIPT_OK, -1));
		out.flush();
		// The sender closes a second after the final receipt.
		waitFor(() -> {
			// Each poll moves the main looper on 1.1 s, so the delayed close is reached within one
			// poll once it is posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			return sender.isFinishing();
		});
		// The copy starts with the sender's stream header, so a fresh ObjectInputStream on the
		// receiving side can parse it.
		return tee.copy.toByteArray();
	}

	private static BluetoothMetaVO meta(int command, int type) {
		BluetoothMetaVO vo = new BluetoothMetaVO();
		vo.commandCode = command;
		vo.type = type;
		return vo;
	}

	/**
	 * Returns null unless the latest dialog is a ProgressDialog.
	 */
	private static ProgressDialog progress() {
		return ShadowDialog.getLatestDialog() instanceof ProgressDialog ? (ProgressDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** Opens Receive from home, makes the phone discoverable and lets the other phone connect. */
	private BluetoothActivity acceptFrom() throws Exception {
		// Clicking the discoverable button must start ACTION_REQUEST_DISCOVERABLE. The test sets
		// the scan mode itself and then answers with result code 300, which the countdown shows as
		// seconds. After one simulated second the countdown must read 299.
		BluetoothActivity receiver = open(home, R.id.recieve_bt_btn, BluetoothActivity.class).get();
		receiver.findViewById(R.id.button_discoverable).performClick();
		Intent ask = shadowOf(receiver).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		shadowOf(receiver).receiveResult(ask, 300, null);
		idle();
		TextView countDown = (TextView) receiver.findViewById(R.id.bt_scanning_textview);
		assertEquals("Discoverable for \n300 seconds", countDown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Discoverable for \n299 seconds", countDown.getText().toString());
		return receiver;
	}

	/** The other phone connects to the receiver's listening socket. */
	private static BluetoothSocket incoming(BluetoothActivity receiver, BluetoothDevice from) {
		// Reads the receiver's private fields by name, so renaming mBtConnService, mAcceptThread
		// or mmServerSocket breaks this helper. It waits until the accept thread holds a server
		// socket before connecting the peer.
		Object service = ReflectionHelpers.getField(receiver, "mBtConnService");
		waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mAcceptThread"), "mmServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mAcceptThread"), "mmServerSocket");
		return shadowOf(server).deviceConnected(from);
	}

	/** Feeds a recorded sender's stream to a receiver and collects what it answers. */
	private BluetoothActivity replay(byte[] recorded, int count) throws Exception {
		// The count is the number of rows btListModelAdapter must hold once the final receipt is
		// in; answers.get(0) is the receiver's reply to the recorded ping.
		BluetoothActivity receiver = acceptFrom();
		BluetoothSocket socket = incoming(receiver, peer);
		// Draining starts before any bytes are fed, so the receiver's replies are read as they are
		// written.
		drainAnswers(socket);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		Thread feed = new Thread(() -> {
			try {
				// The whole recording is written at once; the receiver's replies are collected but
				// never compared with it.
				feeder.write(recorded);
				feeder.flush();
				// The other phone stays connected until its final receipt comes.
				while (!finalReceipt()) {
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// Made a daemon so that a test failing before the final receipt does not keep the JVM
		// alive on this loop.
		feed.setDaemon(true);
		feed.start();
		waitFor(() -> finalReceipt());
		assertEquals(count, BluetoothActivity.btListModelAdapter.getCount());
		assertEquals(BluetoothMetaVO.REPLY_OK, answers.get(0).commandCode);
		assertEquals(receiver.getString(R.string.bt_receive_complete), ShadowToast.getTextOfLatestToast());
		return receiver;
	}

	/**
	 * True only when exactly one final receipt has arrived; a second would make it false.
	 */
	private boolean finalReceipt() {
		return receipts(-1) == 1;
	}

	/**
	 * Counts RECEIPT_OK answers of the given type. The list is locked while iterating because a
	 * synchronized list does not lock its own iterator.
	 */
	private int receipts(int type) {
		int count = 0;
		synchronized (answers) {
			for (BluetoothMetaVO answer : answers) {
				count += answer.commandCode == BluetoothMetaVO.RECEIPT_OK && answer.type == type ? 1 : 0;
			}
		}
		return count;
	}

	private void drainAnswers(BluetoothSocket socket) {
		// Reads answers until any exception ends the thread, whether a closed link or an object
		// that is not a BluetoothMetaVO. The Tee wrapper adds its retries to these reads.
		Thread drain = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(new Tee(shadowOf(socket).getOutputStreamSink()));
				while (true) {
					answers.add((BluetoothMetaVO) in.readObject());
				}
			} catch (Exception e) {
				// the link closed
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** Resets what the two phones would not share; the app's own statics stay as the send left them. */
	private void switchPhones() {
		// ConnectionState is static, so without this reset the receiver would start in the state
		// the send ended in. Clearing the dialog and toast shadows lets replay's toast check see
		// only the receiver's toast.
		ConnectionState.currentState = ConnectionState.NONE;
		ShadowDialog.reset();
		ShadowToast.reset();
	}

	@Test
	public void pairedDevicesAreListedAndScanAddsFoundOnes() {
		Listables apps = open(home, R.id.show_apps, Listables.class).get();
		waitFor(() -> Listables.getListModelAdapter().getCount() > 0);
		apps.findViewById(R.id.app_list_select_all).performClick();
		menu(apps, R.id.menu_send_bt);
		BluetoothActivity sender = start(apps, BluetoothActivity.class).get();
		ListView devices = (ListView) sender.findViewById(R.id.bt_device_list_view);
		assertEquals(1, devices.getCount());
		sender.findViewById(R.id.button_scan).performClick();
		idle();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertEquals(2, devices.getCount());
	}

	@Test
	public void appsGoAcrossAndSaveAllWritesAListAppsCanLoad() throws Exception {
		// Installs a second app so the list holds two entries; the first one sent is this app
		// itself.
		ListablesTest.install("com.example.zeta", "Zeta Notes", false);
		Listables apps = open(home, R.id.show_apps, Listables.class).get();
		waitFor(() -> Listables.getListModelAdapter().getCount() == 2);
		apps.findViewById(R.id.app_list_select_all).performClick();
		menu(apps, R.id.menu_send_bt);
		List<Object> sent = new ArrayList<Object>();
		byte[] recorded = receiveFrom(start(apps, BluetoothActivity.class).get(), sent);
		assertEquals("Listables", ((AppObjectVO) sent.get(0)).getName());

		switchPhones();
		BluetoothActivity receiver = replay(recorded, 2);
		// Waits for two app-list receipts, one per item, before working the received list.
		waitFor(() -> receipts(BluetoothMetaVO.TYPE_APPLIST) == 2);
		ListView list = (ListView) receiver.findViewById(R.id.bt_app_list_view);
		// Tapping row 1 must open a market search for that app's package name.
		tapRow(list, 1);
		assertEquals("market://search?q=pname:com.example.zeta", shadowOf(receiver).getNextStartedActivity().getDataString());
		receiver.findViewById(R.id.btn_save_all_apps).performClick();
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> external("Listables/Apps/My_Apps.xml").exists() && ShadowToast.getTextOfLatestToast().startsWith("My_Apps.xml"));

		// Clears the static adapter so the next apps screen starts without the list left behind by
		// the send.
		Listables.setListModelAdapter(null);
		Listables loader = open(home, R.id.show_apps, Listables.class).get();
		waitFor(() -> Listables.getListModelAdapter().getCount() == 2);
		menu(loader, R.id.menu_load);
		// Row 0 of the format dialog loads the saved list; the loaded entry at index 1 must be the
		// second app.
		tapRow(dialogList(R.id.choose_fmt_listview), 0);
		assertEquals("Zeta Notes", Listables.getListModelAdapter().getItem(1).name);
	}

	@Test
	public void contactsGoAcrossAndAddAllPutsThemInTheAddressBook() throws Exception {
		ContactsTest.addAnn();
		Contactables contacts = open(home, R.id.show_contacts, Contactables.class).get();
		waitFor(() -> Contactables.listModel.getCount() == 1);
		tapRow((ListView) contacts.findViewById(R.id.contact_list_view), 0);
		menu(contacts, MenuIDs.BT_MENU);
		List<Object> sent = new ArrayList<Object>();
		byte[] recorded = receiveFrom(start(contacts, BluetoothActivity.class).get(), sent);
		// The sent contact must carry the seeded mobile number.
		assertEquals("5551234", ((ContactVO) sent.get(0)).phoneVOList.get(0).number);

		switchPhones();
		BluetoothActivity receiver = replay(recorded, 1);
		ContactVO received = (ContactVO) BluetoothActivity.btListModelAdapter.getItem(0);
		// The photo survives the trip, so the received contact does not fall back to the default
		// icon.
		assertFalse(received.useDefaultIcon);
		tapRow((ListView) receiver.findViewById(R.id.bt_app_list_view), 0);
		Intent add = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("Ann Lee", add.getStringExtra("name"));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, add.getIntExtra("phone_type", 0));
		receiver.findViewById(R.id.btn_add_contacts).performClick();
		waitFor(() -> "Contacts added".equals(ShadowToast.getTextOfLatestToast()));
		Cursor c = receiver.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { "Ann Lee" }, null);
		// Two matches, because the sending side's contact and the one added from the transfer sit
		// in the same provider.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void songsGoAcrossIntoTheLibraryAndAddAllMakesAPlaylist() throws Exception {
		MusicTest.addSong("Blue", "Ann", "Sky", 7);
		MusicTest.addSong("Red", "Bob", "Fire", 8);
		Audibles music = open(home, R.id.btn_music, Audibles.class).get();
		waitFor(() -> Audibles.listModel.getCount() == 2);
		music.findViewById(R.id.music_list_select_all).performClick();
		menu(music, MenuIDs.BT_MENU);
		List<Object> sent = new ArrayList<Object>();
		byte[] recorded = receiveFrom(start(music, BluetoothActivity.class).get(), sent);
		// Index 1 is the second song selected.
		assertEquals("Red", ((AudioVO) sent.get(1)).name);

		switchPhones();
		BluetoothActivity receiver = replay(recorded, 2);
		// Received songs are written under Listables/Music with the bytes the sender read from its
		// own library.
		assertEquals("song Red", new String(java.nio.file.Files.readAllBytes(external("Listables/Music/Red.mp3").toPath()), "UTF-8"));
		Cursor songs = receiver.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + " = ?", new String[] { external("Listables/Music/Red.mp3").getAbsolutePath() }, null);
		assertEquals(1, songs.getCount());
		songs.close();
		tapRow((ListView) receiver.findViewById(R.id.music_list_view), 1);
		assertEquals(Uri.fromFile(external("Listables/Music/Red.mp3")), shadowOf(receiver).getNextStartedActivity().getData());
		receiver.findViewById(R.id.btn_add_playlist).performClick();
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> external("Listables/Music/Listables_Playlist.m3u").exists() && ShadowToast.getTextOfLatestToast().startsWith("Listables_Playlist"));
		// Playlist id 1 is queried; both transferred songs must be its members.
		Cursor members = receiver.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", 1),
				null, null, null, null);
		assertEquals(2, members.getCount());
		members.close();

		external("Listables/Music/Mix.m3u").mkdirs(); // a playlist file that cannot be made
		receiver.findViewById(R.id.btn_add_playlist).performClick();
		((EditText) ReflectionHelpers.getField(receiver, "fileNameInput")).setText("Mix");
		button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// For the failed playlist, only the toast's leading file name is checked.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Mix"));
	}

	@Test
	public void picturesGoAcrossAndAreListedWithThumbnails() throws Exception {
		PicturesTest.addImage("beach", 11, "Holidays");
		PictureAlbums albums = open(home, R.id.btn_images, PictureAlbums.class).get();
		waitFor(() -> PictureAlbums.listModel.getCount() == 2);
		tapRow((ListView) albums.findViewById(R.id.picture_list_view), 0);
		Pictables pictures = start(albums, Pictables.class).get();
		waitFor(() -> Pictables.listModel.getCount() == 1);
		pictures.findViewById(R.id.picture_list_select_all).performClick();
		menu(pictures, MenuIDs.BT_MENU);
		byte[] recorded = receiveFrom(start(pictures, BluetoothActivity.class).get(), new ArrayList<Object>());

		switchPhones();
		replay(recorded, 1);
		// The thumbnail is filled in later than the row itself, so the test waits for imageObj
		// before checking paths.
		waitFor(() -> ((BtPictureListModelAdapter) BluetoothActivity.btListModelAdapter).getItem(0).imageObj != null);
		assertEquals(external("Listables/Images/beach.png").getAbsolutePath(),
				((BtPictureListModelAdapter) BluetoothActivity.btListModelAdapter).getItem(0).fullPath);
		// Equal lengths show the whole image arrived, not just its metadata.
		assertEquals(external("DCIM/beach.png").length(), external("Listables/Images/beach.png").length());
	}

	@Test
	public void aLostConnectionIsReportedAndListeningResumes() throws Exception {
		BluetoothActivity receiver = acceptFrom();
		BluetoothSocket socket = incoming(receiver, peer);
		// The test waits until the service reports CONNECTED before pausing the activity.
		waitFor(() -> ConnectionState.CONNECTED.equals(ConnectionState.currentState));
		// back from another screen, the link is kept
		receiver.onPause();
		receiver.onResume();
		idle();
		assertEquals(ConnectionState.CONNECTED, ConnectionState.currentState);
		// Closing the feeder ends the receiver's input, which the service must report as a lost
		// connection before it returns to LISTENING.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> ConnectionState.LISTENING.equals(ConnectionState.currentState));
		assertEquals(home.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingBluetoothSaysSoAndCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The click only records the intent; the activity is then built from that intent and taken
		// no further than create.
		home.findViewById(R.id.recieve_bt_btn).performClick();
		// finish() in onCreate: Android goes on to onDestroy, without onStart.
		Activity bt = Robolectric.buildActivity(BluetoothActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(bt.isFinishing());
	}

	@Test
	public void refusingToTurnBluetoothOnCloses() {
		// With the adapter off, opening the receive screen must request ACTION_REQUEST_ENABLE.
		// Cancelling that request shows the leaving toast and finishes the activity.
		shadowOf(adapter).setEnabled(false);
		BluetoothActivity bt = open(home, R.id.recieve_bt_btn, BluetoothActivity.class).get();
		Intent ask = shadowOf(bt).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(bt).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(bt.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(bt.isFinishing());
	}
}
