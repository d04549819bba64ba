/*
 * Keeps at most one listening, connecting and connected thread and moves between them:
 * AcceptThread or ConnectThread gets a socket, connected() hands it to ConnectedThread and stops
 * the others, and a lost or failed link returns to listening. ConnectedThread reads headers in a
 * loop and dispatches them; a REPLY_OK starts SendThread, which writes through the same
 * ConnectedThread. Shared state sits in statics: ConnectionState.currentState,
 * ClientServerMode.currentMode, BluetoothActivity's sendMode and btListModelAdapter, and the list
 * models of the sending screens. Everything shown to the user goes as messages to mHandler.
 */
package com.valretec.listables.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import com.valretec.listables.Audibles;
import com.valretec.listables.Contactables;
import com.valretec.listables.Listables;
import com.valretec.listables.Pictables;
import com.valretec.listables.R;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.ClientServerMode;
import com.valretec.listables.donate.constants.ConnectionState;
import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.factories.ThumbnailFactory;
import com.valretec.listables.donate.models.BtAudioListModelAdapter;
import com.valretec.listables.donate.models.BtContacListModelAdapter;
import com.valretec.listables.donate.models.BtListModelAdapter;
import com.valretec.listables.donate.models.BtPictureListModelAdapter;
import com.valretec.listables.donate.vo.AudioVO;
import com.valretec.listables.donate.vo.BluetoothMetaVO;
import com.valretec.listables.donate.vo.ContactVO;
import com.valretec.listables.donate.vo.ListableVO;
import com.valretec.listables.donate.vo.PictureVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Runs the Bluetooth link for BluetoothActivity: listens for a connection, or makes one, then sends
 * the ticked items of the screen named by BluetoothActivity.sendMode, or receives another phone's
 * items. On the wire each message is a BluetoothMetaVO header on an object stream, followed for an
 * item by the item's VO and by fileSize raw bytes (an icon, a photo or a file). The connecting side
 * pings, waits for the reply, sends, and finishes on the receiver's final receipt (type -1).
 */
public class BluetoothConnectionService {
	private static final String TAG = "BluetoothConnectionService";
	private static final String NAME = "Listables";
	/**
	 * Both sides use this service UUID: the listener registers it and the connecting phone looks
	 * it up, so the two must match.
	 */
	private static final UUID MY_UUID = UUID.fromString("fbb089c3-6ead-4a1d-92e0-a3fef43596f7");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final Context mContext;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	/**
	 * start, connect and connected keep at most one of each thread, cancelling the old one before
	 * replacing it.
	 */
	private ConnectedThread mConnectedThread;
	/**
	 * Set when the transfer is over or the screen is leaving, so a closed link is not reported.
	 */
	public boolean stoppingIntentionally = false;

