/*
 * Lists the installed applications, lets the user tick some of them and search the list, and
 * exports the ticked ones as HTML, XML, plain text, BBCode or CSV to a file, the clipboard, an
 * email chooser or a Bluetooth screen; it can also reload a list from a saved XML file. Slow work
 * runs on Thread subclasses that build strings or files and then post messages to mHandler, which
 * updates the adapter and the views on the UI thread. The adapter is held in a static field, so a
 * recreated activity reuses the loaded list instead of loading it again. setState switches a
 * ViewFlipper between a loading child and a list child and shows or hides the search button. The
 * save, email, copy and Bluetooth menu items first require at least one ticked item, and each
 * format dialog routes the user's choice to load, copy, email or a file-name prompt.
 */
package com.valretec.listables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.anim.UIAnimations;
import com.valretec.listables.donate.constants.AppListMode;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.factories.FormatVOFactory;
import com.valretec.listables.donate.factories.XMLFactory;
import com.valretec.listables.donate.models.FormatAdapter;
import com.valretec.listables.donate.models.ListModelAdapter;
import com.valretec.listables.donate.util.StringUtils;
import com.valretec.listables.donate.vo.FormatVO;
import com.valretec.listables.donate.vo.ListableVO;
import com.valretec.listables.donate.xml.XMLtoVOParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Listables extends Activity {
	private static final String TAG = "Listables";
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean D = false;
	
	/**
	 * Set to this in onCreate; WriteCSVThread and saveQRImage use it for resources and toasts from
	 * inside inner classes.
	 */
	public Context mContext;

	/**
	 * Static, so it outlives a single activity instance. onCreate loads the list only while this
	 * is null, and refresh nulls it to force a full reload. Worker threads also read it directly.
	 */
	private static ListModelAdapter listModelAdapter;
	private ListView mLView;
	/**
	 * Holds the most recent LoadAppsListThread; a new one is created on every loadList call.
	 */
	protected Thread loadListThread;

	/**
	 * Most processes are placed into a loading thread so we can safely update the UI.
	 * We perform the work in a worker thread then send a message to this handler
	 * to then perform the UI work.
	 */
	private final Handler mHandler = new Handler() {
		// The handler is built during activity construction, so these cases run on the UI thread,
		// where it is safe to change the adapter and the views.
		@Override
		public void handleMessage(Message msg) {
			// Handle updates in incoming messages
			switch (msg.what) {
			case HandlerIDs.MESSAGE_TOAST: // toast
				// msg.obj must be non-null, because its toString() is the toast text.
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case HandlerIDs.UPDATE_PROGRESS_DIALOG: // add app
				// One message arrives per kept app from LoadAppsListThread, so the list grows
				// visibly while the "n/total" loading text counts up.
				getListModelAdapter().addItem((ListableVO) msg.obj);
				getListModelAdapter().notifyDataSetChanged();
				updateLoadingText();
				break;
			case HandlerIDs.LIST_LOADED: // sort apps
				// Sorting waits for this final message; because the handler processes messages in
				// the order they were sent, every added item is already in the adapter.
				getListModelAdapter().sortAlphabetically();
				getListModelAdapter().notifyDataSetChanged();
				setState(STATE_LOADED);
				break;
			case HandlerIDs.LIST_TOTAL:
				// An arg1 of -1 means no total is known. loadFile sends -1, so the loading text
				// reads "…/unknown".
				if (msg.arg1 == -1) {
					itemCount = "unknown";
				} else {
					// For example, arg1 87 is stored as the string "87" for updateLoadingText.
					itemCount = msg.arg1 + "";
				}
				break;
			case HandlerIDs.SHOW_QR_DIALOG:
				// generateQR posts an AlertDialog.Builder from its worker thread, so the dialog is
				// created and shown here on the UI thread.
				AlertDialog alert = ((AlertDialog.Builder) msg.obj).create();
				alert.show();
				break;
			}
		}
	};
	private View bottomBar;

	public static void setListModelAdapter(ListModelAdapter adapter) {
		listModelAdapter = adapter;
	}

	public static ListModelAdapter getListModelAdapter() {
		return listModelAdapter;
	}

	/**
	 * Null until the first LIST_TOTAL message arrives; only updateLoadingText reads it.
	 */
	private String itemCount;

	/**
	 * These mirror the stored preferences. getLatestPrefs overwrites all five before any export or
	 * list load reads them, so the two unset flags only hold false until that first read.
	 */
	private boolean useQR = true;
	private boolean filterSystemApps = true;
	private boolean useAppBrain;
	private boolean useAndroLib;

	private boolean removeTag = false;

	/**
	 * Holds STATE_NONE or STATE_LOADED. The states are compared with equals, so any other string
	 * leaves the flipper and the search button untouched.
	 */
	private String currentState = STATE_NONE;
	private static final String STATE_NONE = "STATE_NONE";
	private static final String STATE_LOADED = "STATE_LOADED";

	public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			// Tapping a row toggles its checked flag. The exporters, the selection count and the
			// Bluetooth send all act on checked items.
			ListableVO vo = listModelAdapter.getItem(position);
			vo.checked = !vo.checked;
			listModelAdapter.notifyDataSetChanged();
			Log.d(TAG, "onItemClick: pname: " + vo.packageName);
		}


	};

	private ProgressDialog progressDialog;

	private ViewFlipper viewFlipper;
	private TextView loadingTextView;



	private Bitmap qrImage;

	private ListableVO longClickVO;

	/**
	 * Dialog ids for showDialog and onCreateDialog; WRITE is the email chooser.
	 */
	private static final int DIALOG_CHOOSE_FMT_WRITE = 601;
	private static final int DIALOG_CHOOSE_FMT_LOAD = 602;
	private static final int DIALOG_CHOOSE_FMT_SAVE = 603;
	private static final int DIALOG_CHOOSE_FMT_COPY = 604;

	private Button searchBtn;

	private Button selectAllBtn;

	private Button selectNone;

	public AdapterView.OnItemLongClickListener myLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// showLongClickDialog stores the item in longClickVO, which later dialog choices and
			// the QR save read.
			ListableVO vo = listModelAdapter.getItem(position);
			showLongClickDialog(vo);
			// RETURN FALSE FOR CONSUME ::: WE DON'T WANT TO CONSUME !!
			return false;
		}
	};

	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, handle the
			// entered filename
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				// showFileNameDialog stores the chosen FormatVO in the field's tag, so this key
				// path and the OK button share the same value.
				FormatVO vo = (FormatVO) fileNameInput.getTag();
				String s = fileNameInput.getText().toString();
				// The dialog is dismissed by hand here, because only the OK button path closes it
				// automatically.
				fileNameDialog.dismiss();
				handleFileNameEntered(vo, s);
			}
			return true;
		}
	};

	private AdapterView.OnItemClickListener formatClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The chooser closes before the action starts, so progress dialogs opened by the
			// actions are not stacked under it.
			formatDialog.dismiss();

			// The tagged row object decides the action. Its format field then picks the writer
			// inside each action method.
			FormatVO vo = (FormatVO) v.getTag();
			// type holds the same codes onCreateDialog passes to setFormatAdapterContent:
			// TYPE_LOAD, TYPE_COPY, TYPE_EMAIL. Any other type, which means TYPE_SAVE, asks for a file
			// name first.
			if (vo.type == FormatVO.TYPE_LOAD) { // load

				loadFile(vo);

			} else if (vo.type == FormatVO.TYPE_COPY) { // copy

				doCopying(vo);

			} else if(vo.type == FormatVO.TYPE_EMAIL){ // email
			
				runEmailThread(vo);
				
			} else{
				
				// Only the save chooser reaches this branch, and the file name is asked before
				// anything is written.
				showFileNameDialog(vo);
			}
		}
	};

	/**
	 * A new Dialog is built on every onCreateDialog call, and setFormatAdapterContent replaces
	 * formatAdapter at the same time.
	 */
	private Dialog formatDialog;
	private FormatAdapter formatAdapter;

	// long dialog
	private static final String LONG_ITEM_0 = "QR code";
	/**
	 * These labels serve as both the long-click menu entries and the matching keys in
	 * handleLongClickDialogClick. LONG_ITEM_1 and LONG_ITEM_2 are also printed as link text in the
	 * BBCode and HTML exports, so renaming one changes all of these uses.
	 */
	private static final String LONG_ITEM_1 = "Android Market (Phone)";
	private static final String LONG_ITEM_2 = "Android Market (Web)";
	private static final String LONG_ITEM_3 = "AppBrain.com";
	private static final String LONG_ITEM_4 = "Androlib.com";
	/**
	 * Created anew by each showFileNameDialog call and read by both of its submit paths.
	 */
	private EditText fileNameInput;
	private AlertDialog fileNameDialog;
	/**
	 * A copy of the full list, taken at the first search. Null means no search has run since the
	 * last load or refresh.
	 */
	private ListModelAdapter searchListBackupAdapter = null;

	/** CALL BACK Called when the activity is first created. */

	@Override
	public void onCreate(Bundle bundle) {
		Log.d(TAG, "onCreate");
		super.onCreate(bundle);


		// Kept in a field so that inner classes and worker threads can reach the activity context.
		mContext = this;

		setContentView(R.layout.app_listview_layout);

		selectAllBtn = (Button) findViewById(R.id.app_list_select_all);
		selectNone = (Button) findViewById(R.id.app_list_select_none);

		searchBtn = (Button) findViewById(R.id.search_btn);
		bottomBar = findViewById(R.id.bottom_control_bar);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		loadingTextView = (TextView) findViewById(R.id.loading_text_view);

		// The flipper slides between its loading view and its list view; animating the first view
		// also makes the initial child slide in.
		viewFlipper.setInAnimation(UIAnimations.inSlideAnim());
		viewFlipper.setOutAnimation(UIAnimations.outSlideAnim());
		viewFlipper.setAnimateFirstView(true);

		// Verify the intent used to launch the activity
		handleIntent(getIntent());	

		// A saved state string is applied first. The adapter branch below then sets the state
		// again, so that branch decides the final view.
		if (bundle != null) {
			String bundleString = bundle.getString(Keys.CURRENT_STATE);
			if (bundleString != null)
				setState(bundleString);
		}

		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);	
		// Cancelling the search UI brings back the flipper that the search button hid, and re-lays
		// out the bottom bar.
		SearchManager.OnCancelListener searchCancelListener = new SearchManager.OnCancelListener(){

			@Override
			public void onCancel() {

				viewFlipper.setVisibility(View.VISIBLE);
				bottomBar.requestLayout();
			}
		};

		View.OnClickListener searchBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				// The list is hidden while the system search UI is open; handleIntent or the
				// cancel listener makes it visible again.
				viewFlipper.setVisibility(View.GONE);
				onSearchRequested();
			}
		};

		View.OnClickListener listenerSelectAll = new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				selectAll();
			}
		};

		View.OnClickListener listenerSelectNone = new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				selectNone();
			}
		};

		selectNone.setOnClickListener(listenerSelectNone);
		selectAllBtn.setOnClickListener(listenerSelectAll);
		searchBtn.setOnClickListener(searchBtnListener);
		sm.setOnCancelListener(searchCancelListener);

		// On the first creation, or after refresh, no adapter exists yet, so one is created and
		// the apps are loaded on a worker thread.
		if (getListModelAdapter() == null) {

			setListModelAdapter(new ListModelAdapter(this));

			mLView = (ListView) findViewById(R.id.bt_app_list_view);
			mLView.setAdapter(getListModelAdapter());
			mLView.setItemsCanFocus(true);

			// Shows the loading child before the loader thread starts posting items.
			setState(STATE_NONE);
			loadList();
		} else {
			mLView = (ListView) findViewById(R.id.bt_app_list_view);
			mLView.setAdapter(getListModelAdapter());
			mLView.setItemsCanFocus(true);
			// A surviving static adapter already holds a loaded list, so the view goes straight to
			// the list without reloading.
			currentState = (STATE_LOADED);
			setState(currentState);
		}

		// Both branches rebuild mLView from the new layout, so the listeners must be attached
		// again each time.
		mLView.setOnItemClickListener(myClickListener);
		mLView.setOnItemLongClickListener(myLongClickListener);
	}

	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this search intent and not the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	} 

	@Override
	public Dialog onCreateDialog(int id) {
		// The menu calls removeDialog before showDialog, so this runs on every request. The load
		// list therefore rescans the folder each time it opens.
		formatDialog = new Dialog(this);

		switch (id) {

		case DIALOG_CHOOSE_FMT_WRITE:
			formatDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			formatDialog.setContentView(R.layout.format_dialog_layout);
			formatDialog.setFeatureDrawableResource(  
					Window.FEATURE_LEFT_ICON, R.drawable.email);

			formatDialog.setTitle(R.string.choose_fmt_string);
			// The email chooser offers HTML, XML and plain text; see setFormatAdapterContent.
			setFormatAdapterContent(FormatVO.TYPE_EMAIL);
			ListView eformatListView = (ListView) formatDialog.findViewById(R.id.choose_fmt_listview);
			eformatListView.setAdapter(formatAdapter);
			eformatListView.setOnItemClickListener(formatClickListener);

			break;

		case DIALOG_CHOOSE_FMT_LOAD:
			formatDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			formatDialog.setContentView(R.layout.format_dialog_layout);
			formatDialog.setFeatureDrawableResource(  
					Window.FEATURE_LEFT_ICON, R.drawable.load);

			formatDialog.setTitle(R.string.load_file);
			// Each entry in the load list is a saved file, not a format.
			setFormatAdapterContent(FormatVO.TYPE_LOAD);
			ListView lformatListView = (ListView) formatDialog.findViewById(R.id.choose_fmt_listview);
			lformatListView.setAdapter(formatAdapter);
			lformatListView.setOnItemClickListener(formatClickListener);
			break;

		case DIALOG_CHOOSE_FMT_SAVE:
			formatDialog = new Dialog(this);
			formatDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			formatDialog.setContentView(R.layout.format_dialog_layout);
			formatDialog.setFeatureDrawableResource(  
					Window.FEATURE_LEFT_ICON, R.drawable.save);

			formatDialog.setTitle(R.string.choose_fmt_string);
			setFormatAdapterContent(FormatVO.TYPE_SAVE);
			ListView formatListView = (ListView) formatDialog.findViewById(R.id.choose_fmt_listview);
			formatListView.setAdapter(formatAdapter);
			formatListView.setOnItemClickListener(formatClickListener);
			break;

		case DIALOG_CHOOSE_FMT_COPY:
			formatDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			formatDialog.setContentView(R.layout.format_dialog_layout);
			formatDialog.setFeatureDrawableResource(  
					Window.FEATURE_LEFT_ICON, R.drawable.copy);

			formatDialog.setTitle(R.string.choose_fmt_string);
			
			// The copy chooser offers HTML, BBCode, XML and plain text; CSV is not copied.
			setFormatAdapterContent(FormatVO.TYPE_COPY);
			ListView cformatListView = (ListView) formatDialog.findViewById(R.id.choose_fmt_listview);
			cformatListView.setAdapter(formatAdapter);
			cformatListView.setOnItemClickListener(formatClickListener);
			break;
		}
		return formatDialog;
	}

	//result of selecting a menu item
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Preferences are re-read before every menu action, so exports and refreshes use the
		// latest settings.
		getLatestPrefs();

		switch (item.getItemId()) {
		case R.id.menu_save:
			// With nothing ticked, a toast appears and no dialog opens; email, copy and Bluetooth
			// apply the same check.
			if(getListModelAdapter().getNumberOfSelected() > 0){
				// Removing the cached dialog forces onCreateDialog to rebuild it with fresh
				// content.
				removeDialog(DIALOG_CHOOSE_FMT_SAVE);
				showDialog(DIALOG_CHOOSE_FMT_SAVE);
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_load:
			// Loading needs no selection, because it replaces the whole list.
			removeDialog(DIALOG_CHOOSE_FMT_LOAD);
			showDialog(DIALOG_CHOOSE_FMT_LOAD);
			break;
		case R.id.menu_email:
			if(getListModelAdapter().getNumberOfSelected() > 0){
				removeDialog(DIALOG_CHOOSE_FMT_WRITE);
				showDialog(DIALOG_CHOOSE_FMT_WRITE);
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_copy:
			if(getListModelAdapter().getNumberOfSelected() > 0){
				removeDialog(DIALOG_CHOOSE_FMT_COPY);
				showDialog(DIALOG_CHOOSE_FMT_COPY);
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_send_bt:
			if(getListModelAdapter().getNumberOfSelected() > 0){
				launchBTIntent();
			}
			else{
				Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_refresh:
			refresh();
			break;
		}
		// The item is still passed to the superclass after being handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listables_menu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void setMenuBackground() {
	}



	/**CUSTOM METHODS**/  

	private void handleFileNameEntered(FormatVO vo, String fn) {
		// Formats CSV, plain text, HTML and XML; the extension is added here, so
		// "mylist" becomes "mylist.txt". CSV ignores fn and always writes My_Applications.csv. Any
		// other code does nothing.
		int fmt = vo.format;
		switch (fmt) {
		case FormatVO.FORMAT_CSV: //CSV  
			// The progress dialog is shown on the UI thread before the worker starts; each writer
			// thread dismisses it when it finishes.
			showSaveProgressDialog();
			Thread writeCSVThread = new WriteCSVThread();
			writeCSVThread.start();
			break;

		case FormatVO.FORMAT_PLAINTEXT: //text
			showSaveProgressDialog();
			Thread writeTextThread = new WriteTextFilesThread(fn + ".txt");
			writeTextThread.start();
			break;

		case FormatVO.FORMAT_HTML: //html
			showSaveProgressDialog();
			Thread writeHTMLThread = new WriteHTMLFileThread(fn + ".html");
			writeHTMLThread.start();
			break;

		case FormatVO.FORMAT_XML: //xml
			showSaveProgressDialog();
			Thread writeXMLThread = new WriteXMLFilesThread(fn + ".xml");
			writeXMLThread.start();
			break;
		}

	}

	/**
	 * Shows a progress dialog, then starts a thread that writes the chosen format to external
	 * storage and opens a send chooser with that file attached.
	 */
	void runEmailThread(FormatVO vo){
		int fmt = vo.format;
		Thread emailThread = null;

		// File names come from default_emailed_apps_filename plus an extension. BBCode is
		// saved with ".txt" and sent as text/plain.
		switch (fmt) {
		case FormatVO.FORMAT_PLAINTEXT: //text
			showEmailProgressDialog();
			emailThread = new EmailTextFilesThread(getString(R.string.default_emailed_apps_filename) + ".txt");
			break;

		case FormatVO.FORMAT_HTML: //html
			showEmailProgressDialog();
			emailThread = new EmailHTMLFileThread(getString(R.string.default_emailed_apps_filename) + ".html");
			break;

		case FormatVO.FORMAT_XML: //xml
			showEmailProgressDialog();
			emailThread = new EmailXMLFilesThread(getString(R.string.default_emailed_apps_filename) + ".xml");
			break;

		case FormatVO.FORMAT_BBCODE: //bbcode
			showEmailProgressDialog();
			emailThread = new EmailBBFilesThread(getString(R.string.default_emailed_apps_filename) + ".txt");
			break;

		}
		emailThread.start();
	}
	
	/**
	 * Picks a copy thread by format; a format with no branch here does nothing.
	 */
	void doCopying(FormatVO vo){
		if(vo.format == FormatVO.FORMAT_BBCODE){
		showCopyProgressDialog();
		// The clipboard service is looked up on the UI thread and handed to the worker thread.
		Thread copyBBThread = new CopyBBThread(getClipboardManager());
		copyBBThread.start();
		}
		
		else if(vo.format == FormatVO.FORMAT_PLAINTEXT){
			showCopyProgressDialog();
			Thread copyTextThread = new CopyTextThread(getClipboardManager());
			copyTextThread.start();
		}
		else if(vo.format == FormatVO.FORMAT_HTML){
			showCopyProgressDialog();
			Thread copyHTMLThread = new CopyHTMLThread(getClipboardManager());
			copyHTMLThread.start();
		}
		else if(vo.format == FormatVO.FORMAT_XML){
			showCopyProgressDialog();
			Thread copyXMLThread = new CopyXMLThread(getClipboardManager());
			copyXMLThread.start();
		}
	}
	ClipboardManager getClipboardManager() {
		return (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}

	// Long click selection
	protected void handleLongClickDialogClick(String string) {
		// The chosen label is compared case-insensitively with the LONG_ITEM constants, so the
		// menu text and these checks must stay the same.
		if (string.equalsIgnoreCase(LONG_ITEM_0)) {
			// The progress dialog goes into the shared progressDialog field, which
			// GenerateQRCodeThread dismisses after generateQR returns.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.dialog_generating_qr_title));
			progressDialog.setMessage(getString(R.string.dialog_generating_qr_body));
			progressDialog.show();
			Thread generateThread = new GenerateQRCodeThread();
			generateThread.start();
		} else if (string.equalsIgnoreCase(LONG_ITEM_1)) {
			ListableVO vo = longClickVO;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ vo.packageName));
			startActivity(intent);
		} else if (string.equalsIgnoreCase(LONG_ITEM_2)) {
			ListableVO vo = longClickVO;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("https://market.android.com/details?id="
							+ vo.packageName));
			startActivity(intent);
		} else if (string.equalsIgnoreCase(LONG_ITEM_3)) {
			ListableVO vo = longClickVO;
			// Builds the site slug from the app label: it is lower-cased, then " & " and each
			// remaining space become hyphens. For example, "Maps & Nav Pro" becomes
			// "maps-nav-pro".
			String appBrainName = vo.name.toLowerCase().replace(" & ", "-").replace(" ", "-");
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://www.appbrain.com/app/"
							+ appBrainName + "/" + vo.packageName));
			startActivity(intent);
			
		} else if (string.equalsIgnoreCase(LONG_ITEM_4)) {
			ListableVO vo = longClickVO;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://www.androlib.com/r.aspx?r="
							+ vo.packageName));
			startActivity(intent);
		}
	}

	private void handleIntent(Intent intent) {

		// refresh sets the intent to null, and only ACTION_SEARCH intents are acted on.
		if (intent != null) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				// Restores the list that the search button hid before the search results are
				// shown.
				viewFlipper.setVisibility(View.VISIBLE);
				bottomBar.requestLayout();
				doMySearch(query);
			}
		}
	}


	private void doMySearch(String query) {
		// Unticks the visible items before filtering, so earlier selections do not carry into the
		// result.
		selectNone();

		// Only the first search takes the snapshot. Later searches filter that full copy and not
		// the list already narrowed by the previous search.
		if (searchListBackupAdapter == null) {
			Log.d(TAG, "searchListBackupAdapter is null?");
			searchListBackupAdapter = (ListModelAdapter) listModelAdapter.clone();
		}

		listModelAdapter.reset();

		// Pattern.quote makes the query match literally, so characters such as "." or "+" are not
		// regex syntax. The query is trimmed and lower-cased, and the match is also
		// case-insensitive.
		Pattern p = Pattern.compile(Pattern.quote(query.trim().toLowerCase()), Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher("");
		int len = searchListBackupAdapter.getCount();
		Log.d(TAG, "searchListBackupAdapter length:" + len);


		for(int i = 0; i < len; i++) {
			try {
				ListableVO vo = searchListBackupAdapter.getItem(i);
				// A missing name or package becomes a single space, so building the search text
				// never hits a null.
				String name = " ";
				String packageName = " ";
				if (vo.name != null && vo.name != "") {
					name = vo.name;
				}
				if (vo.packageName != null && vo.packageName != "") {
					packageName = vo.packageName;
				}
				// Matches against "name package" in lower case, so a query can hit either part.
				// For example, "example" finds an item named "Calc" with the package
				// com.example.calc.
				m.reset((name.toLowerCase() + " " + packageName.toLowerCase()));
				if(m.find()) {
					listModelAdapter.addItem(vo);
					listModelAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	protected void selectNone() {
		getListModelAdapter().selectNone();
		getListModelAdapter().notifyDataSetChanged();
	}

	protected void selectAll() {
		getListModelAdapter().selectAll();
		getListModelAdapter().notifyDataSetChanged();
	}

	private void loadList() {
		// The load runs off the UI thread; results come back through mHandler messages.
		loadListThread = new LoadAppsListThread();
		loadListThread.start();
	}

	private void loadFile(FormatVO vo) {
		// Set state
		// Reset all items
		// load all

		setState(STATE_NONE);
		// Goes through the handler, so itemCount becomes "unknown" only when the UI thread
		// processes the message.
		mHandler.obtainMessage(HandlerIDs.LIST_TOTAL, -1, -1, null).sendToTarget();
		getListModelAdapter().reset();
		listModelAdapter.notifyDataSetChanged();
		// Marks the list as loaded from a file and not from the installed packages.
		listModelAdapter.setListMode(AppListMode.LOADED_FROM_XML);
		// Drops the search snapshot, so the next search copies the list just loaded.
		searchListBackupAdapter = null;
		// The parser adds each parsed item straight into the shared adapter.
		XMLtoVOParser xmlToVOHandler = new XMLtoVOParser(listModelAdapter);

		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance(); 
		// XMLtoVOParser matches elements by localName, which only a namespace-aware parser fills.
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Create a new ContentHandler and apply it to the XML-Reader*/
			xr.setContentHandler(xmlToVOHandler);
			InputSource is = new InputSource();
			// vo.file was set when setFormatAdapterContent built the load list. Parsing runs here
			// on the UI thread.
			is.setCharacterStream(new FileReader(vo.file));
			xr.parse(is);


		} catch (Exception e) {
			// On a read or parse error, the list keeps whatever items were added before the
			// failure.
			e.printStackTrace();
		}

		// The list view is shown whether or not parsing succeeded.
		setState(STATE_LOADED);

	} 

	private void setState(String state) {
		try {
			if (state == null) {
				// A null state, such as a missing saved value, falls back to the loading state.
				state = STATE_NONE;
			}
			currentState = state;

			Log.i(TAG, "setState()" + state + " viewFlipper.getDisplayedChild ( ) " + viewFlipper.getDisplayedChild() );

			if (state.equals(STATE_NONE)) {
				// The flipper moves only when the other child is showing, so setting the same
				// state twice does not flip it back.
				if (viewFlipper.getDisplayedChild() == 1) {
					Log.i(TAG, "setState() showing next loaded 1 -> 0 " + viewFlipper.getDisplayedChild());
					viewFlipper.showNext();
				}	
				// Search stays hidden while loading, because doMySearch snapshots whatever the
				// adapter holds.
				searchBtn.setVisibility(View.INVISIBLE);
			} else if (state.equals(STATE_LOADED)) {
				if (viewFlipper.getDisplayedChild() == 0) {
					Log.i(TAG, "setState() showing next loaded 0 -> 1 " + state + "   uh" + state.equals(STATE_LOADED));
					viewFlipper.showNext();
				}
				searchBtn.startAnimation(UIAnimations.inSlideAnim());
				searchBtn.setVisibility(View.VISIBLE);
			} 

		} catch (Exception e) {
			// Errors such as views that are not yet set are logged, and the state field keeps the
			// new value.
			e.printStackTrace();
		}
	}

	private void updateLoadingText()
	{
		// For example, with 12 items added out of 87 the text reads the loading label followed by
		// " 12/87".
		loadingTextView.setText(getString(R.string.loading_generic) + " " + listModelAdapter.getCount() + "/" + itemCount);
	}

	private void showFileNameDialog(FormatVO vo) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.dialog_choose_filename));
		fileNameInput = new EditText(this);
		Date today = new Date();
		// The default name is the default_apps_filename string plus an underscore-separated year,
		// month and day, with all fields zero-padded.
		String dateString = (String) DateFormat.format("_yyyy_MM_dd", today);
		String defaultAppFileName =getString(R.string.default_apps_filename);
		fileNameInput.setText(defaultAppFileName + dateString);
		fileNameInput.setMaxLines(1);
		// The whole default name is selected on focus, so typing replaces it.
		fileNameInput.setSelectAllOnFocus(true);

		alert.setView(fileNameInput);
		alert.setIcon(R.drawable.save);

		// Both submit paths read the FormatVO from this tag.
		fileNameInput.setTag(vo);
		fileNameInput.setOnEditorActionListener(mWriteListener);

		alert.setPositiveButton(getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				FormatVO vo = (FormatVO) fileNameInput.getTag();

				String s = fileNameInput.getText().toString();
				handleFileNameEntered(vo, s);
			}
		});

		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		// Keeps the shown dialog so that the Enter-key path can dismiss it.
		fileNameDialog = alert.show();
	}

	private void showLongClickDialog(ListableVO vo) {
		final CharSequence[] items = { LONG_ITEM_0, LONG_ITEM_1, LONG_ITEM_2, LONG_ITEM_3
				, LONG_ITEM_4};
		// The dialog's choices, QR generation and the QR save button all act on this stored item.
		longClickVO = vo;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(vo.icon);
		builder.setTitle(vo.name);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				handleLongClickDialogClick((String) items[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSaveProgressDialog() {
		// Each progress dialog is stored in the same field, and dismissProgressDialog closes only
		// the most recent one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.dialog_save_generic_title));
		progressDialog.setIcon(R.drawable.save);
		progressDialog.show();
	}
	private void showCopyProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.dialog_copy_generic_title));
		progressDialog.show();
	}

	private void showEmailProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.dialog_preparing_to_email_generic));
		progressDialog.setMessage(getString(R.string.dialog_preparing_to_email_generic_body));
		progressDialog.show();
	}

	protected void dismissProgressDialog() {
		try {
			// Worker threads call this when they finish. Any exception raised while dismissing is
			// swallowed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	private boolean isSystemApp(ApplicationInfo appInfo) {
		// Tests the FLAG_SYSTEM bit; LoadAppsListThread uses this test when the system-app filter
		// is on.
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Writes to <external storage>/<app_name>/<folder_apps>/filename. mkdir results are ignored,
	 * so folders that already exist are fine. The write is skipped if storage is not writable, and
	 * IO errors are logged. The File is returned whether or not it was written, and the email
	 * threads attach it either way.
	 */
	private File writeFileToSD(String filename, String sBody) {
		File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.app_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_apps));
		subdirectory.mkdir();
		File myFile = new File(subdirectory,filename);
		try {

			if (root.canWrite()) {
				// FileWriter encodes with the platform default charset, unlike writeCSV, which
				// names UTF-8.
				FileWriter myWriter = new FileWriter(myFile);
				BufferedWriter out = new BufferedWriter(myWriter);
				try {
					out.write(sBody);
					out.flush();
				} finally {
					// Closing in finally releases the file even when write or flush throws.
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e("file write error", "Could not write file " + e.getMessage());
		}
		return myFile;
	}

	private void setFormatAdapterContent(int type)
	{
		// The adapter is rebuilt on every call, and each call fills it with only the entries for
		// its type.
		formatAdapter = new FormatAdapter(this);
		FormatVO fmtHTML = FormatVOFactory.create(type, FormatVO.FORMAT_HTML, this);
		FormatVO fmtXML = FormatVOFactory.create(type, FormatVO.FORMAT_XML, this);
		FormatVO fmtTXT = FormatVOFactory.create(type, FormatVO.FORMAT_PLAINTEXT, this);
		FormatVO fmtBB = FormatVOFactory.create(type, FormatVO.FORMAT_BBCODE, this);
		FormatVO fmtCSV = FormatVOFactory.create(type, FormatVO.FORMAT_CSV, this);

		switch(type)
		{
		
		case FormatVO.TYPE_EMAIL: // email
			formatAdapter.addItem(fmtHTML);
			formatAdapter.addItem(fmtXML);
			formatAdapter.addItem(fmtTXT);
			break;
			
		case FormatVO.TYPE_LOAD: // load

			// listFiles returns null when the folder is missing, which leaves the load dialog
			// empty. Each file found becomes a FORMAT_XML entry whose description is its
			// last-modified date in US short form.
			File root = Environment.getExternalStorageDirectory();
			File directory = new File(root, getString(R.string.app_name));
			// Only the app folder is created here. A missing subfolder makes listFiles return
			// null, which leaves the load list empty.
			directory.mkdir();
			File subdirectory = new File(directory, getString(R.string.folder_apps));
			File[] filenameArray = null;
			try {
				filenameArray = subdirectory.listFiles(fileNameFilter);
			} catch (Exception e) {
				e.printStackTrace();
				String toastString = getString(R.string.toast_no_files_found);
				mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
			}

			if (filenameArray != null) {

				int len = filenameArray.length;
				for(int i = 0; i < len; i++) {

					// A new FormatVO for each file keeps the names and File references separate
					// between rows.
					FormatVO fileFormatVO = FormatVOFactory.create(type, FormatVO.FORMAT_XML, this);
					File currentFile = filenameArray[i];
					fileFormatVO.name = currentFile.getName();
					fileFormatVO.file = currentFile;

					long dateMilliseconds = currentFile.lastModified();
					java.text.DateFormat df =
						java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.US);
					String dateString = df.format(new Date(dateMilliseconds));
					fileFormatVO.description = dateString;
					formatAdapter.addItem(fileFormatVO);
				}
			}
			break;

		case FormatVO.TYPE_SAVE: // save
			formatAdapter.addItem(fmtHTML);
			formatAdapter.addItem(fmtXML);
			formatAdapter.addItem(fmtTXT);
			formatAdapter.addItem(fmtCSV);
			break;
			
		case FormatVO.TYPE_COPY: // copy
			formatAdapter.addItem(fmtHTML);
			formatAdapter.addItem(fmtBB);
			formatAdapter.addItem(fmtXML);
			formatAdapter.addItem(fmtTXT);
			break;
		}
	}

	private FilenameFilter fileNameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			// Accepts any name that contains ".xml" anywhere, so "list.xml.bak" passes as well as
			// "list.xml".
			boolean doesEndWithXML = name.contains(".xml");	
			return doesEndWithXML;
		}

	};

	void launchBTIntent() {
		Intent i = new Intent(this, BluetoothActivity.class);
		// The send and receive modes are static fields on BluetoothActivity, so they must be set
		// before the activity starts.
		BluetoothActivity.sendMode = BluetoothSendMode.APPS;
		BluetoothActivity.recieveMode = BluetoothReceiveMode.NONE;
		startActivityForResult(i, 0);
	}

	void sendEmail(File f, String type) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The MIME type chosen by the email thread decides which apps the chooser offers.
		emailIntent.setType(type);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
		"A list of my Android applications");
		// The attachment is a file URI to the file on external storage.
		emailIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(f));
		startActivity(Intent.createChooser(emailIntent, "Choose email \n(Gmail recommended!)"));
	}

	void copyToClipboard(String text, ClipboardManager cm) {
			cm.setText(text);
	}

	private void saveBitmapsToCache() {
		// Icons are written to a cache folder under the app's export folder; mkdir results are
		// ignored.
		File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.app_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_apps));
		subdirectory.mkdir();
		int len = getListModelAdapter().getCount();

		// Covers every item in the adapter, ticked or not.
		for (int i = 0; i < len; i++) {
			try {
				ListableVO vo = getListModelAdapter().getItem(i);

				Drawable d = vo.icon;
				// Fails for icons that are not BitmapDrawable; the catch below skips that icon and
				// moves on to the next.
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();

				File cacheDirectory = new File(subdirectory, getString(R.string.folder_bitmap_cache));
				cacheDirectory.mkdir();

				// A one-byte .nomedia file is rewritten in the cache folder on every pass of the
				// loop.
				File noMedia = new File(cacheDirectory, ".nomedia");
				FileOutputStream noMediaOutStream = new FileOutputStream(noMedia);
				noMediaOutStream.write(0);
				noMediaOutStream.close();

				// Each icon is saved as the package name plus ".png", which replaces any earlier
				// file with that name.
				File bitmapFile = new File(cacheDirectory, vo.packageName + ".png");
				FileOutputStream bitmapOutStream = new FileOutputStream(bitmapFile);
				BufferedOutputStream bitmapBuffOutStream = new BufferedOutputStream(bitmapOutStream);
				// The quality argument has no effect on PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBuffOutStream);
				bitmapBuffOutStream.flush();
				bitmapBuffOutStream.close();

			} catch (Exception e) {
			}
		}
	}

	private String getXMLString() {
		// Builds a document with a listables root whose listType is APPS, and one XMLFactory
		// fragment for each ticked item; preferences do not affect it.
		String xmlString = "";

		int len = getListModelAdapter().getCount();
		xmlString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlString += "\n\n<listables listType=\"APPS\" >\n\n";

		for (int i = 0; i < len; i++) {
			ListableVO vo = getListModelAdapter().getItem(i);
			if (vo.checked) {
				xmlString += XMLFactory.createXMLFromVO(vo);
			}
		}
		xmlString += "\n\n</listables>";
		return xmlString;
	}

	private String getBBString() {

		// Preferences are read again here because copy and email threads call this directly.
		getLatestPrefs();

		String bbString = "";
		int len = getListModelAdapter().getCount();
		for (int i = 0; i < len; i++) {
			ListableVO vo = getListModelAdapter().getItem(i);


			// Each ticked item gets a bold name, two store links, optional site links and a QR
			// image, then a separator line.
			if (vo.checked) {
				bbString += "[B][SIZE=4]" + vo.name + "[/SIZE][/B]\n";
				bbString += " - [SIZE=2][URL='market://details?id=" + vo.packageName + "']" + LONG_ITEM_1 + "[/URL][/SIZE]\n";
				bbString += " - [SIZE=2][URL='https://market.android.com/details?id=" + vo.packageName + "']" + LONG_ITEM_2 + "[/URL][/SIZE]\n";

				if (useAppBrain) {
					String appBrainName = vo.name.toLowerCase()
					.replace(" & ", "-").replace(" ", "-");
					// Uses the same lower-case, hyphen-joined slug as the long-click menu.
					bbString += " - [SIZE=2][URL='http://www.appbrain.com/app/" + appBrainName + "/" + vo.packageName + "']" + "Appbrain" + "[/URL][/SIZE]\n";
				}

				if (useAndroLib) {
					bbString += " - [SIZE=2][URL='http://www.androlib.com/r.aspx?r=" + vo.packageName + "']" + "Androlib" + "[/URL][/SIZE]\n";
				}

				if (useQR) {
					// The QR image is an external chart-service URL with the package name
					// appended, so it needs a network to display.
					bbString += "[img]" + "http://chart.apis.google.com/chart?cht=qr&chs=180x180&chl=market%3A%2F%2Fsearch%3Fq%3Dpname%3A" + vo.packageName + "[/img]\n";
				}
				bbString += "_______________________\n\n";
			}
		}

		// The tag line is added unless the RemoveTagLine preference is true.
		if (!removeTag) {
			bbString += getString(R.string.tag_linebb);
		}

		return bbString;
	}

	private String getHtmlString() {

		getLatestPrefs();

		// A UTF-8 meta tag is declared, while writeFileToSD encodes with the default charset.
		String htmlString = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><p><p>\n";
		int len = getListModelAdapter().getCount();
		for (int i = 0; i < len; i++) {
			ListableVO vo = getListModelAdapter().getItem(i);
			// The layout and the optional parts follow getBBString, built with HTML tags in place
			// of BBCode.
			if (vo.checked) {
				htmlString += "<strong><font size='3'>" + vo.name + "</font></strong><BR />\n";
				htmlString += "<small> - <a href='market://details?id=" + vo.packageName + "'>" + LONG_ITEM_1 + "</a></small><BR />\n";
				htmlString += "<small> - <a href='https://market.android.com/details?id=" + vo.packageName + "'>" + LONG_ITEM_2 + "</a></small><BR />\n";

				if (useAppBrain) {
					String appBrainName = vo.name.toLowerCase()
					.replace(" & ", "-").replace(" ", "-");
					htmlString += "<small> - <a href='http://www.appbrain.com/app/" + appBrainName + "/" + vo.packageName + "'>" + "Appbrain" + "</a></small><BR />\n";
				}

				if (useAndroLib) {
					htmlString += "<small> - <a href='http://www.androlib.com/r.aspx?r=" + vo.packageName + "'>" + "Androlib" + "</a></small><BR />\n";
				}

				if (useQR) {
					htmlString += "<img src='http://chart.apis.google.com/chart?cht=qr&chs=180x180&chl=market%3A%2F%2Fdetails%3Fid%3D" + vo.packageName + "' /><BR />\n";
				}
				htmlString += "____________________________<BR /><BR />";
			}
		}
		if (!removeTag) {
			htmlString += getString(R.string.tag_line);
		}
		htmlString += "</body></html>";
		return htmlString;
	}

	private String getTextString() {

		getLatestPrefs();

		// Starts with a CRLF line, and every line ends in CRLF.
		String textString = "\r\n";
		int len = getListModelAdapter().getCount();
		for (int i = 0; i < len; i++) {
			ListableVO vo = getListModelAdapter().getItem(i);

			if (vo.checked) {
				// Each ticked item adds two lines: its label, then a store search link built from
				// its package name.
				textString += vo.name + "\r\n";
				textString += "market://search?q=pname:" + vo.packageName + "\r\n";
			}
		}
		if (!removeTag) {
			textString += "\r\n\r\n" + getString(R.string.tag_linetxt);
		}
		return textString;
	}

	private File writeCSV() {
		File root = Environment.getExternalStorageDirectory();
		// This folder comes from folder_name, while writeFileToSD and the load list use app_name.
		File directory = new File(root, getString(R.string.folder_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_apps));
		subdirectory.mkdir();

		// CSV always uses this fixed name, so each save overwrites the last one.
		File myFile = new File(subdirectory, "My_Applications.csv");
		try {

			// Only the write is skipped when the folder cannot be written; the File is returned
			// either way.
			if (directory.canWrite()) {
				String UTF8 = "utf8";
				int BUFFER_SIZE = 8192;
				BufferedWriter out = null;

				try {
					// Writes UTF-8 explicitly through an 8 KB buffer.
					out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myFile), UTF8), BUFFER_SIZE);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				try {
					// The header has five columns: name, version, package, web store link and
					// phone store link.
					out.write("App Name,Version,Package Name,Android Market (Web),Android Market (Phone) \n");

					for(int j = 0; j < listModelAdapter.getCount(); j++ ){
						ListableVO vo = listModelAdapter.getItem(j);

						if(vo.checked){
							// Fields are written without quoting, and each row ends with a
							// trailing comma before the newline.
							out.write(vo.name + "," +vo.versionName + "," +vo.packageName + "," +  "https://market.android.com/details?id="  + vo.packageName +  "," +  "market://details?id="  + vo.packageName + "," + "\n");
						}
					}
				} finally {
					// The finally block closes the stream even if a row write throws.
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e("file write error", "Could not write file " + e.getMessage());
		}
		return myFile;
	}

	private String getSavedToString() {
		// The writer threads append this directly after the file name; for example, "mylist.txt"
		// is followed by the saved_to text, the app name, "/" and the subfolder name.
		return getString(R.string.saved_to) + getString(R.string.app_name) + "/" + getString(R.string.folder_apps);
	}

	private void generateQR() {

		// Runs on GenerateQRCodeThread and encodes the item chosen in the long-click dialog.
		ListableVO vo = longClickVO;

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		// The bitmap size is the screen width minus 10 pixels; a QR code is square, so one side is
		// enough.
		int width = display.getWidth();
		// QR code should be same aspect ratio so we just need width here.
		Intent qrCodeIntent = new Intent();
		qrCodeIntent.setAction("com.google.zxing.client.android.ENCODE");
		qrCodeIntent.putExtra("ENCODE_FORMAT",
				BarcodeFormat.QR_CODE.toString());
		qrCodeIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		// The encoded text is a store search link for the package.
		qrCodeIntent.putExtra("ENCODE_DATA", "market://search?q=pname:" + vo.packageName);

		QRCodeEncoder encoder = new QRCodeEncoder(this, qrCodeIntent,
				width - 10);
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ImageView iv = new ImageView(this);
			builder.setView(iv);
			// Stored in a field because the "Save QR" button writes this same bitmap later.
			qrImage = encoder.encodeAsBitmap();
			iv.setImageBitmap(qrImage);
			builder.setTitle(vo.name);
			builder.setIcon(vo.icon);
			builder.setPositiveButton("Save QR", saveQRImage);
			builder.setNegativeButton("Close", closeListener);
			// This method runs on GenerateQRCodeThread, so the dialog is only built here and
			// handed to the UI thread as SHOW_QR_DIALOG to be created and shown.
			mHandler.obtainMessage(HandlerIDs.SHOW_QR_DIALOG, builder).sendToTarget();
		} catch (WriterException e) {
			// When encoding fails, no dialog is posted, but the thread still dismisses the
			// progress dialog.
			e.printStackTrace();
		}
	}


	/**
	 * Builds the HTML on a worker thread, puts it on the clipboard, closes the progress dialog and
	 * posts a confirmation toast through mHandler.
	 */
	private class CopyHTMLThread extends Thread{

		private final ClipboardManager cm;
		
		public CopyHTMLThread(ClipboardManager cm) {
			this.cm = cm;
		}
		public void run(){
			copyToClipboard(getHtmlString(),cm);
			dismissProgressDialog();
			String toastString = "HTML copied to clipboard";
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}
	
	/**
	 * Same steps as CopyHTMLThread, using the XML export.
	 */
	private class CopyXMLThread extends Thread{
		
		private final ClipboardManager cm;
		
		public CopyXMLThread(ClipboardManager cm) {
			this.cm = cm;
		}
		public void run(){
			copyToClipboard(getXMLString(),cm);
			dismissProgressDialog();
			String toastString = "XML copied to clipboard";
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}
	
	/**
	 * Same steps as CopyHTMLThread, using the plain-text export.
	 */
	private class CopyTextThread extends Thread{
		
		private final ClipboardManager cm;
		
		public CopyTextThread(ClipboardManager cm) {
			this.cm = cm;
		}
		public void run(){
			copyToClipboard(getTextString(),cm);
			dismissProgressDialog();
			String toastString = "text copied to clipboard";
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}
	
	/**
	 * Same steps as CopyHTMLThread, using the BBCode export.
	 */
	private class CopyBBThread extends Thread{
		
		private final ClipboardManager cm;
		
		public CopyBBThread(ClipboardManager cm) {
			this.cm = cm;
		}
		public void run(){
			copyToClipboard(getBBString(),cm);
			dismissProgressDialog();
			String toastString = "BBCode copied to clipboard";
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}


	private class EmailHTMLFileThread extends Thread{
		private String fn;

		public EmailHTMLFileThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			// Writes the file first; the File is attached even if the write was skipped.
			File f = writeFileToSD(fn, getHtmlString());
			dismissProgressDialog();
			sendEmail(f, "text/html");
		}
	}

	private class EmailTextFilesThread extends Thread{
		private String fn;

		public EmailTextFilesThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			File f = writeFileToSD(fn, getTextString());
			dismissProgressDialog();
			// Plain text and BBCode are both sent as text/plain.
			sendEmail(f, "text/plain");
		}
	}

	private class EmailBBFilesThread extends Thread{
		private String fn;

		public EmailBBFilesThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			File f = writeFileToSD(fn, getBBString());
			dismissProgressDialog();
			sendEmail(f, "text/plain");
		}
	}

	private class EmailXMLFilesThread extends Thread{
		private String fn;

		public EmailXMLFilesThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			File f = writeFileToSD(fn, getXMLString());
			dismissProgressDialog();
			// The XML export is sent as text/xml.
			sendEmail(f, "text/xml");
		}
	}

	private class WriteTextFilesThread extends Thread{
		private String fn;

		public WriteTextFilesThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			// Saving plain text or XML first caches every item's icon; the HTML and CSV saves do
			// not.
			saveBitmapsToCache();
			writeFileToSD(fn, getTextString());
			dismissProgressDialog();
			String toastString = fn + getSavedToString();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}

	private class WriteHTMLFileThread extends Thread{
		private String fn;

		public WriteHTMLFileThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			// Writes only the HTML file; no icons are cached.
			writeFileToSD(fn, getHtmlString());
			dismissProgressDialog();
			String toastString = fn + getSavedToString();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}
	private class WriteXMLFilesThread extends Thread{
		private String fn;

		public WriteXMLFilesThread(String fn) {
			this.fn = fn;
		}
		public void run(){
			saveBitmapsToCache();
			writeFileToSD(fn, getXMLString());
			dismissProgressDialog();
			String toastString = fn + getSavedToString();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, -1, -1, toastString).sendToTarget();
		}
	}
	private class WriteCSVThread extends Thread {

		public void run() {
			// The name typed by the user is not used; writeCSV picks its own file name.
			writeCSV();
			dismissProgressDialog();
			// The two-argument obtainMessage leaves arg1 and arg2 at zero; the MESSAGE_TOAST case
			// reads only obj.
			mHandler
			.obtainMessage(
					HandlerIDs.MESSAGE_TOAST,
					"CSV file "
					+ mContext
					.getResources()
					.getString(
							R.string.toast_save_apps))
							.sendToTarget();

		}
	}

	private class GenerateQRCodeThread extends Thread {

		public void run() {
			// generateQR posts the dialog through the handler before the progress dialog is
			// dismissed here.
			generateQR();
			dismissProgressDialog();

		}
	}
	// save the qr code
	DialogInterface.OnClickListener saveQRImage =  new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			String appName = getString(R.string.app_name);
			String subdirName = getString(R.string.folder_apps);
			// The file is named after the app label, so saving again for the same app overwrites
			// the image.
			String filename = longClickVO.name + ".png";

			File root = android.os.Environment.getExternalStorageDirectory();
			File directory = new File(root, appName);
			directory.mkdir();
			File subdirectory = new File(directory, subdirName);
			subdirectory.mkdir();

			File f = new File(subdirectory, filename);

			try {

				// The confirmation toast appears only after a successful write; any error is just
				// logged.
				if (root.canWrite()){
					FileOutputStream fos = new FileOutputStream(f);
					qrImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					Toast.makeText(mContext,
							"QR code saved to" + "\n" + 
							appName + "/" + subdirName + "/" + filename
							, Toast.LENGTH_SHORT).show();
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	DialogInterface.OnClickListener closeListener =  new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the QR dialog without saving.
			dialog.dismiss();
		}
	};

	/**
	 * Runs off the UI thread and hands every item to mHandler, because only the thread that
	 * created the handler may touch the adapter and views. The message order is fixed: LIST_TOTAL
	 * with the total first, then one UPDATE_PROGRESS_DIALOG per kept app, then a single
	 * LIST_LOADED that sorts and shows the list.
	 */
	private class LoadAppsListThread extends Thread {

		public void run() {

			PackageManager pkgMgr = getPackageManager();
			// A flags value of 0 requests the basic ApplicationInfo for every installed
			// application.
			List<ApplicationInfo> list = pkgMgr.getInstalledApplications(0);

			// Preferences are read here so that filterSystemApps matches the current setting
			// before filtering.
			getLatestPrefs();

			listModelAdapter.setListMode(AppListMode.CURRENTLY_INSTALLED);

			int len = list.size();
			// The total counts every installed app, including those filtered out below, so the
			// counter can stop short, for example at 40/87.
			mHandler.obtainMessage(HandlerIDs.LIST_TOTAL, len, -1, null).sendToTarget();

			for (int index = 0; index < len; index++) {

				ApplicationInfo content = list.get(index);

				String pname = content.packageName;
				String appLabel = (String) getPackageManager()
						.getApplicationLabel(content); 
				// The label is shortened through StringUtils.trimToSpecificLength with a limit of
				// 28 before it is stored.
				appLabel = StringUtils.trimToSpecificLength(appLabel, 28);

				Drawable icon = getPackageManager().getApplicationIcon(
						content);
				ListableVO listableVO = new ListableVO();

				listableVO.name = appLabel;
				listableVO.packageName = pname;
				listableVO.icon = icon;

				try {
					// A package that cannot be looked up keeps a null versionName, which the CSV
					// prints as "null".
					listableVO.versionName = pkgMgr.getPackageInfo(pname, PackageManager.GET_META_DATA).versionName;
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				}


				// Skip system apps when the filter is on
				Boolean checkSys;

				// When the filter is on, system apps are dropped; otherwise every app is kept.
				if(filterSystemApps){
					checkSys = !isSystemApp(content);
				}
				else{
					checkSys = true;
				}

				if (checkSys ) {
					mHandler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG, listableVO).sendToTarget();
					try {
						// Pauses 20 ms after each kept app so the list fills gradually; for
						// example, 50 kept apps add about one second.
						sleep(20);	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Sent after all items have been posted, so LIST_LOADED sorts the complete list.
			mHandler.obtainMessage(HandlerIDs.LIST_LOADED, null).sendToTarget();
		}
	}

	public void refresh() {

		// Clears the intent so that the re-run onCreate does not repeat the last search.
		setIntent(null);
		getLatestPrefs();
		getListModelAdapter().reset();
		// With the adapter null, onCreate takes its first-load branch and starts a new
		// LoadAppsListThread.
		setListModelAdapter(null);
		searchListBackupAdapter = null;
		// Calls onCreate directly, which inflates the layout again and rebinds every view and
		// listener.
		Listables.this.onCreate(null);
		getLatestPrefs();
	}

	private void getLatestPrefs() {
		// Reads the private ListablesPreferences file. Each key falls back to the default given
		// here when it has never been set.
		SharedPreferences settings = getSharedPreferences ("ListablesPreferences", MODE_PRIVATE);
		useQR = settings.getBoolean("UseQRCodes", true);
		filterSystemApps = settings.getBoolean("FilterSysApps", true);
		useAndroLib = settings.getBoolean("UseAndroLib", true);
		useAppBrain = settings.getBoolean("UseAppBrain", true);
		removeTag = settings.getBoolean("RemoveTagLine", false);
	}
}
