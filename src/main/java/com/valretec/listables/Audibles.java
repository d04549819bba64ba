/*
 * Lists the device's audio tracks from MediaStore, lets the user check items, filter them by
 * search, preview one in a player dialog, save the checked ones as an .m3u file plus a MediaStore
 * playlist, load an existing playlist, or open the Bluetooth screen. Loading runs on worker
 * threads, which post each row to mHandler on the UI thread, and the handler appends it to the
 * static listModel. When LIST_LOADED arrives, the handler flips the view to the loaded state.
 * stopLoading has to run before any new loader starts, because it cancels the old loader, empties
 * the list and drops rows still queued. The static listModel and fullListAdapter outlive the
 * activity, so a recreated instance reuses the list instead of querying again.
 */
package com.valretec.listables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.anim.UIAnimations;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.DialogIDs;
import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.constants.States;
import com.valretec.listables.donate.factories.FormatVOFactory;
import com.valretec.listables.donate.factories.ThumbnailFactory;
import com.valretec.listables.donate.interfaces.ICancelable;
import com.valretec.listables.donate.models.AudioListModelAdapter;
import com.valretec.listables.donate.models.FormatAdapter;
import com.valretec.listables.donate.util.TimeUtil;
import com.valretec.listables.donate.vo.AudioVO;
import com.valretec.listables.donate.vo.FormatVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Audibles extends Activity {

	private static final String TAG = "Audibles";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;

	/**
	 * Total row count from the last LIST_TOTAL message, kept as text because it is only used as
	 * the denominator of the loading label.
	 */
	private String itemCount;

	/**
	 * Shared by every instance of this activity. Null means no list has been built yet. onCreate
	 * then starts a full load, handleIntent ignores searches, and refresh sets it back to null to
	 * force a rebuild.
	 */
	public static AudioListModelAdapter listModel = null;
	private ListView mLView;
	private Context context;
	/**
	 * Created for each preview dialog and released when that dialog is dismissed.
	 * UpdateMPProgressThread polls it while the dialog is open.
	 */
	private MediaPlayer mediaPlayer;

	private FormatAdapter formatAdapter;
	/**
	 * Replaced on every onCreateDialog call, so formatClickListener always dismisses the most
	 * recently built chooser.
	 */
	private Dialog formatDialog;

	/** Static like listModel, so a recreated activity still searches the full list. */
	private static AudioListModelAdapter fullListAdapter;

	/**
	 * Shown before SavePlaylistThread starts and dismissed by that thread when it finishes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Input of the most recent file-name dialog. Both the OK button and the editor action read it.
	 */
	private EditText fileNameInput;

	private UpdateMPProgressThread updateMPProgThread;

	private ProgressBar loadingProgBar;
	private ProgressBar mpProgBar;

	private Button selectAllBtn;
	private Button selectNoneBtn;
	private Button searchBtn;
	private View bottomBar;

	private ViewFlipper viewFlipper;

	private TextView loadingTextView;

	/**
	 * Holds States.NONE while loading or LOADED once a list is complete. It is saved in
	 * onSaveInstanceState and checked by onResume to decide whether to reload.
	 */
	private String currentState = States.NONE;



	/**
	 * Order matters: the restored state only moves the flipper, and handleIntent runs before the
	 * list is wired. If listModel already exists, it is reattached and marked LOADED without a new
	 * query. Otherwise a new adapter is made and loadList starts the full scan. refresh calls this
	 * again with a null bundle after clearing listModel, which rebuilds the layout and reloads.
	 */
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "--on create--" + icicle);
		super.onCreate(icicle);

		context = this;

		setContentView(R.layout.music_listview_layout);

		selectAllBtn = (Button) findViewById(R.id.music_list_select_all);
		selectNoneBtn = (Button) findViewById(R.id.music_list_select_none);
		searchBtn =(Button) findViewById(R.id.search_btn);
		bottomBar = findViewById(R.id.bottom_control_bar);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		loadingTextView = (TextView) findViewById(R.id.loading_text_view);
		loadingProgBar = (ProgressBar) findViewById(R.id.loading_progressbar);


		viewFlipper.setInAnimation(UIAnimations.inSlideAnim());
		viewFlipper.setOutAnimation(UIAnimations.outSlideAnim());

		viewFlipper.setAnimateFirstView(true);

		if(icicle != null){
			String bundleString = icicle.getString(Keys.CURRENT_STATE);
			if(bundleString != null){
				setState(bundleString);
			}
		}
		// On a first creation listModel is still null here, so a search intent that started the
		// activity is not applied.
		handleIntent(getIntent());

		//get the search manager for later use...
		final SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

		// When the system search UI is cancelled, this shows the flipper that the search button
		// hid.
		SearchManager.OnCancelListener searchCancelListener = new SearchManager.OnCancelListener(){

			public void onCancel() {
				viewFlipper.setVisibility(View.VISIBLE);
				bottomBar.requestLayout();
			}
		};

		// Hides the flipper while the search UI is up. handleIntent makes it visible again when a
		// query arrives, and the cancel listener does so when the search is abandoned.
		View.OnClickListener searchBtnListener = new View.OnClickListener(){
			public void onClick(View v) {
				viewFlipper.setVisibility(View.GONE);
				onSearchRequested();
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

		if( listModel == null ){
			listModel = new AudioListModelAdapter(this);
			mLView = (ListView) findViewById(R.id.music_list_view);
			mLView.setAdapter(listModel);
			mLView.setItemsCanFocus(true);
			loadList();
		}
		else{
			mLView = (ListView) findViewById(R.id.music_list_view);
			mLView.setAdapter(listModel);
			mLView.setItemsCanFocus(true);
			// The reused list is shown as finished, and no loader is started for it.
			currentState = States.LOADED;

			setState(currentState);
		}
		//listen
		selectNoneBtn.setOnClickListener(listenerSelectNone);
		selectAllBtn.setOnClickListener(listenerSelectAll);
		searchBtn.setOnClickListener(searchBtnListener);
		sm.setOnCancelListener(searchCancelListener);
		mLView.setOnItemClickListener(myClickListener);
		mLView.setOnItemLongClickListener(myLongClickListener);
	}

	/**
	 * Example: the user leaves during a full scan, onPause cancels and nulls loadListThread, and
	 * the state is still NONE because LIST_LOADED never came. On return all three conditions hold,
	 * so loadList resets the list and scans from the start. A finished or playlist loader keeps
	 * its reference, so it blocks this restart.
	 */
	protected void onResume() {
		Log.d(TAG,"--on resume--"+currentState);
		super.onResume();
		// A full load that onPause cancelled starts again.
		if(loadListThread == null && loadPlayListThread == null && currentState.equals(States.NONE)){
			loadList();
		}
	}

	public void onPause(){
		super.onPause();
		Log.d(TAG,"--onPause--");

		// Clears the stored intent, so a later onCreate through refresh, which passes getIntent()
		// to handleIntent, does not replay an old search.
		setIntent(null);
		// Only the full-list loader is cancelled here, and onResume starts it again. A playlist
		// load keeps running.
		if(loadListThread != null){
			// A loader that already finished keeps its reference. onResume then sees a non-null
			// thread and does not reload.
			if(loadListThread.isAlive()){
				Log.d(TAG,"Killing load....");
				((ICancelable)loadListThread).cancel();
				loadListThread = null;
			}
		}
	}

	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG,"--onDestroy--");
	}

	@Override
	protected void onNewIntent( Intent intent ){
		setIntent( intent );
		handleIntent( intent );
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle){
		Log.d(TAG,"onSaveInstanceState");
		// Lets a recreated instance restore the flipper through setState before the list is
		// reattached.
		bundle.putString(Keys.CURRENT_STATE, currentState);
		super.onSaveInstanceState(bundle);
	}

	public boolean onCreateOptionsMenu( Menu menu ){
		super.onCreateOptionsMenu( menu );
		// Four fixed entries: save, load, Bluetooth send and refresh.
		menu.add(0, MenuIDs.SAVE_PLS, 0,R.string.menu_save_playlist).setIcon(R.drawable.save);
		menu.add(0, MenuIDs.LOAD_PLAYLIST, 0,R.string.menu_load_playlist).setIcon(R.drawable.load);
		menu.add(0, MenuIDs.BT_MENU, 0, R.string.menu_send_bt).setIcon(R.drawable.bt_icon);
		menu.add(0, MenuIDs.REFRESH_MENU, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onMenuItemSelected( int featureId , MenuItem item ){
		getLatestPrefs();
		switch(item.getItemId()){
		case MenuIDs.LOAD_PLAYLIST: // load playlist
			// Removing first forces onCreateDialog to run again, so the chooser lists the
			// playlists as they are now and pauses the loader again.
			removeDialog(DialogIDs.LOAD);
			showDialog(DialogIDs.LOAD);
			break;
		case MenuIDs.SAVE_PLS: // save playlist
			// Saving and Bluetooth sending both need at least one checked item. Otherwise only a
			// toast is shown.
			if(listModel.getNumberOfSelected() > 0){
				showFileNameDialog();
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case MenuIDs.BT_MENU: // send over bluetooth
			if(listModel.getNumberOfSelected() > 0){
				launchBTIntent();
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case MenuIDs.REFRESH_MENU: // refresh
			refresh();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}


	public Dialog onCreateDialog( int id ){
		// Only DialogIDs.LOAD is configured. Any other id returns a bare Dialog with no content.
		formatDialog = new Dialog(this);
		switch(id){
		case DialogIDs.LOAD:{ // load playlist dialog
			formatDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			formatDialog.setContentView(R.layout.format_dialog_layout);
			formatDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.load);
			formatDialog.setTitle(R.string.load_file);

			setFormatAdapterContent( FormatVO.TYPE_LOAD );
			ListView lformatListView = (ListView) formatDialog.findViewById(R.id.choose_fmt_listview);
			lformatListView.setAdapter(formatAdapter);
			lformatListView.setOnItemClickListener(formatClickListener);
			formatDialog.setOnDismissListener(dissmissListener);
			// The full-list loader is paused while the playlist chooser is open. Either dismissing
			// it or picking an entry resumes the loader. The chooser is removed before each
			// showDialog(DialogIDs.LOAD), so it is built fresh, and pauses the loader, every time.
			pauseThreads();
			break;
		}

		}
		return formatDialog;
	}

	/**
	 * Touches only the full-list loader. The playlist loader's pause flag is never changed by this
	 * method or by pauseThreads.
	 */
	private void notifyThreads(){
		if(loadListThread != null){
			((ICancelable)loadListThread).unPause();
		}
	}

	private void pauseThreads(){
		if(loadListThread != null){
			((ICancelable)loadListThread).pause();
		}
	}

	/**
	 * Resumes the loader paused by opening the playlist chooser, whichever way the chooser closes.
	 */
	private DialogInterface.OnDismissListener dissmissListener = new DialogInterface.OnDismissListener(){

		public void onDismiss(DialogInterface dialog) {
			notifyThreads();
		}

	};

	/**
	 * Opens the preview player. Returning true consumes the long press, so the normal click does
	 * not also toggle the item's check.
	 */
	public AdapterView.OnItemLongClickListener myLongClickListener = new AdapterView.OnItemLongClickListener(){

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			AudioVO vo = listModel.getItem(position);
			showLongClickDialog( vo );
			return true;
		}

	};

	/**
	 *Class handles the threaded creation of the inital music list.
	 */
	protected Thread loadListThread;

	/**
	 * Scans all external audio on a background thread. pause makes it wait in 100 ms sleeps
	 * between rows, and cancel makes it stop at the next flag check. On the cancelled path it
	 * posts no LIST_LOADED.
	 */
	private class LoadMusicList extends Thread implements ICancelable{

		final ContentResolver cr;
		private boolean paused = false;
		private boolean loadMusicListshouldRun = true;

		public LoadMusicList(){
			// The resolver is captured when the thread object is built, on the caller's thread,
			// and is then used from run.
			cr = getContentResolver();
		}
		public void pause() {
			paused = true;
		}
		public void unPause() {
			paused = false;
		}
		public synchronized void cancel() {
			loadMusicListshouldRun = false;
		}

		/**
		 * Waits out any pause before the query starts. It then posts LIST_TOTAL, one
		 * UPDATE_PROGRESS_DIALOG per row, and LIST_LOADED only after every row has been walked.
		 */
		public void run(){
			while(paused){
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			setName(toString());

			String [] projection = { 
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DISPLAY_NAME,  
					MediaStore.Audio.Media.TITLE,  
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM_ID
			};

			// With no selection, this returns every row of the external audio table in the
			// provider's default order.
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			// A null cursor or an empty audio library both post ERROR_MESSAGE. That shows a non-cancelable
			// error dialog whose OK button finishes the activity.
			if(c == null){
				mHandler.obtainMessage(HandlerIDs.ERROR_MESSAGE,-1,-1,this.toString()).sendToTarget();
			}
			else{

				int count = c.getCount();
				Integer i = Integer.valueOf(count);
				if(i == null){
					mHandler.obtainMessage(HandlerIDs.ERROR_MESSAGE,-1,-1,this.toString()).sendToTarget();
				}
				else if(count <= 0){
					mHandler.obtainMessage(HandlerIDs.ERROR_MESSAGE,-1,-1,this.toString()).sendToTarget();
				}
				else{

					// arg1 carries the count. For example, 250 rows give a progress bar maximum of
					// 250 and a label ending in "/ 250".
					mHandler.obtainMessage(HandlerIDs.LIST_TOTAL,count,-1,null).sendToTarget();

					// break loadLoop jumps past the cancelled-path close/return to the normal
					// close and LIST_LOADED. Example: after the last row, moveToNext is false, so
					// the loop breaks and LIST_LOADED is posted. If the flag is cleared, the while
					// test fails, and the cursor is closed and the method returns silently.
					loadLoop:
					if(c.moveToFirst()){

						// cancel() clears this flag. It takes effect at the next check, and a
						// row is only posted while the flag is set.
						while(loadMusicListshouldRun){
							try{
								AudioVO avo = new AudioVO();

								avo.id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
								avo.name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
								avo.fileName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
								avo.fullPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
								avo.fileSize = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE));
								avo.albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
								avo.artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
								avo.duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));

								// Each track costs one extra query on the albums table to find its
								// stored cover path.
								int albumID = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
								String albumSelectArgs = MediaStore.Audio.Albums._ID+"='"+albumID+"'";
								String[] albumProjection = {MediaStore.Audio.Albums._ID , MediaStore.Audio.Albums.ALBUM_ART};

								Cursor albumCursor =
									cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
											albumProjection,
											albumSelectArgs, 
											null, 
											null);

								// A short sleep paces the scan. The cancel check after it closes
								// both open cursors before returning.
								try {
									sleep(15);
									if(loadMusicListshouldRun == false){
										c.close();
										albumCursor.close();
										return;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Only the art path is stored here, and the bitmap is decoded
								// later by showLongClickDialog. With no album row or a null path,
								// the AudioVO keeps its default icon fields.
								if(albumCursor.moveToFirst()){
									String tempAlbumArtUri = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
									if(tempAlbumArtUri != null){
										//at this point we have a stored album art url:;
										avo.useDefaultIcon = false;
										avo.hasBitmap = false;  //wait till we scroll .. or something
										avo.albumArtPath = tempAlbumArtUri;
									}
								}
								albumCursor.close();

								// cancel() locks the same thread object, so it cannot interleave
								// with this check. Once cancel returns on the UI thread, this
								// thread posts no more rows, and stopLoading's removeMessages
								// clears the ones already queued.
								synchronized(this){
									if(loadMusicListshouldRun)
										mHandler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG,avo).sendToTarget();
								}

								try {
									sleep(20);
									if(loadMusicListshouldRun == false){
										c.close();
										return;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
							// Pausing takes effect between rows, so the row in progress is still
							// posted.
							while(paused){
								try {
									sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(c.moveToNext() == false){
								break loadLoop;
							}
						}

						// cancelled while loading
						c.close();
						return;
					}

					try{
						c.close();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					// Reached only after the cursor is exhausted, which tells the handler to
					// switch to the loaded view.
					mHandler.obtainMessage(HandlerIDs.LIST_LOADED,null).sendToTarget();
				}
			}
		}
	}


	/**
	 * Handles loading of playlist by user selection of playlist to load.
	 */

	private LoadPlayListMembers loadPlayListThread;

	/**
	 * Loads one playlist's members on a background thread in the same way as LoadMusicList. The
	 * ids come from AUDIO_ID, and the rows are ordered by PLAY_ORDER. It starts with a 70 ms delay
	 * that cancellation can cut short. LIST_LOADED follows the last member, or the empty result.
	 */
	private class LoadPlayListMembers extends Thread implements ICancelable{

		final ContentResolver cr;
		private boolean loadMusicPlayListShouldRun = true;
		private boolean paused = false;
		private long playListID;

		public LoadPlayListMembers(long id){
			cr = getContentResolver();
			this.playListID = id;
		}

		public synchronized void cancel(){
			loadMusicPlayListShouldRun = false;
		}

		public void pause() {
			paused = true;
		}
		public void unPause() {
			paused = false;
		}

		public void run(){
			while(paused){
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				sleep(70);
				if(loadMusicPlayListShouldRun == false){
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Restricts the result to this playlist, on top of the per-playlist members URI.
			String selectArgs = MediaStore.Audio.Playlists.Members.PLAYLIST_ID+"='"+playListID+"'";

			String [] projection = { 
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DISPLAY_NAME,  
					MediaStore.Audio.Media.TITLE,  
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER,
					MediaStore.Audio.Playlists.Members.AUDIO_ID
			};

			// Sorting by PLAY_ORDER ascending makes the list show the tracks in the playlist's own
			// order, because the handler appends rows as they arrive.
			Cursor c = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playListID),
					projection, 
					selectArgs, 
					null, 
					MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

			int count = c.getCount();

			// A playlist of 12 members sets the progress maximum to 12 before any row is posted.
			mHandler.obtainMessage(HandlerIDs.LIST_TOTAL,count,-1,null).sendToTarget();

			// The cancel flag is checked once before the loop and then only after the sleeps
			// inside each pass.
			if(c.moveToFirst() && loadMusicPlayListShouldRun){

				do{
					try{
						AudioVO avo = new AudioVO();

						// In the members table, AUDIO_ID is the track's media id and _ID is the
						// membership row. The media id is what SavePlaylistThread later writes
						// back as AUDIO_ID.
						avo.id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
						avo.name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
						avo.fileName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
						avo.fullPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
						avo.fileSize = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE));
						avo.albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						avo.artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						avo.duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));

						int albumID = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						String albumSelectArgs = MediaStore.Audio.Albums._ID+"='"+albumID+"'";
						String[] albumProjection = {MediaStore.Audio.Albums._ID , MediaStore.Audio.Albums.ALBUM_ART};

						Cursor albumCursor =
							cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
									albumProjection,
									albumSelectArgs, 
									null, 
									null);


						// Pacing sleeps of 25 ms and 60 ms per row. A cleared flag ends the thread
						// after either one.
						try {
							sleep(25);
							if(loadMusicPlayListShouldRun == false)
								return;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if(albumCursor.moveToFirst()){
							String tempAlbumArtUri = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
							if(tempAlbumArtUri != null){
								//at this point we have a stored album art url:;
								avo.useDefaultIcon = false;
								avo.hasBitmap = false;  //wait till we scroll .. or something
								avo.albumArtPath = tempAlbumArtUri;
							}
						}
						albumCursor.close();

						// Same lock as cancel(), so no row is posted after cancel has returned.
						synchronized(this){
							if(loadMusicPlayListShouldRun)
								mHandler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG,avo).sendToTarget();
						}
						try {
							sleep(60);
							if(loadMusicPlayListShouldRun == false){
								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					while(paused){
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				while(c.moveToNext());
			}
			// Also reached for an empty playlist. The view then flips to the loaded state with an
			// empty list.
			c.close();
			mHandler.obtainMessage(HandlerIDs.LIST_LOADED,null).sendToTarget();
		}
	}


	/*
	 * Receives progress, toast and error messages from the worker threads.
	 */

	private final Handler mHandler = new Handler() {
		// This handler is created with the activity, so messages are handled on the UI thread.
		// Worker threads post here instead of touching views. Codes: ERROR_MESSAGE load failed,
		// MESSAGE_TOAST toast with obj text, LIST_TOTAL total count in arg1, UPDATE_PROGRESS_DIALOG
		// one AudioVO in obj, LIST_LOADED loading complete.
		public void handleMessage(Message msg) {

			switch(msg.what){

			case HandlerIDs.ERROR_MESSAGE:{ // loading failed
				handleError(msg.obj);
				break;
			}

			case HandlerIDs.MESSAGE_TOAST:{ // toast
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}

			case HandlerIDs.LIST_TOTAL:{ // total item count
				// Stored as text for the loading label. The bar's maximum uses the same count.
				itemCount = ""+msg.arg1;
				loadingProgBar.setMax(msg.arg1);
				break;
			}


			case HandlerIDs.UPDATE_PROGRESS_DIALOG:{ // song loaded on list

				// Rows are appended in arrival order, which follows the loader's cursor order. The
				// view is refreshed after each row.
				listModel.addItem((AudioVO)msg.obj);
				updateLoadingText();
				listModel.notifyDataSetChanged();		

				break;
			}

			case HandlerIDs.LIST_LOADED:{ // loading complete
				// Flips the flipper to the list child and slides the search button in.
				setState(States.LOADED);
				break;
			}

			}
		}
	};

	/**
	 * Progress is the current list size. For example, 40 rows of 250 set the bar to 40 and the
	 * label to the loading text followed by "40 / 250".
	 */
	private void updateLoadingText() {
		int progressCount = listModel.getCount();
		loadingProgBar.setProgress(progressCount);
		String loadingText = getString(R.string.loading_generic)+"  "+progressCount+" / "+itemCount;
		loadingTextView.setText(loadingText);
	}
	/**
	 * The dialog cannot be cancelled, so the user's only way out is OK, which finishes the
	 * activity.
	 */
	protected void handleError(Object obj) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.dialog_error_loading_music_body))
		.setTitle(this.getString(R.string.dialog_error_loading_music_title))
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}



	/**
	 * Responds when a list member is clicked on.
	 */
	public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		// Toggles the row's check flag. Checked rows are the ones the save menu requires and the
		// ones savePlaylist and SavePlaylistThread write out.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			AudioVO vo = listModel.getItem(position);
			vo.setChecked( !vo.isChecked() );
			listModel.notifyDataSetChanged();

			Log.d(TAG,"onItemClick: name: "+vo.name );
		}
	};

	/**
	 * Listens for selection in formatAdapter ListView
	 */
	private AdapterView.OnItemClickListener formatClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			FormatVO vo;
			// dismiss already fires dissmissListener, which unpauses the loader. The next call
			// repeats that.
			formatDialog.dismiss();
			notifyThreads();
			// The clicked row view's tag is read as its FormatVO.
			vo = (FormatVO) v.getTag();
			// Only entries of TYPE_LOAD, the playlists built in setFormatAdapterContent, trigger a
			// load.
			if( vo.type == FormatVO.TYPE_LOAD ) // playlist
				loadPlayList(vo);

		}
	}; 


	/**
	 * Restarts loading of music list based on a playlist selection.
	 */

	protected void loadPlayList(FormatVO vo) {
		// Serialises playlist loads. stopLoading cancels whatever is running and empties the list
		// before the new thread starts.
		synchronized( lockObject ){

			stopLoading();
			loadPlayListThread = new LoadPlayListMembers(vo.long_id);
			loadPlayListThread.start();
		}
	}

	/**
	 * Guards only loadPlayList.
	 */
	private Object lockObject = new Object();

	/**
	 * Cancels the running loaders and drops their queued rows, so that only the next load's rows
	 * arrive in the emptied list. The search backup is dropped so a later search backs up the new
	 * list instead of the old one.
	 */
	private void stopLoading(){
		if(loadListThread != null){
			((ICancelable)loadListThread).cancel();
			loadListThread = null;
		}
		if(loadPlayListThread != null){
			loadPlayListThread.cancel();
			loadPlayListThread = null;
		}
		// reset empties the visible list, and removeMessages drops rows the cancelled thread had
		// already posted but the handler had not yet applied.
		listModel.reset();
		mHandler.removeMessages(HandlerIDs.UPDATE_PROGRESS_DIALOG);
		fullListAdapter = null;
		// Returns the flipper to the loading view and hides the search button until the next
		// LIST_LOADED.
		setState(States.NONE);
	}

	private void loadList(){
		// Always starts from an empty list and a NONE state.
		stopLoading();
		loadListThread = new LoadMusicList();
		loadListThread.start();
	}

	/**
	 * Searches through the fullListAdapter and isolates those that contain query
	 * @param query
	 */

	private void doMySearch( String query ){
		selectNone();
		if(fullListAdapter == null)
			fullListAdapter = (AudioListModelAdapter) listModel.clone();	//make a full backup.. 
		
		listModel.reset();
		Matcher m = Pattern.compile( Pattern.quote(query.trim().toLowerCase()), Pattern.CASE_INSENSITIVE).matcher("");
		// Example: title "Yellow", album "Hits", artist "Beat Crew" gives "Yellow hits beat crew",
		// and the query " Beat " becomes "beat", finds a match and keeps the track.
		int len = fullListAdapter.getCount();
		
		Log.d(TAG,"fullListAdapter length:"+len);
		
		for(int i=0;i<len;i++){
			try{
				AudioVO vo = fullListAdapter.getItem(i);
				
				// Missing fields fall back to a single space, so the joined text is always built
				// from three parts.
				String name = " ";
				String albumName = " ";
				String artistsName = " ";
	
				if(vo.name != null && vo.name != "")name = vo.name;
				if(vo.albumName != null && vo.albumName != "")albumName = vo.albumName;
				if(vo.artistName !=null && vo.artistName != "")artistsName = vo.artistName;
				
				// The title is not lowercased, and CASE_INSENSITIVE still lets it match.
				m.reset(
						new StringBuilder(name).append(" ").append(
						albumName.toLowerCase()).append(" ").append(
						artistsName.toLowerCase()).toString());
				if(m.find() ){
					listModel.addItem( vo );
					listModel.notifyDataSetChanged();
				}	
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deselects all items 
	 */
	protected void selectNone(){
		listModel.selectNone();
		listModel.notifyDataSetChanged();
	}

	/**
	 * Selects all items.
	 */
	protected void selectAll(){
		listModel.selectAll();
		listModel.notifyDataSetChanged();
	}

	/**
	 * Handles the creation of the dialog box that previews a list item on long click.
	 */
	private void showLongClickDialog(final AudioVO vo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout alertView = (LinearLayout) ((LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mediaplayer_dialog_layout, null);
		builder.setTitle(vo.name);
		builder.setView(alertView);
		builder.setIcon(R.drawable.music_icon);

		// If the player cannot be created, create returns null. start() then throws inside the try
		// below, and a toast is posted while the dialog is already showing.
		mediaPlayer = MediaPlayer.create(context, Uri.parse(vo.fullPath));
		ImageView albumImageView = (ImageView) alertView.findViewById(R.id.mp_album_image_view);
		TextView artistTV = (TextView) alertView.findViewById(R.id.mp_artist_tv);
		TextView albumTV = (TextView) alertView.findViewById(R.id.mp_album_tv);
		TextView timeTV = (TextView) alertView.findViewById(R.id.mp_time_tv);
		mpProgBar = (ProgressBar) alertView.findViewById(R.id.mp_loading_progressbar);
		if(vo.useDefaultIcon == true){
			albumImageView.setImageResource(R.drawable.album_icon);
		}
		else{
			// The bitmap is decoded here, at 128, because the loaders stored only the art path.
			albumImageView.setImageBitmap( ThumbnailFactory.createWithCustomSize( vo.albumArtPath, 128) );
		}
		artistTV.setText(vo.artistName);
		albumTV.setText(vo.albumName);
		timeTV.setText( TimeUtil.millisecondsToTime( vo.duration ) );

		final AlertDialog alert = builder.create();

		// Stops the progress poller and releases the player. Each step sits in its own try, so a
		// failure in one does not skip the other.
		DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener(){

			public void onDismiss(DialogInterface dialog) {
				try{
					updateMPProgThread.stopRunning();
					updateMPProgThread = null;
				}
				catch(Exception e){
					e.printStackTrace();
				}

				try{
					mediaPlayer.stop();
					mediaPlayer.release();
					Log.d(TAG,"dialog dismissed");

				}
				catch(Exception e){
					e.printStackTrace();
				}

			}
		};


		alert.setOnDismissListener(listener);

		try{
			alert.show();

			mediaPlayer.start();

			// The previous poller was stopped when its dialog was dismissed, so only the reference
			// is dropped before a new one starts.
			if(updateMPProgThread != null )
				updateMPProgThread = null;

			updateMPProgThread = new UpdateMPProgressThread();
			updateMPProgThread.start();
		}
		catch(Exception e){
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1,-1, this.getString(R.string.toast_media_player_fail)).sendToTarget();
		}


	}

	/**
	 * Once a second, it copies the shared player's duration and position into mpProgBar until
	 * stopRunning clears its flag. Exceptions, such as reads after the player is released, are
	 * logged, and the loop goes on.
	 */
	private class UpdateMPProgressThread extends Thread{

		private boolean updateMPShouldRun = true;

		public UpdateMPProgressThread(){

		}

		public void run(){
			while(updateMPShouldRun){						
				try {
					sleep(1000);
					mpProgBar.setMax(mediaPlayer.getDuration());
					mpProgBar.setProgress(mediaPlayer.getCurrentPosition());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void stopRunning(){
			updateMPShouldRun = false;
		}
	}


	protected void setMenuBackground(){
	}

	/**
	 * The send and receive modes are set as static fields on BluetoothActivity before it starts,
	 * with request code 0.
	 */
	private void launchBTIntent(){
		Intent i = new Intent(this, com.valretec.listables.bluetooth.BluetoothActivity.class);
		BluetoothActivity.sendMode = BluetoothSendMode.MUSIC;
		BluetoothActivity.recieveMode = BluetoothReceiveMode.NONE;
		startActivityForResult(i, 0);
	}

	/**
	 * Gets the most recent settings from the preferences rep.
	 */
	private void getLatestPrefs(){
		this.getSharedPreferences(PrefsActivity.PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Builds a fresh FormatAdapter with one TYPE_LOAD entry per row of the external playlists
	 * table. A row that throws is skipped.
	 */
	private void setFormatAdapterContent(int typeLoad){
		formatAdapter = new FormatAdapter(this);

		ContentResolver cr = getContentResolver();

		String [] projection = { MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.DATE_ADDED,
				MediaStore.Audio.Playlists.DATE_MODIFIED,
				MediaStore.Audio.Playlists.DATA,
				MediaStore.Audio.Playlists.NAME};

		Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if(c.moveToFirst()){
			do{
				try{
					// Each playlist row becomes a TYPE_LOAD entry holding its name, id and modified
					// date.
					FormatVO fileFormatVO = FormatVOFactory.create(FormatVO.TYPE_LOAD, FormatVO.FORMAT_M3U_PLAYLIST, context);
					fileFormatVO.name = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME));
					fileFormatVO.long_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
					// DATE_MODIFIED is in seconds.
					long dateMilliseconds = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED)) * 1000;
					// DATE_MODIFIED in seconds is multiplied by 1000 for Date, then shown in the
					// short US-locale date style.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
					String dateString = df.format(new Date(dateMilliseconds));
					fileFormatVO.description = dateString;
					formatAdapter.addItem(fileFormatVO);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			while(c.moveToNext());
		}
		c.close();

	}

	/**
	 * IME_NULL with ACTION_UP is the key-up of Enter. The event is only read when actionId is
	 * IME_NULL. Returning true consumes every action, so the field never gets default handling.
	 */
	private EditText.OnEditorActionListener mWriteListener =
		new EditText.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, save the playlist
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String fn = fileNameInput.getText().toString();
				handleFileNameEntered(fn);
			}
			return true;
		}
	};


	private void showFileNameDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder( this );

		alert.setTitle( getString(R.string.dialog_choose_filename) );
		fileNameInput = new EditText( this );

		Date today = new Date();
		// The default name is default_playlist_filename followed by today's date as _yyyy_MM_dd.
		// Select-all-on-focus lets the user overwrite it at once.
		String dateString = (String) android.text.format.DateFormat.format("_yyyy_MM_dd", today);

		String defaultPlaylistName = getString(R.string.default_playlist_filename);

		fileNameInput.setText( 
				new StringBuilder()
				.append(defaultPlaylistName)
				.append(dateString)
				.toString() );
		fileNameInput.setMaxLines(1);
		fileNameInput.setSelectAllOnFocus(true);
		fileNameInput.setOnEditorActionListener( mWriteListener );
		alert.setView(fileNameInput);
		alert.setIcon(R.drawable.save);
		alert.setPositiveButton(
				getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String fn = fileNameInput.getText().toString();
						handleFileNameEntered(fn);
					}

				});

		alert.setNegativeButton(getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	private void showSaveProgressDialog(){

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.dialog_save_generic_title));
		progressDialog.setIcon(R.drawable.save);
		progressDialog.show();	
	}

	/**
	 * The name is passed on as typed. It becomes both the .m3u base name and the MediaStore
	 * playlist name.
	 */
	private void handleFileNameEntered(String filename){
		showSaveProgressDialog();
		SavePlaylistThread thread = new SavePlaylistThread(filename) ;
		thread.start();
	}

	/**
	 * Save playlist file based on playlist title provided by user
	 */
	private class SavePlaylistThread extends Thread{

		private String fn;
		private File playlistFile;

		public SavePlaylistThread(String fn){
			this.fn = fn;
		}

		public void run(){
			playlistFile = savePlaylist(fn);

			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Audio.Playlists.NAME, fn);
			values.put(MediaStore.Audio.Playlists.DATA, playlistFile.getAbsolutePath());

			ContentResolver cr = getContentResolver();

			Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			Log.d(TAG,uri.toString());

			String[] cols = new String[] {
					"count(*)"
			};
			// base is the first column of a count(*) query on the new playlist's URI. Member play
			// orders start from it.
			Cursor cur = cr.query(uri, cols, null, null, null);
			cur.moveToFirst();
			int base = cur.getInt(0);
			cur.close();
			// The new playlist's id is the last segment of the insert URI, parsed to a long to
			// build the members URI.
			String playlistID = uri.getLastPathSegment();
			Log.d(TAG,playlistID);

			int len = listModel.getCount();
			int position = 0;

			for(int i=0;i<len ;i++){
				if(listModel.getItem(i).isChecked())
				{
					AudioVO vo = listModel.getItem(i);

					Uri playListUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistID) );
					ContentValues songvalues = new ContentValues();

					// position advances only for checked items. Example: with base 1 and checks at
					// rows 2, 5 and 9, the play orders are 1, 2 and 3 in list order.
					songvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(""+(base+position++)));
					songvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, vo.id);
					cr.insert(playListUri, songvalues);
				}
			}
			progressDialog.dismiss();
			String toastString = fn + getSavedToString();
			// The toast goes through mHandler, so it is shown on the UI thread.
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();			
		}
	}

	/**
	 * Produces the saved_to text, then app_name, "/" and folder_music, the same folders
	 * savePlaylist writes into.
	 */
	private String getSavedToString() {
		return
			new StringBuilder()
			.append(getString(R.string.saved_to))
			.append(getString(R.string.app_name))
			.append("/")
			.append(getString(R.string.folder_music))
			.toString();
	}

	/**
	 * Writes selection to text file based on playlist title provided by user.
	 * @param fn
	 */
	private File savePlaylist( String fn ){

		// The target is <external storage>/<app_name>/<folder_music>/<fn>.m3u. mkdir results are
		// ignored, so folders that already exist are fine.
		File root = Environment.getExternalStorageDirectory();

		File directory = new File (root, getString( R.string.app_name ) );
		directory.mkdir();

		File subdirectory = new File( directory, getString( R.string.folder_music ) );
		subdirectory.mkdir();

		File myFile = new File( subdirectory,  new StringBuilder()
		.append( fn ).append( ".m3u" ).toString() );

		// "utf8" is an alias Java accepts for the UTF-8 charset.
		String UTF8 = "utf8";
		int BUFFER_SIZE = 8192;
		BufferedWriter out = null;
		try {
			// FileOutputStream without append replaces any existing file of the same name.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myFile), UTF8), BUFFER_SIZE);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {

			// Nothing is written when external storage is not writable or the file could not be
			// opened. The File is still returned and registered as the playlist's DATA path.
			if (root.canWrite() && out != null){			
				int len = listModel.getCount();
				for(int i=0;i<len;i++){
					// Each checked item adds one line holding its fileName (DISPLAY_NAME), not its
					// full path.
					if(listModel.getItem(i).isChecked()){
						AudioVO vo = listModel.getItem(i);
						out.write(vo.fileName+"\n");
					}
				}
			}
		}
		catch (IOException e) {
			Log.e("file write error", "Could not write file " + e.getMessage());
		}
		finally {
			//close out the writer;
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				Log.e("file write error", "Could not close file " + e.getMessage());
			}
		}
		return myFile;
	}


	/**
	 * Drops the search backup and the shared list, clears the intent, and reruns onCreate with no
	 * bundle. Because listModel is null, that path builds a new adapter and calls loadList.
	 */
	public void refresh(){
		fullListAdapter = null;
		listModel.reset();
		listModel = null;
		setIntent(null);
		onCreate(null);
	}

	/**
	 * NONE moves the flipper off child 1 and hides search. LOADED moves it off child 0 and slides
	 * search in. Any other value is stored but changes nothing on screen.
	 */
	private void setState( String state ){
		currentState = state;
		Log.i(TAG,"setState()"+state+" viewFlipper.getDisplayedChild ( ) "+ viewFlipper.getDisplayedChild ( ));
		if(state.equals(States.NONE)){
			if(viewFlipper.getDisplayedChild ( ) == 1){
				Log.i(TAG,"setState() showing next loaded 1 -> 0 "+ viewFlipper.getDisplayedChild ( ));
				viewFlipper.showNext();
			}
			searchBtn.setVisibility(View.INVISIBLE);
		}
		else if(state.equals(States.LOADED)){
			if(viewFlipper.getDisplayedChild ( ) == 0){
				Log.i(TAG,"setState() showing next loaded 0 -> 1 "+state +"   uh"+ state.equals(States.LOADED));
				viewFlipper.showNext();
			}
			searchBtn.startAnimation(UIAnimations.inSlideAnim());
			searchBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only ACTION_SEARCH is acted on. The query is read from SearchManager.QUERY, and the flipper
	 * that the search button hid is shown again before filtering.
	 */
	private void handleIntent( Intent intent ){
		// Before the first list exists there is nothing to search.
		if(intent != null && listModel != null)
			if(Intent.ACTION_SEARCH.equals(intent.getAction())){
				String query = intent.getStringExtra(SearchManager.QUERY);
				viewFlipper.setVisibility(View.VISIBLE);
				doMySearch(query);
			}
	}
	
}// end of class