	public BluetoothConnectionService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mContext = context;
	}

	private synchronized void setState(String state) {
		// The state is a static, so getState reads the latest value from any instance; each change
		// is also posted with the state string as obj.
		ConnectionState.currentState = state;
		mHandler.obtainMessage(HandlerIDs.MESSAGE_STATE_CHANGE, -1, -1, state).sendToTarget();
	}

	public synchronized String getState() {
		return ConnectionState.currentState;
	}

	/**
	 * Listens for a connection; a listener already running is kept.
	 */
	public synchronized void start() {
		// Drops any connect attempt or open link before listening again.
		cancelConnectThreads();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(ConnectionState.LISTENING);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelConnectThreads();
		// Marked as client before the thread starts, so connected() knows to send the opening
		// ping.
		ClientServerMode.currentMode = ClientServerMode.CLIENT;
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(ConnectionState.CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Runs from ConnectThread, or from AcceptThread while it holds this lock, which is
		// reentrant. The connect thread is only forgotten, not cancelled, because its socket is
		// the one now in use.
		mConnectThread = null;
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		// Stops listening, so no second phone is accepted while this link is open.
		cancelAcceptThread();
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			Log.e(TAG, "streams not opened", e);
			// Without streams the link is unusable, so the service listens again.
			start();
			return;
		}
		// Started before the ping below, so the reply is read.
		mConnectedThread.start();

		post(HandlerIDs.MESSAGE_DEVICE_NAME, Keys.DEVICE_NAME, device.getName());
		setState(ConnectionState.CONNECTED);

		// The connecting side asks whether the other phone is ready; its reply starts the transfer.
		if (ClientServerMode.CLIENT.equals(ClientServerMode.currentMode)) {
			// Sent with TRANSFER_ITEM but TYPE_PING; the receiver checks the type first, so it is
			// taken as a ping and no item is read.
			write(meta(BluetoothMetaVO.TRANSFER_ITEM, BluetoothMetaVO.TYPE_PING, 0), null, null);
		}
	}

	public synchronized void stop() {
		cancelConnectThreads();
		cancelAcceptThread();
		// Unlike start, this leaves no listener running.
		setState(ConnectionState.NONE);
	}

	private void cancelConnectThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void cancelAcceptThread() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	/**
	 * A link that drops without being stopped is reported, and the service listens again.
	 */
	public void connectionLost() {
		// Ignored while stopping on purpose or when no link was up, for example when the socket
		// closes after FINISH_UP.
		if (stoppingIntentionally || !ConnectionState.CONNECTED.equals(getState())) {
			return;
		}
		post(HandlerIDs.MESSAGE_TOAST, Keys.TOAST, mContext.getString(R.string.connection_lost));
		// Listening again lets the other phone reach this one again.
		start();
	}

	private void connectionFailed() {
		mHandler.obtainMessage(HandlerIDs.MESSAGE_UNABLE_TO_CONNECT).sendToTarget();
		// The failure is reported first, then this phone listens so it can still be reached.
		start();
	}

	/**
	 * Message what carries one string in its data, as the activity reads the toast and device name.
	 */
	private void post(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Tells the sender that the item of this type and id has arrived; type -1 ends the transfer.
	 */
	public void sendConfirmReceipt(int type, int id) {
		// numberItems stays 0; the item's id travels in vo.id.
		BluetoothMetaVO vo = meta(BluetoothMetaVO.RECEIPT_OK, type, 0);
		vo.id = id;
		write(vo, null, null);
	}

	public void sendReply(int code) {
		// The code travels as commandCode with TYPE_REPLY; a REPLY_OK makes the other side start
		// SendThread.
		write(meta(code, BluetoothMetaVO.TYPE_REPLY, 0), null, null);
	}

	private static BluetoothMetaVO meta(int command, int type, int numberItems) {
		BluetoothMetaVO vo = new BluetoothMetaVO();
		vo.commandCode = command;
		vo.type = type;
		vo.numberItems = numberItems;
		return vo;
	}

	private void write(BluetoothMetaVO meta, Serializable item, InputStream data) {
		ConnectedThread r;
		// Only the lookup is locked; the write runs outside the service lock, under the
		// ConnectedThread's own lock. With no link, nothing is sent.
		synchronized (this) {
			r = mConnectedThread;
		}
		if (r != null) {
			r.write(meta, item, data);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;
		private volatile boolean cancelled = false;

		public void run() {
			setName("AcceptThread");
			try {
				// accept blocks until a phone connects or cancel closes the server socket, which
				// ends accept with an IOException that is only logged.
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
				BluetoothSocket socket = mmServerSocket.accept();
				synchronized (BluetoothConnectionService.this) {
					// Checked under the service lock, so a cancel that races the accept does not
					// hand the socket over.
					if (!cancelled) {
						ClientServerMode.currentMode = ClientServerMode.SERVER;
						// Cleared before connected(), so the cancelAcceptThread there does not
						// close the server socket under this thread; it is closed below after the
						// hand-over, so each listen takes one connection.
						mAcceptThread = null;
						connected(socket, socket.getRemoteDevice());
					}
				}
				mmServerSocket.close();
			} catch (IOException e) {
				Log.d(TAG, "accept ended: " + e.getMessage());
			}
		}

		public void cancel() {
			cancelled = true;
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close of server failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			setName("ConnectThread");
			// A running discovery slows the connect, so it is stopped first.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				// Blocks until the link is made or fails.
				mmSocket.connect();
			} catch (IOException e) {
				// The failed socket is closed before the failure is reported and listening
				// restarts.
				cancel();
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close of connect socket failed", e);
			}
		}
	}

	/**
	 * Reads the other phone's messages and answers them; writes are shared with the sending thread
	 * and the activity's receipts.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final ObjectOutputStream mmOutStream;
		private final InputStream mmRawIn;
		/**
		 * receipts counts receipts from the other phone while sending; received counts items taken
		 * in and is reset at each START_TRANSFER.
		 */
		private int receipts = 0;
		private int received = 0;
		/**
		 * Target folder for received pictures and music, set by startReceiving and read by
		 * saveFile.
		 */
		private File folder;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			// ObjectOutputStream writes its header on construction; the flush sends it now,
			// because the other side's ObjectInputStream constructor waits for that header.
			mmOutStream = new ObjectOutputStream(socket.getOutputStream());
			mmOutStream.flush();
			// The ObjectInputStream is made in run instead, since its constructor blocks until the
			// peer's header arrives and connected() would wait under the service lock.
			mmRawIn = socket.getInputStream();
		}

		public void run() {
			setName("ConnectedThread");
			try {
				ObjectInputStream in = new ObjectInputStream(mmRawIn);
				// The loop ends only by an exception, such as the socket being closed by cancel or
				// by the other phone; connectionLost then decides whether to report it.
				while (true) {
					BluetoothMetaVO meta = (BluetoothMetaVO) in.readObject();
					handle(meta, in);
				}
			} catch (Exception e) {
				Log.d(TAG, "link closed: " + e);
				connectionLost();
			}
		}

		private void handle(BluetoothMetaVO meta, ObjectInputStream in) throws Exception {
			// The type is checked before the command, which is why the ping's TRANSFER_ITEM code
			// never reaches receiveItem.
			if (meta.type == BluetoothMetaVO.TYPE_PING) {
				mHandler.obtainMessage(HandlerIDs.MESSAGE_PING).sendToTarget();
			} else if (meta.type == BluetoothMetaVO.TYPE_REPLY && meta.commandCode == BluetoothMetaVO.REPLY_OK) {
				new SendThread().start();
			} else if (meta.commandCode == BluetoothMetaVO.RECEIPT_OK) {
				// A receipt of type -1 ends the transfer; any other receipt moves the progress, so
				// the third one sends arg1 = 3.
				if (meta.type == -1) {
					stoppingIntentionally = true;
					mHandler.obtainMessage(HandlerIDs.FINISH_UP).sendToTarget();
				} else {
					mHandler.obtainMessage(HandlerIDs.MESSAGE_SET_PROGRESS, ++receipts, -1).sendToTarget();
				}
			} else if (meta.commandCode == BluetoothMetaVO.START_TRANSFER) {
				startReceiving(meta);
			} else if (meta.commandCode == BluetoothMetaVO.TRANSFER_ITEM) {
				// Reads the item object and then exactly fileSize raw bytes, the order write sends
				// them in.
				receiveItem(meta, in.readObject(), readBytes(meta, in));
				mHandler.obtainMessage(HandlerIDs.MESSAGE_SET_PROGRESS, ++received, -1).sendToTarget();
			}
		}

		private void startReceiving(BluetoothMetaVO meta) {
			BaseAdapter adapter = null;
			int mode = 0;
			// Received files go under <external storage>/<app_name>/<folder>.
			File root = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.app_name));
			switch (meta.type) {
			case BluetoothMetaVO.TYPE_APPLIST:
				adapter = new BtListModelAdapter(mContext);
				mode = BluetoothReceiveMode.APPS;
				break;
			case BluetoothMetaVO.TYPE_CONTACT:
				adapter = new BtContacListModelAdapter(mContext);
				mode = BluetoothReceiveMode.CONTACTS;
				break;
			case BluetoothMetaVO.TYPE_FILE:
				adapter = new BtPictureListModelAdapter(mContext);
				folder = new File(root, mContext.getString(R.string.folder_images));
				mode = BluetoothReceiveMode.IMAGE;
				break;
			case BluetoothMetaVO.TYPE_MUSIC:
				BtAudioListModelAdapter audio = new BtAudioListModelAdapter(mContext);
				audio.reset();
				adapter = audio;
				folder = new File(root, mContext.getString(R.string.folder_music));
				mode = BluetoothReceiveMode.MUSIC;
				break;
			}
			// Only the picture and music cases set folder; mkdirs creates it with any missing
			// parents.
			if (folder != null) {
				folder.mkdirs();
			}
			received = 0;
			// Published in BluetoothActivity's static before the messages below, so the activity
			// finds the adapter when it handles them.
			BluetoothActivity.btListModelAdapter = adapter;
			// The receive mode value itself is the message code.
			mHandler.obtainMessage(mode).sendToTarget();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_SHOW_PROGRESS_DIALOG).sendToTarget();
			mHandler.obtainMessage(HandlerIDs.SET_PROG_DIALOG_TITLE, mContext.getString(R.string.bt_receiving_progress_dialog_title)).sendToTarget();
			// The item count from the header becomes the progress bar's maximum.
			mHandler.obtainMessage(HandlerIDs.MESSAGE_SET_PROGRESS_MAX, meta.numberItems, -1).sendToTarget();
		}

		private byte[] readBytes(BluetoothMetaVO meta, ObjectInputStream in) throws IOException {
			// fileSize is cast to int; 0 gives an empty array and readFully returns at once,
			// otherwise it blocks until every byte is in.
			byte[] data = new byte[(int) meta.fileSize];
			in.readFully(data);
			return data;
		}

		private void receiveItem(BluetoothMetaVO meta, Object item, byte[] data) throws IOException {
			switch (meta.type) {
			case BluetoothMetaVO.TYPE_APPLIST:
				mHandler.obtainMessage(HandlerIDs.ADD_APP, item).sendToTarget();
				// The icon is decoded from the PNG bytes; meta.id in arg1 ties it to the app just
				// added.
				mHandler.obtainMessage(HandlerIDs.UPDATE_APP_BITMAP, meta.id, -1, BitmapFactory.decodeByteArray(data, 0, data.length)).sendToTarget();
				break;
			case BluetoothMetaVO.TYPE_CONTACT:
				mHandler.obtainMessage(HandlerIDs.ADD_CONTACT, item).sendToTarget();
				if (data.length > 0) {
					mHandler.obtainMessage(HandlerIDs.UPDATE_CONTACT_BITMAP, meta.id, -1, BitmapFactory.decodeByteArray(data, 0, data.length)).sendToTarget();
				} else {
					// Without photo bytes the receipt is sent from here at once; with a photo this
					// method sends none.
					sendConfirmReceipt(BluetoothMetaVO.TYPE_CONTACT, meta.id);
				}
				break;
			case BluetoothMetaVO.TYPE_FILE:
				mHandler.obtainMessage(HandlerIDs.ADD_PICTURE, item).sendToTarget();
				mHandler.obtainMessage(HandlerIDs.UPDATE_PICTURE_BITMAP, saveFile(meta, data)).sendToTarget();
				break;
			case BluetoothMetaVO.TYPE_MUSIC:
				// Songs go straight into the shared list; the activity is told the list changed.
				((BtAudioListModelAdapter) BluetoothActivity.btListModelAdapter).addItem((AudioVO) item);
				mHandler.obtainMessage(HandlerIDs.NOTIFY_DATA_CHANGED).sendToTarget();
				mHandler.obtainMessage(HandlerIDs.UPDATE_MUSIC_FILE, saveFile(meta, data)).sendToTarget();
				break;
			}
		}

		private String saveFile(BluetoothMetaVO meta, byte[] data) throws IOException {
			// getName drops any directory part of the sent name, so "a/b/c.jpg" is saved as c.jpg
			// in folder; a file of that name is replaced.
			File file = new File(folder, new File(meta.fileName).getName());
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return file.getAbsolutePath();
		}

		/**
		 * One header, then the item and its bytes if given, sent together.
		 */
		public synchronized void write(BluetoothMetaVO meta, Serializable item, InputStream data) {
			try {
				// The method is synchronized, so an item from SendThread and a receipt from
				// another thread never interleave on the stream.
				mmOutStream.writeObject(meta);
				if (item != null) {
					mmOutStream.writeObject(item);
				}
				if (data != null) {
					byte[] buffer = new byte[4096];
					int n;
					// Copies until read reports the end; the stream is closed here, so callers
					// hand it over.
					while ((n = data.read(buffer)) > 0) {
						mmOutStream.write(buffer, 0, n);
					}
					data.close();
				}
				mmOutStream.flush();
				// Forget what was written, so the stream keeps no reference to sent items.
				mmOutStream.reset();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close of connected socket failed", e);
			}
		}
	}

	/**
	 * Sends the ticked items of the screen that opened BluetoothActivity, with their progress.
	 */
	private class SendThread extends Thread {
		/**
		 * Runs apart from ConnectedThread, so the read loop keeps taking receipts during a long
		 * send.
		 */
		public void run() {
			setName("SendThread");
			switch (BluetoothActivity.sendMode) {
			case BluetoothSendMode.APPS: {
				// Each item's index in the ticked list is its id, which comes back in the
				// receipts.
				List<ListableVO> apps = Listables.getListModelAdapter().getSelectedAsList();
				begin(BluetoothMetaVO.TYPE_APPLIST, apps.size());
				for (int i = 0; i < apps.size(); i++) {
					sendItem(BluetoothMetaVO.TYPE_APPLIST, i, apps.get(i).getSerializableVO(), null,
							toPNG(drawableToBitmap(apps.get(i).icon)));
				}
				break;
			}
			case BluetoothSendMode.CONTACTS: {
				List<ContactVO> contacts = Contactables.listModel.getSelectedAsList();
				begin(BluetoothMetaVO.TYPE_CONTACT, contacts.size());
				for (int i = 0; i < contacts.size(); i++) {
					ContactVO cvo = contacts.get(i);
					// A 96 thumbnail of the contact photo; a contact without one sends zero bytes,
					// so fileSize is 0.
					Bitmap photo = ThumbnailFactory.createFromContactID((int) cvo.id, 96, mContext);
					sendItem(BluetoothMetaVO.TYPE_CONTACT, i, cvo, null, photo == null ? new byte[0] : toPNG(photo));
				}
				break;
			}
			case BluetoothSendMode.IMAGE: {
				List<PictureVO> pictures = Pictables.listModel.getSelectedAsList();
				begin(BluetoothMetaVO.TYPE_FILE, pictures.size());
				for (int i = 0; i < pictures.size(); i++) {
					sendItem(BluetoothMetaVO.TYPE_FILE, i, pictures.get(i), new File(pictures.get(i).fullPath), null);
				}
				break;
			}
			case BluetoothSendMode.MUSIC: {
				List<AudioVO> songs = Audibles.listModel.getSelectedAsList();
				begin(BluetoothMetaVO.TYPE_MUSIC, songs.size());
				for (int i = 0; i < songs.size(); i++) {
					sendItem(BluetoothMetaVO.TYPE_MUSIC, i, songs.get(i), new File(songs.get(i).fullPath), null);
				}
				break;
			}
			}
		}

		private void begin(int type, int count) {
			mHandler.obtainMessage(HandlerIDs.MESSAGE_SHOW_PROGRESS_DIALOG).sendToTarget();
			mHandler.obtainMessage(HandlerIDs.SET_PROG_DIALOG_TITLE, mContext.getString(R.string.bt_sending_progress_dialog_title)).sendToTarget();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_SET_PROGRESS_MAX, count, -1).sendToTarget();
			// START_TRANSFER carries the item count in numberItems; the receiver sizes its
			// progress from it.
			write(meta(BluetoothMetaVO.START_TRANSFER, type, count), null, null);
		}

		/**
		 * A file's bytes come from the file, anything else's from bytes.
		 */
		private void sendItem(int type, int id, Serializable item, File file, byte[] bytes) {
			// Every item header says numberItems 1.
			BluetoothMetaVO vo = meta(BluetoothMetaVO.TRANSFER_ITEM, type, 1);
			vo.id = id;
			try {
				InputStream data;
				if (file != null) {
					vo.fileName = file.getName();
					// fileSize comes from the file before opening, and the receiver reads exactly
					// that many bytes.
					vo.fileSize = file.length();
					data = new FileInputStream(file);
				} else {
					vo.fileSize = bytes.length;
					data = new ByteArrayInputStream(bytes);
				}
				write(vo, item, data);
			} catch (IOException e) {
				// A file that cannot be opened is logged and skipped; the loop goes on with the
				// next item.
				Log.e(TAG, "item not sent", e);
			}
		}
	}

	private static Bitmap drawableToBitmap(Drawable d) {
		// Sides are kept at least 1, since a drawable without an intrinsic size reports -1 and a
		// bitmap needs positive sides; a 48x48 icon stays 48x48.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		return bitmap;
	}

	private static byte[] toPNG(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}
}
