package com.valretec.listables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.anim.UIAnimations;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.constants.States;
import com.valretec.listables.donate.models.PictureListModelAdapter;
import com.valretec.listables.donate.vo.PictureVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the images of one album, or of all images, as a checkable list that can be searched,
 * emailed or sent over Bluetooth. The list model is static, so it survives this activity being
 * recreated and is reused while the album ID stays the same.
 */
public class Pictables extends Activity {
	/**
	 * Debugging
	 */
	private static final String TAG = "Pictables";

	/** Set this to false for release builds */
	private static final boolean GLOBAL_DEBUG = false;

	/**
	 * Tied to GLOBAL_DEBUG. LOCAL_DEBUG below is separate and always true, so the per-item debug
	 * logs run in every build.
	 */
	private static final boolean D = GLOBAL_DEBUG ? true : false;

	private static final boolean LOCAL_DEBUG = true;

	/**
	 * List
	 */
	public static PictureListModelAdapter listModel = null;

	private ListView mLView = null;

	private int albumID;
	private Context context;

	private ViewFlipper viewFlipper;

	private Button searchBtn, selectAllBtn, selectNoneBtn;
	private View bottomBar;
	private TextView loadingTextView;
	private String itemCount = "";
	private String currentState = States.NONE;
	/**
	 * Unfiltered copy taken on the first search, so every later search filters the full list
	 * rather than the previous results. Static like listModel, so a recreated activity keeps it.
	 * Each new load clears it.
	 */
	private static PictureListModelAdapter fullListAdapter;
	protected Thread loadListThread;

	/**
	 * Handler for interacting with the list async
	 */
	protected static final int UPDATE_PROGRESS_DIALOG = 10;
	protected static final int LIST_LOADED = 11;
	protected static final int LIST_TOTAL = 12;

	/**
	 * activity create
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		context = this;
		setContentView(R.layout.picture_listview_layout);
		selectAllBtn = (Button) findViewById(R.id.picture_list_select_all);
		selectNoneBtn = (Button) findViewById(R.id.picture_list_select_none);
		searchBtn = (Button) findViewById(R.id.search_btn);
		bottomBar = findViewById(R.id.bottom_control_bar);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		loadingTextView = (TextView) this.findViewById(R.id.loading_text_view);
		viewFlipper.setInAnimation(UIAnimations.inSlideAnim());
		viewFlipper.setOutAnimation(UIAnimations.outSlideAnim());
		viewFlipper.setAnimateFirstView(true);
		// Get the intent, and handle it
		handleIntent(getIntent());

		// Get the searchmanager service
		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchManager.OnCancelListener searchCancelListener = new SearchManager.OnCancelListener() {

			public void onCancel() {
				selectAllBtn.setVisibility(View.VISIBLE);
				selectNoneBtn.setVisibility(View.VISIBLE);
				viewFlipper.setVisibility(View.VISIBLE);
				bottomBar.requestLayout();
			}
		};

		View.OnClickListener searchBtnListener = new View.OnClickListener() {

			public void onClick(View v) {
				// Execute search as if the user clicked the search button
				Pictables.this.onSearchRequested();

			}
		};

		View.OnClickListener listenerSelectAll = new View.OnClickListener() {

			public void onClick(View v) {
				selectAll();

			}
		};
		View.OnClickListener listenerSelectNone = new View.OnClickListener() {

			public void onClick(View v) {
				selectNone();

			}
		};

		selectNoneBtn.setOnClickListener(listenerSelectNone);
		selectAllBtn.setOnClickListener(listenerSelectAll);
		searchBtn.setOnClickListener(searchBtnListener);
		sm.setOnCancelListener(searchCancelListener);
		// Setup list listeners
		mLView.setOnItemClickListener(myClickListener);
		mLView.setOnItemLongClickListener(myLongClickListener);

	}

	/**
	 * hides the buttons on the search action, hides them due to moving the
	 * ListView up in order to place the search input box.
	 * 
	 */
	@Override
	public boolean onSearchRequested() {
		selectAllBtn.setVisibility(View.GONE);
		selectNoneBtn.setVisibility(View.GONE);
		viewFlipper.setVisibility(View.GONE);
		return super.onSearchRequested();
	}

	/**
	 * handle of intent triggered from onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MenuIDs.EMAIL, 0, R.string.menu_email).setIcon(
				R.drawable.email);

		menu.add(0, MenuIDs.BT_MENU, 0, R.string.menu_send_bt)
				.setIcon(R.drawable.bt_icon);

		menu.add(0, MenuIDs.REFRESH_MENU, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// GET Latest Prefs
		getLatestPrefs();
		// Switch menu item
		switch (item.getItemId()) {

		case MenuIDs.EMAIL:
			if (listModel.getNumberOfSelected() > 0) {
				sendEmail();
			} else {
				Toast.makeText(this, R.string.toast_nothing_selected,
						Toast.LENGTH_LONG).show();
			}
			break;

		case MenuIDs.SAVE_PLS:
			if (listModel.getNumberOfSelected() > 0) {
				writeFileToSD();
				Toast.makeText(this,
						"Listables_Playlist.m3u saved to Listables/Music folder",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.toast_nothing_selected,
						Toast.LENGTH_LONG).show();
			}
			break;

		case MenuIDs.BT_MENU:

			if (listModel.getNumberOfSelected() > 0) {
				launchBTIntent();
			} else {
				Toast.makeText(this, R.string.toast_nothing_selected,
						Toast.LENGTH_LONG).show();
			}
			break;

		case MenuIDs.REFRESH_MENU:
			refresh();
			break;

		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Activity Resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A load that onPause stopped starts over.
		if (loadListThread == null && listModel != null && currentState.equals(States.NONE)) {
			refresh();
		}
	}

	/**
	 * Activity Pause
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Clears the intent, so a later handleIntent(getIntent()) returns at once instead of
		// handling the same action again. refresh() sets a fresh intent before it calls onCreate.
		setIntent(null);

		if (loadListThread != null) {
			// Stopping is cooperative: the loader posts no more rows and no LIST_LOADED, so the
			// view stays in the loading state, and onResume loads the list again.
			if (loadListThread.isAlive()) {
				if (LOCAL_DEBUG)
					Log.d(TAG, "Killing load....");
				((LoadListThread) loadListThread).setShouldRun(false);
				loadListThread = null;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * ListView Click Listener
	 */
	public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			PictureVO vo = listModel.getItem(position);
			vo.setChecked(!vo.isChecked());
			listModel.notifyDataSetChanged();
			if (LOCAL_DEBUG)
				Log.d(TAG, "onItemClick: name: " + vo.name);
		}
	};
	/**
	 * Returning true consumes the long press, so it does not tick the item too.
	 */
	public AdapterView.OnItemLongClickListener myLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			PictureVO vo = listModel.getItem(position);
			showLongClickDialog(vo);
			return true;
		}
	};

	/**
	 * Show a dialog for longclick on image in the listview dialog shows the
	 * thumbnail with title.
	 * 
	 * @param vo
	 *            - the picture to show
	 */
	private void showLongClickDialog(PictureVO vo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ImageView imageView = new ImageView(this);
		imageView.setPadding(5, 5, 5, 5);
		builder.setTitle(vo.name);
		builder.setIcon(R.drawable.all_images);
		builder.setView(imageView);
		// The bitmap already on the item is the fallback if loading the MINI_KIND thumbnail runs
		// out of memory.
		Bitmap bmp = vo.imageObj;

		try {
			bmp = Thumbnails.getThumbnail(getContentResolver(), vo.id,
					Thumbnails.MINI_KIND, null);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Log.e(TAG, "out of memory on longclick.... wtfs");

		}

		imageView.setImageBitmap(bmp);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * handles the bottom textview bar as the list is being loaded.
	 */
	private void updateLoadingText() {
		// Shows progress as count/total, e.g. 37 of 120 gives "<loading text> 37/120". The total
		// stays empty until the LIST_TOTAL message arrives.
		loadingTextView.setText(getString(R.string.loading_generic) + " "
				+ listModel.getCount() + "/" + itemCount);

	}

	/**
	 * Handle the intents and proces them for this activity
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {

		if (intent == null)
			return;

		// If it's a search, do a query on the search term
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Set the query
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			// Show all the buttons again
			selectAllBtn.setVisibility(View.VISIBLE);
			selectNoneBtn.setVisibility(View.VISIBLE);
			viewFlipper.setVisibility(View.VISIBLE);
			bottomBar.requestLayout();
			// do search
			doMySearch(queryString);
		} else if (Keys.ACTION_START.equals(intent.getAction())) {// if we are first
																// starting up

			// get extras
			albumID = intent.getIntExtra(Keys.ALBUM_ID, -1);
			// If we have no model, go ahead and load
			if (listModel == null) {

				// load model
				listModel = new PictureListModelAdapter(this);
				listModel.albumID = albumID;
				// Get ListView
				mLView = (ListView) this.findViewById(R.id.picture_list_view);
				mLView.setAdapter(listModel);
				mLView.setItemsCanFocus(true);

				// No model yet. Load it.
				setState(States.NONE);
				loadList();

			} else if (listModel.albumID == albumID) {// We have a cached model
														// for this albumID Show
														// it.

				// Get ListView
				mLView = (ListView) this.findViewById(R.id.picture_list_view);
				mLView.setAdapter(listModel);
				mLView.setItemsCanFocus(true);

				// We have a cached model. Show it.
				setState(States.LOADED);

			} else {// We have a cached model but it's for a diff albumID than
					// the one we are trying to load.
				listModel = new PictureListModelAdapter(this);
				listModel.albumID = albumID;
				// Get ListView
				mLView = (ListView) this.findViewById(R.id.picture_list_view);
				mLView.setAdapter(listModel);
				mLView.setItemsCanFocus(true);

				// Load the model for the new albumID.
				setState(States.NONE);
				loadList();
			}

		}
	}

	/**
	 * Given a querystring, programattically do search on the list and return
	 * results in the adapter
	 * 
	 * @param query
	 */
	private void doMySearch(String query) {
		// Clears any checks before the list is filtered.
		selectNone();// deselect any checked items

		// cache the full list
		if (fullListAdapter == null)
			fullListAdapter = (PictureListModelAdapter) listModel.clone();

		// Clear the current list
		listModel.reset();

		// Clean up query
		query = query.trim().toLowerCase();
		// Pattern.quote makes characters such as "." or "*" in the query match literally instead
		// of acting as regex syntax.
		Pattern p = Pattern.compile(Pattern.quote(query),
				Pattern.CASE_INSENSITIVE);

		// A single matcher is reused and reset for each item, so no new matcher is created per
		// row.
		Matcher m = p.matcher("");

		int len = fullListAdapter.getCount();
		if (LOCAL_DEBUG)
			Log.d(TAG, "fullListAdapter length:" + len);

		for (int i = 0; i < len; i++) {

			try {
				PictureVO vo = fullListAdapter.getItem(i);

				// Check for null values
				String name = " ", album = " ", description = " ", date = " ";

				if (vo.name != null && vo.name != "")
					name = vo.name;
				if (vo.album != null && vo.album != "")
					album = vo.album;
				if (vo.description != null && vo.description != "")
					description = vo.description;
				if (vo.date != null && vo.date != "")
					date = vo.date;

				// Append strings together to be matched
				String matchString = name + " " + album.toLowerCase() + " "
						+ description.toLowerCase() + " " + date.toLowerCase();
				// Set to matcher
				m.reset(matchString);

				// If we have a match, append the match to the list
				if (m.find()) {
					listModel.addItem(vo);
					listModel.notifyDataSetChanged();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	protected void setMenuBackground() {
	}

	/**
	 * Sets the state of the ListView
	 * 
	 * @param state
	 */
	private void setState(String state) {

		currentState = state;
		Log.i(TAG, "setState()" + state + " viewFlipper.getDisplayedChild ( ) "
				+ viewFlipper.getDisplayedChild());
		// Child 0 is the loading view and child 1 is the list. showNext() toggles between the two,
		// so it is called only from the opposite child, which makes repeated calls with the same
		// state do nothing.
		if (state.equals(States.NONE)) {// not loaded state

			if (viewFlipper.getDisplayedChild() == 1) {
				Log
						.i(
								TAG,
								"setState() showing next loaded 1 -> 0 "
										+ viewFlipper.getDisplayedChild());
				viewFlipper.showNext();
			}

			// disable search here
			searchBtn.setVisibility(Button.INVISIBLE);
		} else if (state.equals(States.LOADED)) {// loaded state

			if (viewFlipper.getDisplayedChild() == 0) {
				Log
						.i(
								TAG,
								"setState() showing next loaded 0 -> 1 "
										+ state
										+ "   uh"
										+ state.equals(States.LOADED));
				viewFlipper.showNext();
			}
			// enable search here
			searchBtn.startAnimation(UIAnimations.inSlideAnim());
			searchBtn.setVisibility(Button.VISIBLE);

		}

	}

	/**
	 * Selects None
	 */
	protected void selectNone() {
		listModel.selectNone();
		listModel.notifyDataSetChanged();
	}

	/**
	 * Selects All
	 */
	protected void selectAll() {
		listModel.selectAll();
		listModel.notifyDataSetChanged();
	}

	private void loadList() {
		// An earlier loader is stopped and its queued rows dropped, so a refresh lists each image
		// once.
		if (loadListThread != null) {
			((LoadListThread) loadListThread).setShouldRun(false);
		}
		mHandler.removeMessages(UPDATE_PROGRESS_DIALOG);
		fullListAdapter = null;
		loadListThread = new LoadListThread();
		loadListThread.start();
	}

	/**
	 * Launches Bluetooth Activity Intent
	 */
	private void launchBTIntent() {
		Intent i = new Intent(this, BluetoothActivity.class);
		// These are static fields, not intent extras, so they must be set before the activity is
		// started.
		BluetoothActivity.sendMode = BluetoothSendMode.IMAGE;
		BluetoothActivity.recieveMode = BluetoothReceiveMode.NONE;
		startActivityForResult(i, 0);
	}

	
	private void getLatestPrefs() {
		getSharedPreferences(PrefsActivity.PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Creates an M3U Playlist on the SD card that has the checked files from
	 * the list.
	 */
	private void writeFileToSD() {

		String folderName = "Listables";

		File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, folderName);
		directory.mkdir();

		File subdirectory = new File(directory, "Music");
		subdirectory.mkdir();

		String filePath = "/sdcard/Listables/Music/Listables" + "_Playlist"
				+ ".m3u";
		// "utf8" is accepted as an alias of UTF-8 by Java's charset lookup.
		String UTF8 = "utf8";
		int BUFFER_SIZE = 8192;
		BufferedWriter out = null;
		try {
			out = new BufferedWriter((new OutputStreamWriter(
					new FileOutputStream(filePath), UTF8)), BUFFER_SIZE);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {

			if (root.canWrite()) {

				// grab our list
				for (int i = 0; i < listModel.getCount(); i++) {
					if (listModel.getItem(i).isChecked()) {
						PictureVO vo = listModel.getItem(i);
						// Writes one entry per line for each checked item, in list order.
						out.write(vo.fileName + "\n");
					}
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e("file write error", "Could not write file " + e.getMessage());
		}

	}

	/**
	 * Email all checked files.
	 */
	private void sendEmail() {
		ArrayList<File> fileList = new ArrayList<File>();
		File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.folder_name));
		directory.mkdir();

		// Add Contacts Folder to root
		File subdirectory = new File(directory,
				getString(R.string.contacts_folder));
		subdirectory.mkdir();

		for (int j = 0; j < listModel.getCount(); j++) {
			PictureVO vo = listModel.getItem(j);

			if (vo.isChecked()) {

				// add to List
				fileList.add(new File(vo.fullPath));
			}
		}
		Intent emailIntent = new Intent();
		// then send
		try {
			emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

			ArrayList<Parcelable> list = new ArrayList<Parcelable>();
			for (int i = 0; i < fileList.size(); i++) {
				list.add(Uri.fromFile(fileList.get(i)));
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);

		} catch (Exception e) {
			e.printStackTrace();
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.email_subject_images));

		emailIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(emailIntent,
				"Choose email \n(Gmail recommended!)"));

	}

	/**
	 * refresh the list
	 */
	public void refresh() {
		// kill the old list
		fullListAdapter = null;
		// Dropping the model makes handleIntent take the "no model" branch and start a new load
		// for the same album.
		listModel.reset();
		listModel = null;

		// Build New Intent
		Intent i = new Intent();
		i.setAction(Keys.ACTION_START);
		i.putExtra(Keys.ALBUM_ID, albumID);
		setIntent(i);
		// Reruns the whole setup with the new ActionStart intent as the current intent.
		onCreate(null);
	}

	/**
	 * Privates
	 */
	private class LoadListThread extends Thread {
		private boolean shouldRun = false;

		public LoadListThread() {
			shouldRun = true;
		}

		public void run() {

			PictureVO vo;
			ContentResolver cr = getContentResolver();

			String selectArgs = null;
			
			// restrict to the selected album, if any
			if (albumID != -1)
				selectArgs = Media.BUCKET_ID + "='" + albumID + "'";
			
			String[] projection = new String[] { ImageColumns._ID, ImageColumns.TITLE,
					ImageColumns.DATA, ImageColumns.SIZE, ImageColumns.DATE_TAKEN,
					ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.BUCKET_ID };
			Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, projection,
					selectArgs, null, null);

			int count = c.getCount();// Total number of images:

			// Send Into Handler The total number of items in the list
			mHandler.obtainMessage(LIST_TOTAL, count, -1, null).sendToTarget();

			if (c.moveToFirst()) {
				do {

					vo = new PictureVO();

					vo.id = c.getLong(c.getColumnIndex(ImageColumns._ID));
					vo.album = c.getString(c
							.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
					vo.fullPath = c.getString(c.getColumnIndex(ImageColumns.DATA));
					vo.album_id = c.getInt(c.getColumnIndex(ImageColumns.BUCKET_ID));
					vo.name = c.getString(c.getColumnIndex(ImageColumns.TITLE));
					vo.fileName = c.getString(c.getColumnIndex(ImageColumns.TITLE));
					vo.fileSize = c.getLong(c.getColumnIndex(ImageColumns.SIZE));

					// Dimensions come from the file's bounds, read without decoding its pixels.
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(vo.fullPath, bounds);
					vo.width = bounds.outWidth;
					vo.height = bounds.outHeight;

					// Date
					long dateMilliseconds = c.getLong(c
							.getColumnIndex(ImageColumns.DATE_TAKEN));
					// A long date in US format, e.g. "January 5, 2010". This text is part of what
					// the search matches against.
					DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
							Locale.US);
					String dateString = df.format(new Date(dateMilliseconds));
					vo.date = dateString;

					try {
						// Throttles loading to at most about 33 rows per second. For example, 300
						// images take at least 9 seconds.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Update Progress dialog
					synchronized (this) {
						if (shouldRun)
							mHandler.obtainMessage(UPDATE_PROGRESS_DIALOG, vo)
									.sendToTarget();
					}

				} while (c.moveToNext() && shouldRun);

			}
			c.close();
			synchronized (this) {
				if (shouldRun)
					mHandler.obtainMessage(LIST_LOADED, null).sendToTarget();
			}
		}

		public synchronized void setShouldRun(boolean shouldRun) {
			this.shouldRun = shouldRun;
		}
	}

	/**
	 * Receives the loader thread's messages and updates the list on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {
			case UPDATE_PROGRESS_DIALOG:
				PictureVO vo = (PictureVO) msg.obj;
				// Runs on the UI thread. Each message adds one row and refreshes the progress
				// text.
				listModel.addItem(vo);
				updateLoadingText();
				break;
			case LIST_LOADED:
				setState(States.LOADED);
				break;
			case LIST_TOTAL:
				itemCount = msg.arg1 + "";
				break;
			}

		}
	};

}
