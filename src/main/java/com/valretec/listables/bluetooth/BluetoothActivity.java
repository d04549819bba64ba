/*
 * Runs one Bluetooth transfer session on screen, either as the side that scans for and connects to
 * a peer or as the side that becomes discoverable and receives contacts, apps, pictures or music
 * into a list. setupActivity builds a BluetoothConnectionService that reports back through
 * mHandler. The handler's messages add received items, attach their bitmaps or files, move a
 * progress dialog, send receipts and swap layouts through setListMode. The static recieveMode,
 * sendMode and btListModelAdapter are shared with other classes, and the adapter's concrete type
 * must match the mode because every add and update method casts it. Background threads save the
 * list as XML, an m3u playlist or phone contacts and report back with MESSAGE_TOAST.
 */
package com.valretec.listables.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valretec.listables.R;
import com.valretec.listables.donate.config.ApplicationBuild;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.ConnectionState;
import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.constants.ReceiverCodes;
import com.valretec.listables.donate.factories.AddContactIntentFactory;
import com.valretec.listables.donate.factories.FormatVOFactory;
import com.valretec.listables.donate.factories.XMLFactory;
import com.valretec.listables.donate.models.BtAudioListModelAdapter;
import com.valretec.listables.donate.models.BtContacListModelAdapter;
import com.valretec.listables.donate.models.BtDeviceModelAdapter;
import com.valretec.listables.donate.models.BtListModelAdapter;
import com.valretec.listables.donate.models.BtPictureListModelAdapter;
import com.valretec.listables.donate.vo.AppObjectVO;
import com.valretec.listables.donate.vo.AudioVO;
import com.valretec.listables.donate.vo.BluetoothMetaVO;
import com.valretec.listables.donate.vo.ContactVO;
import com.valretec.listables.donate.vo.DeviceVO;
import com.valretec.listables.donate.vo.FormatVO;
import com.valretec.listables.donate.vo.ListableVO;
import com.valretec.listables.donate.vo.PictureVO;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothActivity extends Activity {
	// Debugging
    private static final String TAG = "BluetoothActivity";
    private static final boolean GLOBAL_DEBUG = false;
    private static final boolean LOCAL_DEBUG = true;
    /**
     * GLOBAL_DEBUG is false, so D is false whatever LOCAL_DEBUG holds, and every if(D) log call is
     * skipped.
     */
    private static final boolean D = GLOBAL_DEBUG && LOCAL_DEBUG;
    
    /**
     * Because it is static, the mode outlives this activity instance. setListMode writes it, and
     * setupActivity, showConnected, hideScanningProgressSpinner, setDialogProgress and the row
     * click listener branch on it.
     */
    public static int recieveMode = BluetoothReceiveMode.NONE;
    /**
     * Read here only by setDialogProgress: while it is NONE, finishing a receive also sends the
     * closing receipt (-1, -1).
     */
    public static int sendMode = BluetoothSendMode.NONE;
    
    /**
     * Both values are stored as an autoboxed Integer tag on the discoverable button, and the
     * button's click handler compares that tag to choose its action.
     */
    public static final int BTN_CANCEL_DISCOVERABILITY = 24;
    public static final int BTN_MAKE_DISCOVERABLE = 25;
	/**
	 * Countdown shown by updateDiscoveryText, one step per second. resetDiscoverableText sets it
	 * back to ApplicationBuild.DISCOVERABLE_DURATION.
	 */
	protected int discoverableSeconds = ApplicationBuild.DISCOVERABLE_DURATION;
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothConnectionService mBtConnService = null;
    /**
     * Shown while AddContactsThread writes contacts, and dismissed by that thread when it ends.
     */
    private ProgressDialog addingContactsDialog = null;
    private String mConnectedDeviceName = null;
    private ListView mMainView;
    /**
     * Created in setupDeviceListView and also filled by mReceiver on ACTION_FOUND, so scan results
     * only arrive after that view is set up.
     */
    private BtDeviceModelAdapter mBtDeviceModelAdapter;
    /**
     * Holds the received items for the current mode. It is filled only through mHandler on the UI
     * thread, read by the save threads, and cleared in onDestroy so a later instance starts with
     * no list.
     */
    public static BaseAdapter btListModelAdapter = null;
    /**
     * The device row whose connect button was pressed last. showConnected and showConnectButton
     * update its spinner, text and button, and it stays null until a row is clicked.
     */
    public static DeviceVO deviceVO = null;
    /**
     * Either the transfer dialog made by showProgDialog or the save dialog made by
     * showSaveProgressDialog, whichever was created last. The progress, max and title setters act
     * on whatever it currently holds.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in setupActivity and dismissed by showConnected when a connection arrives in WAITING
     * mode.
     */
    private ProgressDialog dialog;
    /**
     * The activity itself, kept so the anonymous listeners and the handler can pass a Context.
     */
    private Context c;
    PowerManager powerManager = null;
    /**
     * Acquired in showConnected. It is released when a receive completes or in onDestroy, and it
     * is null until the first connection.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Kept as a field so the dialog's OK handler can read both the typed name and the FormatVO
     * stored as its tag.
     */
    private EditText fileNameInput;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;
        
        if(D) { Log.e(TAG, "+++ ON CREATE +++"); }

        // Set up the window layout
        setContentView(R.layout.bt_connection_screen_layout);
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Returning leaves mBluetoothAdapter null, and onDestroy checks for that before it
            // cancels discovery.
            finish();
            return;
        }
        
        
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if(D) { Log.e(TAG, "++ ON START ++"); }
        
    
        
        
        // If BT is not on, request that it be enabled.
        // setupActivity() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer comes back in onActivityResult under REQUEST_ENABLE_BT, which either runs
            // setupActivity or finishes the activity.
            startActivityForResult(enableIntent, ReceiverCodes.REQUEST_ENABLE_BT);
        } 
    }
    

    @Override
    public void onResume() {
        super.onResume();
        if(D) { Log.e(TAG, "+ ON RESUME +"); }
        // Set up on the first resume only: back from a screen opened here, the connection, the
        // transfer and the registered receivers carry on.
        if(mBtConnService == null) {
        	setupActivity();
        }
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(D) { Log.e(TAG, "- ON PAUSE -"); }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) { Log.e(TAG, "-- ON STOP --"); }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) { Log.e(TAG, "--- ON DESTROY ---"); }
        
        // Stop the Bluetooth connection service
        if (mBtConnService != null) { mBtConnService.stop(); }
       
        // Clearing the static list makes listAlreadyCreated return false in the next instance, so
        // that instance shows the waiting screen instead of a stale list.
        btListModelAdapter = null;
        
        
        if(mBluetoothAdapter != null) { mBluetoothAdapter.cancelDiscovery(); }
        // Sets the service's stoppingIntentionally flag. onBackPressed also sets it, and so does
        // setDialogProgress when a receive completes with sendMode NONE.
        if (mBtConnService != null) {mBtConnService.stoppingIntentionally = true; }
         
        // wakeLock is null if no connection was ever made, and it may already have been released
        // by setDialogProgress. The catch absorbs both cases.
        try {wakeLock.release();}
        catch(Exception e) {e.printStackTrace();}
        
        // Unregister broadcast listeners
        try {unregisterReceiver(mReceiver);}
        catch(Exception e) {e.printStackTrace();}
        
       
        
    }
    
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed Called");
    	// The flag is set before super.onBackPressed(), because that call finishes the activity.
    	if (mBtConnService != null) {mBtConnService.stoppingIntentionally = true; }
    	super.onBackPressed();
    }
    
    /***
     * This is a callback for the external activities that are launched with this one
     * 
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) { Log.e(TAG, "Callback: onActivityResult " + resultCode); }
       
        switch (requestCode) 	{
       
	        // DeviceListActivity returns the chosen device's address in EXTRA_DEVICE_ADDRESS, and
	        // the service connects to it directly.
	        case ReceiverCodes.REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) {
	                // Get the device MAC address
	                String address = data.getExtras()
	                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	                // Get the BluetoothDevice object
	                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	                // Attempt to connect to the device
	                mBtConnService.connect(device);
	            }
	            break;
        
	        case ReceiverCodes.REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a session
	                setupActivity();
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	                finish();
	            }
	            break;
	            
	        // The system discoverable request returns the granted duration as its result code, or
	        // a cancel code if the user refuses. Only a grant equal to the requested
	        // DISCOVERABLE_DURATION starts the countdown and puts the service back into listening.
	        case ReceiverCodes.USER_DISCOVERABLE_RESULT:
	        	
	        	if(resultCode == ApplicationBuild.DISCOVERABLE_DURATION) {
	        		// Posting starts the one-second countdown loop in updateDiscoveryText on the
	        		// UI thread.
	        		mHandler.post(updateDiscoveryText);
	       		 	mBtConnService.start();
	        	}
	        	else
	        	{

	        		// On refusal the spinner state is restored, but only when the device-list
	        		// layout is showing (see hideScanningProgressSpinner).
	        		hideScanningProgressSpinner();
	        	}
	        	break;      
        }
        
    }

	/**
	 * Prepares the session once Bluetooth is on. It makes the waiting dialog, creates or restarts
	 * the connection service, starts listening when the shared ConnectionState is idle or
	 * listening, and then shows the device list (recieveMode NONE) or the receive screen (any
	 * other mode).
	 */
	private void setupActivity() {
		 if(D) { Log.e(TAG, "setupActivity()..."); }
        	
        	dialog = new ProgressDialog(this);
        	// setupActivity can run twice, from onResume and again from the enable-Bluetooth
        	// result. On the second run the existing service is stopped before start() is called
        	// again, rather than a new one being built.
        	if (mBtConnService != null) 
        	{
        		mBtConnService.stop();
        	}
        	
        	if(mBtConnService == null) {
	        	// Initialize the BluetoothConnectionService to handle connecting with other devices
	            mBtConnService = new BluetoothConnectionService(this, mHandler);
        	}
        	
        	// If the service is idle or listening, go ahead and listen for connections
        	if ((ConnectionState.currentState.equals(ConnectionState.NONE) 
        			|| (ConnectionState.currentState.equals(ConnectionState.LISTENING)))) { 
        		mBtConnService.start();
        	} 
        	
        	if(recieveMode == BluetoothReceiveMode.NONE) {
        		setupDeviceListView();
        	}else {
        		setupReciveConnectionView();
        	}   
        	
        	
		
	}
	
	/**
	 * Reports whether a received list is already in the static adapter: it must be one of the four
	 * list adapter types and hold at least one item. For example, a contact adapter with 3 items
	 * returns true and the list layout is kept, while an empty adapter returns false and the
	 * waiting screen is shown.
	 */
	private boolean listAlreadyCreated() {
		boolean listCreated = false;
	
		if(btListModelAdapter != null 
				&& ((btListModelAdapter instanceof BtContacListModelAdapter)
						|| (btListModelAdapter instanceof BtAudioListModelAdapter)
						|| (btListModelAdapter instanceof BtPictureListModelAdapter)
						|| (btListModelAdapter instanceof BtListModelAdapter))
						) 
		{
			if(btListModelAdapter.getCount() > 0) {
				listCreated = true;
			}
			
		}
		
		return listCreated;
	}
	
	/**
	 * Receive side: registers for ACL link events and, unless a received list is already on
	 * screen, shows the waiting layout with its make-discoverable button.
	 */
	private void setupReciveConnectionView() {
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED));
		Log.i(TAG, "setupReciveConnectionView() --Recievers registered--");
		
		if(!listAlreadyCreated()) {
	        setContentView(R.layout.bt_recieve_connection_screen_layout);
	        
	        Button discoverbleButton = (Button)findViewById(R.id.button_discoverable);
	        
	        // The tag decides what the next click does. resetDiscoverableText puts
	        // BTN_MAKE_DISCOVERABLE back when the countdown ends.
	        discoverbleButton.setTag(BluetoothActivity.BTN_MAKE_DISCOVERABLE);
	        discoverbleButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// getTag() returns an Integer, and the constant is autoboxed to Integer before
					// equals is called, so the comparison is by value.
					if(v.getTag().equals(BTN_MAKE_DISCOVERABLE)) {
						//make ourselves discoverable for a set amount of time.
						ensureDiscoverable();
						// The spinner text is changed through the handler rather than in place,
						// after the discoverable request has been launched.
						mHandler.obtainMessage(HandlerIDs.SHOW_MAKING_DISCOVERBLE_SPINNER).sendToTarget();
					}
					else if(v.getTag().equals(BTN_CANCEL_DISCOVERABILITY)) {
						cancelDiscoverbility();
					}
					
				}
	        });
		}
	}

	/**
	 * Scanning side: shows the device-list layout, wires the scan button, registers broadcast
	 * filters for discovery and link events, and lists already-paired devices before any scan
	 * runs.
	 */
	protected void setupDeviceListView(){
    	setContentView(R.layout.bt_connection_screen_layout);
    	
    	Button scanButton = (Button)findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scanForDevices();
				// The scan button stays hidden until hideScanningProgressSpinner shows it again
				// when discovery finishes or is refused.
				v.setVisibility(View.GONE);
				mHandler.obtainMessage(HandlerIDs.SHOW_SCANNING_SPINNER).sendToTarget();
			}
        });
        
       // The adapter receives mDeviceClickListener, which expects each row's clicked view to carry
       // that row's DeviceVO as its tag.
       mBtDeviceModelAdapter = new BtDeviceModelAdapter(this, mDeviceClickListener);

       ListView deviceListView = (ListView) findViewById(R.id.bt_device_list_view);
       deviceListView.setAdapter(mBtDeviceModelAdapter);
       
       // Every filter is registered to the same mReceiver, which tells the events apart by action
       // string.
       IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
       registerReceiver(mReceiver, filter);
       
       // Register for broadcasts when discovery has finished
       filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
       registerReceiver(mReceiver, filter);
       
       // Register for broadcasts when the bluetooth state has changed
       filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
       registerReceiver(mReceiver, filter);
       
       // Register for broadcasts when ACL has been disconnected
       filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
       registerReceiver(mReceiver, filter);
       
       // Register for broadcasts when ACL has been connected.
       filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
       registerReceiver(mReceiver, filter);
       
       // Register for broadcasts when ACL has been disconnect requested
       filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
       registerReceiver(mReceiver, filter);
       
       registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
   	   registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
   	   registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
   	   registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED));
       
       Log.i(TAG, "setupDeviceListView()--Recievers registered--");
       
       
       

       // Get the local Bluetooth adapter
       mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       
       // Get a set of currently paired devices
       Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

       // If there are paired devices, add each one to the device list
       if (pairedDevices.size() > 0) {
          
           for (BluetoothDevice device : pairedDevices) {
               // Paired devices are added with paired = true. ACTION_FOUND later skips bonded
               // devices, so each one appears only once.
               DeviceVO dvo = new DeviceVO();
               dvo.name = device.getName();
               dvo.macAddress = device.getAddress();
               dvo.paired = true;
               mBtDeviceModelAdapter.addItem(dvo);
               
           }
       }
    }
	
	
	/**
	 * Cancelling first makes a second press restart discovery. Results then arrive as ACTION_FOUND
	 * broadcasts and end with ACTION_DISCOVERY_FINISHED.
	 */
	private void scanForDevices() {
		 // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
	}

	private void ensureDiscoverable() {
        // A request is made only when the adapter is not already connectable and discoverable.
        // When it already is, no activity result comes back, so the countdown is not started from
        // this call.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, ApplicationBuild.DISCOVERABLE_DURATION);
            startActivityForResult(discoverableIntent, ReceiverCodes.USER_DISCOVERABLE_RESULT);
        }
        
        
    }
	
	/**
	 * Cancels any running device scan and, through resetDiscoverableText, restores the waiting
	 * text, the button and the countdown value.
	 */
	private void cancelDiscoverbility() {
		mBluetoothAdapter.cancelDiscovery();
		mHandler.post(resetDiscoverableText);
	}
	
	/**
	 * Row click behaviour depends on recieveMode. An app opens a market search for its package
	 * name. A contact opens the system insert screen pre-filled from its ContactVO. A song plays
	 * its received file. Pictures and other modes do nothing.
	 */
	public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
    		 		
	    	  switch(BluetoothActivity.recieveMode) {
	    	  case BluetoothReceiveMode.APPS:
	    		  AppObjectVO avo = (AppObjectVO)btListModelAdapter.getItem(arg2);
	    		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"+avo.getPackageName()));
	    		  startActivity(intent);
	    		  break;
	    	  case BluetoothReceiveMode.CONTACTS: {
	    		  // onActivityResult has no case for this request code, so the insert screen's
	    		  // result is ignored.
	    		  final int PICK_CONTACT = 100;
	    		  ContactVO cvo = (ContactVO)btListModelAdapter.getItem(arg2);
	    		  Intent contactIntent = new Intent(android.content.Intent.ACTION_INSERT);
	    		  contactIntent = AddContactIntentFactory.mergeContactVOWithIntent(cvo, contactIntent);
	    		  startActivityForResult(contactIntent, PICK_CONTACT);
	    		  break;
	    	  }
	    	  case BluetoothReceiveMode.MUSIC:
	    		
	    		 
	    			// For music, the item is read from the clicked row view's tag rather than from
	    			// the adapter, so the row view must carry its AudioVO.
	    			AudioVO vo = (AudioVO)v.getTag();
	    			
	    			Intent audioIntent = new Intent();
	                audioIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, vo.name);
	                audioIntent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, vo.artistName);
	                audioIntent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, vo.albumName);
	                audioIntent.setAction(Intent.ACTION_VIEW);
	                // This is the same app_name/folder_music folder that savePlaylist writes to,
	                // so the received file is looked up by its bare fileName there.
	                File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/" + getString(R.string.folder_music) + "/" + vo.fileName);
	    			audioIntent.setDataAndType(Uri.fromFile(file), "audio/*");
	    			startActivity(audioIntent);
    		 
	    		  
	    		  break;
	    	  default:
    			  break;
	    	  }
    		  
    		 
    	}
    }; 
    
    /**
     * Connects to the device on the clicked row. The row's button is swapped for a spinner and
     * "connecting" text, and the row is remembered in deviceVO so later handler messages can
     * update or restore it.
     */
    private android.view.View.OnClickListener mDeviceClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		// Stop scanning before connecting
    		mBluetoothAdapter.cancelDiscovery();
    		
    		DeviceVO dvo = (DeviceVO)v.getTag();
    		String address = dvo.macAddress;
    		mHandler.obtainMessage(HandlerIDs.HIDE_CONNECT_BUTTON).sendToTarget();
    		
    		// Swap the connect button for the progress wheel on this row
    		View progSpinner = dvo.progressWheel;
    		View scanningTV = dvo.textView;
    		dvo.btn.setVisibility(View.GONE);
    		progSpinner.setVisibility(View.VISIBLE);
    		scanningTV.setVisibility(View.VISIBLE);
    		dvo.parentView.requestLayout();
    		
    		// Must be set before connect(), since showConnected or showConnectButton may run as
    		// soon as the service reports back.
    		deviceVO = dvo;
    		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
    		mBtConnService.connect(device);
    	}
    };
	
	/**
	 * Replaces the waiting screen with the list layout for the received type, binds the shared
	 * adapter and the row click listener, and records the mode. It is reached through mHandler
	 * when a message whose what equals a BluetoothReceiveMode value arrives.
	 */
	protected void setListMode(int mode) {
		switch(mode) {
    	
		case BluetoothReceiveMode.MUSIC:
			
			
			setContentView(R.layout.bt_music_listview_layout);
			mMainView = (ListView)findViewById(R.id.music_list_view);
			Button playlistBtn = (Button)findViewById(R.id.btn_add_playlist);
            // The playlist button leads to showFileNameDialog and then SavePlaylistThread, which
            // saves only the checked songs.
            playlistBtn.setOnClickListener(addAllAsPlaylistListner);

			mMainView.setAdapter(btListModelAdapter);
    		mMainView.setOnItemClickListener(myClickListener);
			// Once the mode is no longer NONE, hideScanningProgressSpinner does nothing and
			// setDialogProgress treats a full bar as the end of a receive.
			recieveMode = BluetoothReceiveMode.MUSIC;
    			
    		break;
    	case BluetoothReceiveMode.APPS:
    		
    		setContentView(R.layout.bt_app_list);
	    	mMainView = (ListView)findViewById(R.id.bt_app_list_view);
	    	mMainView.setAdapter(btListModelAdapter);
	    	mMainView.setOnItemClickListener(myClickListener);
    		Button addAllAppsBtn = (Button)findViewById(R.id.btn_save_all_apps);
            // The save-all button writes every received app, with its icon, to an XML file through
            // WriteXMLFilesThread.
            addAllAppsBtn.setOnClickListener(saveAllAsAppsListListner);

            recieveMode = BluetoothReceiveMode.APPS;
    		break;
    	case BluetoothReceiveMode.CONTACTS:
    		
    		setContentView(R.layout.bt_contact_list);
	    	mMainView = (ListView)findViewById(R.id.bt_app_list_view);
	    	Button addAllBtn = (Button)findViewById(R.id.btn_add_contacts);
            // Adding all contacts runs AddContactsThread, which inserts every received contact
            // into the phone's contacts.
            addAllBtn.setOnClickListener(mAddAllContactsListener);
            mMainView.setAdapter(btListModelAdapter);
    		mMainView.setOnItemClickListener(myClickListener);
	                         
            recieveMode = BluetoothReceiveMode.CONTACTS;
    		break;
    	case BluetoothReceiveMode.IMAGE:
    		setContentView(R.layout.bt_picture_listview_layout);
    		mMainView = (ListView)findViewById(R.id.bt_picture_list_view);
	    	mMainView.setAdapter(btListModelAdapter);
	    	mMainView.setOnItemClickListener(myClickListener);
	    	recieveMode = BluetoothReceiveMode.IMAGE;
    		break;
    		default:
    			break;
		}
		
	}
    
   
    
    
    /**
     * Handles discovery and link broadcasts for both layouts. Found devices are added to the
     * device list, the end of discovery restores the scan button, and any ACL disconnect is passed
     * to the service.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver: " + action);

            
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    DeviceVO dvo = new DeviceVO();
                    dvo.name = device.getName();
                    dvo.macAddress = device.getAddress();
                    dvo.paired = false;
                    // The id is the row count before the add. For example, with two paired rows
                    // already listed, the first found device gets id 2.
                    dvo.id = mBtDeviceModelAdapter.getCount();
                    mBtDeviceModelAdapter.addItem(dvo);
                    mBtDeviceModelAdapter.notifyDataSetChanged();
                }

                // When discovery is finished, hide the scanning spinner
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	hideScanningProgressSpinner();
            }
            
            else if (DeviceListActivity.OTHER_CONNECTED.equals(action)) {
            	hideScanningProgressSpinner();
            }
            
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            }
            else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            	intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
            }
            
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	// This fires for a disconnect on any device link. mBtConnService is always set
            	// here, because receivers are registered only after setupActivity creates it.
            	mBtConnService.connectionLost();
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            }
            else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            }
             
            else if(BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
            }
            
          
        }
    };

	/**
	 * Restores the scan button and hides the spinner, but only in NONE mode, where the device-list
	 * layout that holds these views is on screen.
	 */
	public void hideScanningProgressSpinner() {
		if(recieveMode != BluetoothReceiveMode.WAITING && recieveMode == BluetoothReceiveMode.NONE) {
			View progSpinner = findViewById(R.id.scan_progressbar);
	    	View scanningTV = findViewById(R.id.bt_scanning_textview);
	    	Button scanButton = (Button)findViewById(R.id.button_scan);
	    	LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_control_bar);
	    	progSpinner.setVisibility(View.GONE);
			scanningTV.setVisibility(View.GONE);
			scanButton.setVisibility(View.VISIBLE);
			bottomBar.requestLayout();
		}
	}

    /**
     * Replaces the progressDialog reference, so a later transfer-progress message would act on
     * this dialog. The save threads dismiss it from their background thread.
     */
    private void showSaveProgressDialog() {
    	progressDialog = new ProgressDialog(this); 
    	progressDialog.setTitle(getString(R.string.dialog_save_generic_title));
    	progressDialog.setIcon(R.drawable.save);
    	progressDialog.show();
    }
    
    /**
     * Asks for a file name, pre-filled with a default for the format: the apps file name for XML,
     * the playlist name for M3U. The FormatVO travels as the EditText's tag to the OK handler.
     */
    private void showFileNameDialog(FormatVO vo) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(getString(R.string.dialog_choose_filename));
    	
    	fileNameInput = new EditText(this);
    	switch(vo.format) {
    		case FormatVO.FORMAT_XML:
    			fileNameInput.setText(R.string.default_apps_filename);
	    		break;
    		case FormatVO.FORMAT_M3U_PLAYLIST:
    			fileNameInput.setText(R.string.default_playlist_filename);
    			break;
    		default:
    			break;
    	}
    	fileNameInput.setMaxLines(1);
    	fileNameInput.setSelectAllOnFocus(true);
    	alert.setView(fileNameInput);
    	
    	alert.setIcon(R.drawable.save);
    	
    	fileNameInput.setTag(vo);
    	alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    	
    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		  FormatVO vo = (FormatVO)fileNameInput.getTag();
	    		  // The name is passed on as typed. An empty name still saves, for example as
	    		  // ".xml" for the apps list.
	    		  String fn = fileNameInput.getText().toString();
	    		  
	    		  handleFileNameEntered(vo, fn);
    		  
    		  
    	  }
    	});
    	
    	alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	    // Canceled.
    	  }
    	});

    	alert.show();
    }
    
    /**
     * The XML path appends ".xml" here. The playlist path passes the bare name, because
     * savePlaylist adds ".m3u" itself and the playlist row in MediaStore is named without the
     * extension.
     */
    private void handleFileNameEntered(FormatVO vo, String filename) {
    	
    	switch(vo.format) {
			case FormatVO.FORMAT_XML:
				showSaveProgressDialog();
				WriteXMLFilesThread xmlthread = new WriteXMLFilesThread(filename+".xml");
				xmlthread.start();
				break;
			case FormatVO.FORMAT_M3U_PLAYLIST:
				showSaveProgressDialog();
				SavePlaylistThread thread = new SavePlaylistThread(filename);
				thread.start();
				break;
			default:
				break;
    	}
    	
    }
    
    private void addPicture(PictureVO vo) {
    	// Each add method casts the shared adapter to the type for the current mode, so an ADD
    	// message for a different type throws ClassCastException.
    	BtPictureListModelAdapter adapter = (BtPictureListModelAdapter)btListModelAdapter;
    	adapter.addItem(vo);
    	adapter.notifyDataSetChanged();
    }
    
    private void addContact(ContactVO cvo){
    	
    	BtContacListModelAdapter adapter = (BtContacListModelAdapter)btListModelAdapter;
    	adapter.addItem(cvo);
    	adapter.notifyDataSetChanged();
    }
    
    private void addApp(AppObjectVO avo){
    	BtListModelAdapter adapter = (BtListModelAdapter)btListModelAdapter;
    	adapter.addItem(avo);
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * The photo is applied to the most recently added contact, so each UPDATE_CONTACT_BITMAP must
     * follow its own ADD_CONTACT. Clearing useDefaultIcon makes AddContactsThread store the photo,
     * and the receipt tells the sender this contact arrived.
     */
    private void updateContactBitmap(int id, Bitmap bitmap) {
    	BtContacListModelAdapter adapter = (BtContacListModelAdapter)btListModelAdapter;
    	ContactVO cvo = adapter.getLastAdded();
		cvo.photo = bitmap;
		cvo.useDefaultIcon = false;
		adapter.setPhoto(cvo.contact_id, bitmap);
		adapter.notifyDataSetChanged();
		mHandler.obtainMessage(HandlerIDs.SEND_RECEIPT_CONFIRMED, BluetoothMetaVO.TYPE_CONTACT, cvo.contact_id).sendToTarget();
    }
    
    /**
     * Attaches the received image file to the last added picture and builds a thumbnail of about
     * 60 pixels. The first decode reads only the bounds, and the second decodes at a power-of-two
     * sample size. A failed decode leaves imageObj null, but the receipt is still sent.
     */
    private void updateImageFile(String fullPath) {
    	BtPictureListModelAdapter adapter = (BtPictureListModelAdapter)btListModelAdapter;
    	PictureVO vo = adapter.getLastAdded();
    	vo.fullPath = fullPath;
    	Bitmap bmp = null;
		float maSize = 60;
		try {
				//decode based on the size of the output image
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(vo.fullPath,o2);
			    int s = 1;
			    // Example: for a 1000×800 image, 60/1000 = 0.06, and log(0.06)/log(0.5) ≈ 4.06,
			    // which rounds to 4. That gives a sample size of 16 and a width of about 62.
			    // Images of 60 pixels or less keep s = 1.
			    if(o2.outHeight > maSize || o2.outWidth > maSize)
			        s = (int)Math.pow(2,
			                (int) Math.round(Math.log(maSize / (double) Math.max(o2.outHeight, o2.outWidth)) / Math.log(0.5)));
			    
			    o2.inSampleSize = s;
			    o2.inJustDecodeBounds = false;
			    bmp = BitmapFactory.decodeFile(vo.fullPath, o2);
			
			    
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		vo.imageObj = bmp;
    	adapter.notifyDataSetChanged();
    	// Confirms the picture to the sender by its list_id.
    	mHandler.obtainMessage(HandlerIDs.SEND_RECEIPT_CONFIRMED, BluetoothMetaVO.TYPE_FILE, vo.list_id).sendToTarget();
    }
    
    
    
    /**
     * As with contacts, the icon goes to the most recently added app, and the receipt carries that
     * app's id.
     */
    private void updateAppBitmap(int id, Bitmap bitmap) {
    	BtListModelAdapter adapter = (BtListModelAdapter)btListModelAdapter;
    	AppObjectVO avo = adapter.getLastAdded();
    	avo.iconObj = bitmap;
		adapter.notifyDataSetChanged();
		mHandler.obtainMessage(HandlerIDs.SEND_RECEIPT_CONFIRMED, BluetoothMetaVO.TYPE_APPLIST, avo.getId()).sendToTarget();
    }
    
    /**
     * Attaches the received music file to the last added song and registers it in the MediaStore.
     * The row id is stored in avo.id, and SavePlaylistThread later uses it as each member's
     * AUDIO_ID.
     */
    private void updateMusicFile(String fullPath) {
    	BtAudioListModelAdapter adapter = (BtAudioListModelAdapter)btListModelAdapter;
    	AudioVO avo = adapter.getLastAdded();
    	avo.fullPath = fullPath;
    	try{
	    	
	        ContentResolver cr = getContentResolver();
	        ContentValues values = new ContentValues();
	
	        values.put(MediaStore.MediaColumns.DISPLAY_NAME, avo.name);
	        values.put(MediaStore.MediaColumns.DATA, fullPath);
	        values.put(MediaStore.MediaColumns.TITLE, avo.name);
	        values.put(MediaStore.MediaColumns.SIZE, avo.fileSize);
	        values.put(MediaStore.Audio.AudioColumns.ARTIST, avo.artistName);
	        values.put(MediaStore.Audio.AudioColumns.ALBUM, avo.albumName);
	        values.put(MediaStore.Audio.AudioColumns.DURATION, avo.duration);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, "vnd.android.cursor.dir/audio");
	
	        Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	        // If insert returns null, the NullPointerException here lands in the same catch as a
	        // failed insert.
	        avo.id = Long.parseLong(uri.getLastPathSegment());
	        Log.d(TAG, "inserted song:" + uri.toString());
    	}
    	catch(Exception e) {
    		// Fallback: find the MediaStore row that already has this file path and take its _ID.
    		// If neither step works, avo.id keeps its earlier value.
    		try {
		    	String[] projection = new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA };
		    	ContentResolver cr = getContentResolver();
		    	String selectArgs = MediaStore.MediaColumns.DATA + "=?";
		    	Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selectArgs,
		    			new String[] { fullPath }, null);
		    	if (c.moveToFirst()) {
		    		avo.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
		    	}
		    	c.close();
    		}
    		catch(Exception e1) {
    			e1.printStackTrace();
    		}
    	}
    	adapter.notifyDataSetChanged();
    	// The receipt is sent whether or not the MediaStore registration succeeded.
    	mHandler.obtainMessage(HandlerIDs.SEND_RECEIPT_CONFIRMED, BluetoothMetaVO.TYPE_MUSIC, avo.list_id).sendToTarget();
    }

   
    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HandlerIDs.MESSAGE_STATE_CHANGE:
            	// msg.obj is compared as a string with the CONNECTED state. Any other state only
            	// reaches the device-name code below.
            	if(msg.obj.toString().equals(ConnectionState.CONNECTED)) {
            		showConnected();
            	}
            	// falls through to the device name handling
            case HandlerIDs.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(Keys.DEVICE_NAME);
            	// Sets the result returned to whichever activity started this one, marking that a
            	// connection took place.
            	Intent intent = new Intent();
                intent.putExtra(DeviceListActivity.OTHER_CONNECTED, DeviceListActivity.OTHER_CONNECTED);
                setResult(Activity.RESULT_OK, intent);
               
                break;
            	
            case HandlerIDs.MESSAGE_PING:
            	sendReply();
            	break;
                
            case HandlerIDs.MESSAGE_SET_PROGRESS_MAX:
            	setProgressMax(msg.arg1);
            	break;
            	
            // Receipts queued by the update methods go back to the sender through the service. The
            // pair (-1, -1) from setDialogProgress closes the receive.
            case HandlerIDs.SEND_RECEIPT_CONFIRMED:
            	sendReceipt(msg.arg1, msg.arg2);
            	break;
            	
            case HandlerIDs.MESSAGE_SET_PROGRESS:
            	setDialogProgress(msg.arg1);
            	break;
                
            case HandlerIDs.FINISH_UP:
            	// Waits one second, then stops the service and finishes through the finishUp
            	// runnable.
            	mHandler.postDelayed(finishUp, 1000);
            	break;
                
            case HandlerIDs.MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(Keys.TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
                
            case HandlerIDs.MESSAGE_SHOW_PROGRESS_DIALOG:
            	showProgDialog();
            	break;
            	
	            case HandlerIDs.UPDATE_CONTACT_BITMAP:
	            	updateContactBitmap(msg.arg1, (Bitmap)msg.obj);
	            	break;
	            case HandlerIDs.ADD_CONTACT:
	            	addContact((ContactVO)msg.obj);
	            	break;
	            case HandlerIDs.UPDATE_APP_BITMAP:
	            	updateAppBitmap(msg.arg1, (Bitmap)msg.obj);
	            	break;
	            case HandlerIDs.ADD_APP:
	            	addApp((AppObjectVO)msg.obj);
	            	break;
	            case HandlerIDs.UPDATE_PICTURE_BITMAP:
	            	updateImageFile((String)msg.obj);
	            	break;
	            case HandlerIDs.UPDATE_MUSIC_FILE:
	            	updateMusicFile((String)msg.obj);
	            	break;
	            case HandlerIDs.ADD_PICTURE:
	        		addPicture((PictureVO)msg.obj);
	        		break;
	            // This label is a ReceiverCodes value, and the labels below include
	            // BluetoothReceiveMode values. The compiler rejects duplicate case labels, so all
	            // these constants from the three classes must differ.
	            case ReceiverCodes.REQUEST_MAKE_DISCOVERABLE:
	            	ensureDiscoverable();
	            	break;
	            case HandlerIDs.SHOW_SCANNING_SPINNER:
	            	showScanningProgressSpinner();
	            	break;
	            case HandlerIDs.SHOW_MAKING_DISCOVERBLE_SPINNER:
	            	showMakingDiscoverable();
	            	break;
	            case HandlerIDs.MESSAGE_UNABLE_TO_CONNECT:
	            	showConnectButton();
	            	break;
	            case HandlerIDs.SET_PROG_DIALOG_TITLE:
	            	setProgDialogTitle((String)msg.obj);
	            	break;
	            case HandlerIDs.NOTIFY_DATA_CHANGED:
	            	// Throws if the adapter was cleared in onDestroy and the message arrives
	            	// afterwards.
	            	BluetoothActivity.btListModelAdapter.notifyDataSetChanged();
	            	break;
	            case BluetoothReceiveMode.CONTACTS:
	            	setListMode(BluetoothReceiveMode.CONTACTS);
	            	break;
	            case BluetoothReceiveMode.APPS:
	            	setListMode(BluetoothReceiveMode.APPS);
	            	break;
	            case BluetoothReceiveMode.IMAGE:
	            	setListMode(BluetoothReceiveMode.IMAGE);
	            	break;
	            case BluetoothReceiveMode.MUSIC:
	            	setListMode(BluetoothReceiveMode.MUSIC);
	            	break;
	            case HandlerIDs.ERROR_RECONNECTING:
	            	Toast.makeText(c, c.getString(R.string.toast_reconnection_fail), Toast.LENGTH_LONG).show();
	            	break;
            }
        }
    };
    
    protected void sendReceipt(int type, int id) {
    	mBtConnService.sendConfirmReceipt(type,id);
	}

	/**
	 * Answers the service's ping with REPLY_OK.
	 */
	private void sendReply() {
		mBtConnService.sendReply(BluetoothMetaVO.REPLY_OK);	
	}

	/**
	 * On connect, a screen-dim wake lock is taken and any earlier one is released first, so at
	 * most one is held. Then the waiting dialog is dismissed on the receive side, or the
	 * connecting row is marked "connected" on the scanning side.
	 */
	protected void showConnected() { 
		powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BluetoothActivity");
		wakeLock.acquire();
		if(recieveMode == BluetoothReceiveMode.WAITING) {
			dialog.dismiss();
		}
		else if(recieveMode == BluetoothReceiveMode.NONE) {
			// deviceVO is null when the connection came in without a row being clicked. The catch
			// absorbs that case.
			try {
				DeviceVO dvo = deviceVO;
				View progSpinner = dvo.progressWheel;
				dvo.textView.setText("connected");
				progSpinner.setVisibility(View.GONE);
		     	dvo.parentView.requestLayout();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    
    protected void showMakingDiscoverable() {
    	TextView makingdiscoverableTV = (TextView)findViewById(R.id.bt_scanning_textview);
    	LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_control_bar);
    	makingdiscoverableTV.setText(R.string.bt_making_discoverable_string);
    	bottomBar.requestLayout();

	}
    
    /**
     * Undoes mDeviceClickListener's swap when the service reports MESSAGE_UNABLE_TO_CONNECT, so
     * the user can tap the row's connect button again.
     */
    protected void showConnectButton() {
    	DeviceVO dvo = deviceVO;
		View progSpinner = dvo.progressWheel;
		View scanningTV = dvo.textView;
		
		progSpinner.setVisibility(View.GONE);
     	scanningTV.setVisibility(View.GONE);
     	dvo.btn.setVisibility(View.VISIBLE);
     	dvo.parentView.requestLayout();
    }
    
    /**
     * Counts down the discoverable window once a second while the adapter is discoverable and not
     * connected. With discoverableSeconds at 3, it shows 3, 2 and 1 one second apart. After
     * showing 1 the counter reaches 0 and the reset is posted 100 ms later.
     */
    private Runnable updateDiscoveryText = new Runnable() {
    	public void run() {
    		
    		
    		
    	 	if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
    	 			&& !mBtConnService.getState().equals(ConnectionState.CONNECTED)) {
    	 		TextView makingdiscoverableTV = (TextView)findViewById(R.id.bt_scanning_textview);
    	 		Button makeDiscoverableButton = (Button)findViewById(R.id.button_discoverable);
    	 		makeDiscoverableButton.setVisibility(View.GONE);
    	 		makingdiscoverableTV.setText("Discoverable for \n"+discoverableSeconds+" seconds");
    	 		discoverableSeconds--;
    	 		
    	 		if(discoverableSeconds > 0) {
    	 			mHandler.postDelayed(updateDiscoveryText, 1000);
    	 			
    	 		}else {
    	 			mHandler.postDelayed(resetDiscoverableText, 100);
    	 			
    	 		}
    	 	}else {
    	 		// Discoverability ended early or a connection was made, so the screen goes back to
    	 		// its waiting state.
    	 		mHandler.postDelayed(resetDiscoverableText, 100);
    	 	}
    	}
    };
    
    /**
     * Restores the waiting text, the make-discoverable button with its tag, and the countdown
     * value, but only while not connected, so the connected screen is left alone.
     */
    private Runnable resetDiscoverableText = new Runnable() {
    	public void run() {
    		if(!mBtConnService.getState().equals(ConnectionState.CONNECTED)) {
    	 		TextView makingdiscoverableTV = (TextView)findViewById(R.id.bt_scanning_textview);
    	 		Button makeDiscoverableButton = (Button)findViewById(R.id.button_discoverable);
    	 		makeDiscoverableButton.setText(R.string.discoverable);
    	 		makingdiscoverableTV.setText(R.string.bt_waiting_for_connection_title);
    	 		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_control_bar);
    	 		makeDiscoverableButton.setVisibility(View.VISIBLE);
    	 		makeDiscoverableButton.setTag(BluetoothActivity.BTN_MAKE_DISCOVERABLE);
    	 		bottomBar.requestLayout();
    	 		discoverableSeconds = ApplicationBuild.DISCOVERABLE_DURATION;
    		}
    	 	}
    	
    };
    
	/**
	 * Shows the scan spinner and text in the bottom bar. The scan button itself was already hidden
	 * by its click handler.
	 */
	protected void showScanningProgressSpinner() {
		View progSpinner = findViewById(R.id.scan_progressbar);
    	View scanningTV = findViewById(R.id.bt_scanning_textview);
    	LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_control_bar);
    	progSpinner.setVisibility(View.VISIBLE);
		scanningTV.setVisibility(View.VISIBLE);
		bottomBar.forceLayout();	
	}
	
	/**
	 * Moves the transfer bar. On the receive side (mode not NONE), a value at or past the max ends
	 * the transfer. For example, with max 10, progress 10 dismisses the dialog and shows a toast.
	 * When nothing is being sent back, the closing receipt (-1, -1) is also sent. The wake lock is
	 * then released, and the empty catch covers a null or unheld lock.
	 */
	private void setDialogProgress(int value) {
    	progressDialog.setProgress(value);
    	if(recieveMode != BluetoothReceiveMode.NONE && progressDialog.getMax() <= value) {
    		progressDialog.dismiss();  
    		Toast.makeText(this, getString(R.string.bt_receive_complete), Toast.LENGTH_SHORT).show();  
    		if(BluetoothActivity.sendMode == BluetoothSendMode.NONE) {
    			mBtConnService.stoppingIntentionally = true;
    			sendReceipt(-1,-1);
    		}
    		try {
    			wakeLock.release();
    		}
    		catch(Exception e) { }
    		
    	}   	
    }
    
    private void setProgDialogTitle(String title) {
    	progressDialog.setTitle(title);
    }
    
    /**
     * Acts on whichever dialog progressDialog holds, so MESSAGE_SHOW_PROGRESS_DIALOG is expected
     * before MESSAGE_SET_PROGRESS_MAX.
     */
    private void setProgressMax(int max){
    	
    	progressDialog.setMax(max);
    }
    
    /**
     * Starts a fresh horizontal, determinate bar at 0 for each transfer. Any exception while
     * building or showing it is swallowed, which can leave the dialog unshown.
     */
    private void showProgDialog() {
    	try {
    		progressDialog = null;
	    	progressDialog = new ProgressDialog(this); 
	    	progressDialog.setOwnerActivity(this);
	        Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
	    	progressDialog.setProgressDrawable(drawable);
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setIndeterminate(false);
	    	progressDialog.setProgress(0);
	    	progressDialog.setIcon(R.drawable.bt_icon);
	    	progressDialog.setTitle(getString(R.string.bt_sending_apps_title));
	    	progressDialog.show();
    	}
    	catch(Exception e) {
    		
    	}
    }
    
    /**
     * Runs after FINISH_UP's one-second delay.
     */
    private Runnable finishUp = new Runnable() {
    	public void run() {
    		if (mBtConnService != null) { mBtConnService.stop(); }
    		finish();
    	}
    };
	
	private android.view.View.OnClickListener addAllAsPlaylistListner = new OnClickListener() {	
		public void onClick(View v) {
			// The FormatVO's format field selects both the default name in the dialog and which
			// save thread runs.
			FormatVO vo = FormatVOFactory.create(FormatVO.TYPE_SAVE, FormatVO.FORMAT_M3U_PLAYLIST, c);
			showFileNameDialog(vo);
			
		}
	};
	
	private android.view.View.OnClickListener saveAllAsAppsListListner = new OnClickListener() {
		public void onClick(View v) {
			FormatVO vo = FormatVOFactory.create(FormatVO.TYPE_SAVE, FormatVO.FORMAT_XML, c);
			showFileNameDialog(vo);
		}
	};
	
	
    
    
	/**
	 * Saves the received app list off the UI thread: icons first into the bitmap cache, then the
	 * XML file. It dismisses the save dialog, then sends the toast through mHandler, because
	 * toasts need the UI thread.
	 */
	private class WriteXMLFilesThread extends Thread {
		private String fn;
		
		public WriteXMLFilesThread(String fn) {
			this.fn = fn;
		
		}
		
		public void run() {
			
			saveBitmapsToCache();
			writeFileToSD(fn, getXMLString());
			progressDialog.dismiss();
			
			String toastString = fn+getSavedToAppsString();
			Bundle bundle = new Bundle();
    		bundle.putString(Keys.TOAST, toastString);
            // Tell the user where the file was saved
            Message msg = mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST);
            msg.setData(bundle);
            msg.sendToTarget();
			
		}
		
	}

	/**
	 * Writes the checked songs to an m3u file, registers that file as a MediaStore playlist, and
	 * adds each checked song as a member in list order, reporting back with MESSAGE_TOAST.
	 */
	private class SavePlaylistThread extends Thread {
		private String fn;
		private File playlistFile;
	
		public SavePlaylistThread(String fn){
			this.fn = fn;
		}
		
		public void run() {
			playlistFile = savePlaylist(fn);
			BtAudioListModelAdapter listModel = (BtAudioListModelAdapter)btListModelAdapter;
			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Audio.Playlists.NAME, fn);
			values.put(MediaStore.Audio.Playlists.DATA, playlistFile.getAbsolutePath());
			ContentResolver cr = getContentResolver();
			Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			
			Log.d(TAG, uri.toString());
			
			String[] cols = new String[] {
			        "count(*)"
			};
		
			// base is the count(*) returned for the new playlist's uri, and it offsets every play
			// order.
			Cursor cur = cr.query(uri, cols, null, null, null);
			cur.moveToFirst();
			final int base = cur.getInt(0);
			cur.close();

			String playlistID = uri.getLastPathSegment();
			Log.d(TAG, playlistID);
			int len = listModel.getCount();
			int position = 0;
			// position counts only the checked rows. For example, with base 0 and rows 0, 2 and 5
			// checked, they get play orders 0, 1 and 2.
			for(int i = 0; i < len;i++) {
			if(listModel.getItem(i).isChecked()) {
				AudioVO vo = listModel.getItem(i);
				Uri playListUri =	MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistID));
				ContentValues songvalues = new ContentValues();
				songvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(String.valueOf(base + position++)));
				// vo.id is the MediaStore id set by updateMusicFile when the song was received.
				songvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, vo.id);
				cr.insert(playListUri, songvalues);
				
			}
			}
			progressDialog.dismiss();
			
			String toastString = fn+getSavedToMusic();
			Bundle bundle = new Bundle();
    		bundle.putString(Keys.TOAST, toastString);
            // Tell the user where the playlist was saved
            Message msg = mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST);
            msg.setData(bundle);
            msg.sendToTarget();
		}
	}
	
	private String getSavedToMusic() {
		return getString(R.string.saved_to)+getString(R.string.app_name)+"/"+getString(R.string.folder_music);
	}

	private String getSavedToAppsString() {
		return getString(R.string.saved_to)+getString(R.string.app_name)+"/"+getString(R.string.folder_apps);
    }

    /**
     * Builds the apps XML by string concatenation: a header, then one XMLFactory entry per app
     * with its name, package name and id, inside a listables element. An empty list gives just the
     * empty element.
     */
    private String getXMLString() {
    	String xmlString = "";
    	BtListModelAdapter listModel = (BtListModelAdapter)btListModelAdapter;
		int len = listModel.getCount();
		xmlString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlString += "\n\n<listables listType=\"APPS\" >\n\n";
		for(int i = 0; i < len; i++) {
			AppObjectVO vo = (AppObjectVO)listModel.getItem(i);
			ListableVO lvo = new ListableVO();
			lvo.name = vo.name;
			lvo.packageName = vo.packageName;
			lvo.id = vo.id;
			xmlString += XMLFactory.createXMLFromVO(lvo);
		}
		xmlString += "\n\n</listables>";
		return xmlString;
    }
    
    /**
     * Writes the text to app_name/folder_apps on external storage. Each mkdir creates only one
     * level, so the storage root must exist. When the root is not writable nothing is written, yet
     * the File is still returned. An IOException is only logged.
     */
    private File writeFileToSD(String filename, String data) {
    	File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.app_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_apps));
		subdirectory.mkdir();
		
	      
		File myFile = new File(subdirectory, filename);
		
		try {
		    
	      if (root.canWrite()){
	        
	        FileWriter myWriter = new FileWriter(myFile);
	        BufferedWriter out = new BufferedWriter(myWriter);
	        out.write(data);
	        out.flush();
	        out.close();
	      }
	    } catch (IOException e) {
	      Log.e("file write error", "Could not write file " + e.getMessage());
	      
	    }
	    return myFile;
    }
    
    /**
     * Writes one line per checked song holding only its fileName. That name is relative, so it
     * resolves against this same music folder where the received files live. The file is UTF-8 and
     * is always closed in the finally block.
     */
    private File savePlaylist(String filename) {
    	BtAudioListModelAdapter listModel = (BtAudioListModelAdapter)btListModelAdapter;
    	File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.app_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_music));
		subdirectory.mkdir();
	      
		File myFile = new File(subdirectory, filename+".m3u");
		String UTF8 = "utf8";
        int BUFFER_SIZE = 8192;
        BufferedWriter out = null;
        try {
			// If opening fails, out stays null, and the write block below is skipped.
			out = new BufferedWriter(
			            new OutputStreamWriter(new FileOutputStream(myFile), UTF8), BUFFER_SIZE);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
        
		try {
		    
	      // Nothing is written when storage is not writable or the file could not be opened.
	      if (root.canWrite() && out != null){
	    
	    	int len = listModel.getCount(); 
			for(int i = 0; i < len; i++) {
				if(listModel.getItem(i).isChecked()) {
					AudioVO vo = listModel.getItem(i);
					out.write(vo.fileName+"\n");
				}
			}
	      }
	    } catch (IOException e) {
	      Log.e("file write error", "Could not write file " + e.getMessage());
	      
	    } finally {
	      try {
	        if (out != null)
	          out.close();
	      } catch (IOException e) {
	        Log.e("file write error", "Could not close file " + e.getMessage());
	      }
	    }
	    return myFile;
    }
    
    /**
     * Saves each app's icon as a PNG named after its package name in the bitmap-cache folder. A
     * ".nomedia" file there keeps the media scanner out of the folder. Each app has its own try,
     * so a missing icon or a failed write skips only that app.
     */
    private void saveBitmapsToCache() {
    	BtListModelAdapter listModel = (BtListModelAdapter)btListModelAdapter;
    	File root = Environment.getExternalStorageDirectory();
		File directory = new File(root, getString(R.string.app_name));
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.folder_apps));
		subdirectory.mkdir();
		
	    int len = listModel.getCount();
	    
		for(int i = 0; i < len; i++) {
			try {
				AppObjectVO vo = (AppObjectVO)listModel.getItem(i);
				Bitmap bitmap = (Bitmap)vo.iconObj;
				File cacheDirectory = new File(subdirectory, getString(R.string.folder_bitmap_cache));
				cacheDirectory.mkdir();
				
				File noMedia = new File(cacheDirectory, ".nomedia");
				FileOutputStream noMediaOutStream = new FileOutputStream(noMedia);
				noMediaOutStream.write(0);
				noMediaOutStream.close();
				
				File bitmapFile = new File(cacheDirectory, vo.getPackageName()+".png");
				// A package name such as "../x" would resolve outside the cache folder, so that
				// entry is skipped.
				if(!isInsideDirectory(cacheDirectory, bitmapFile)) {
					continue;
				}
				
				FileOutputStream bitmapOutStream = new FileOutputStream(bitmapFile);
				BufferedOutputStream bitmapBuffOutStream = new BufferedOutputStream(bitmapOutStream);
				
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBuffOutStream);
					bitmapBuffOutStream.flush();
				} finally {
					bitmapBuffOutStream.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
    }
	
    /**
     * The trailing separator stops a sibling folder whose name only starts with the cache folder's
     * name from counting as inside it. Canonical paths resolve ".." and links before the prefix is
     * compared.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
    	String dirPath = directory.getCanonicalPath() + File.separator;
    	return file.getCanonicalPath().startsWith(dirPath);
    }
	
	protected void showAddingContactsDialog() {
		addingContactsDialog = new ProgressDialog(this); 
		addingContactsDialog.setTitle(getString(R.string.dialog_adding_contacts));
		addingContactsDialog.setMessage(getString(R.string.dialog_adding_contacts_body));
		addingContactsDialog.setIcon(R.drawable.people_and_book_icon);
		addingContactsDialog.show();
		
	}
	
	/**
	 * Shows the adding dialog and starts AddContactsThread, which dismisses that dialog when it
	 * ends.
	 */
	private android.view.View.OnClickListener mAddAllContactsListener = new OnClickListener() {
		
		public void onClick(View v) {
			showAddingContactsDialog();
			addContactsThread = new AddContactsThread();
			addContactsThread.start();
		}
	};
	
	/**
	 * Adds every received contact to the phone's contacts in the background.
	 */
	protected AddContactsThread addContactsThread = null;
	/**
	 * Inserts each received contact as its own batch. The batch is a raw contact with no account,
	 * then a name, postal address, optional photo, phone and email, all pointing back to operation
	 * 0. Only the first phone, email and address are used, and missing ones become empty strings
	 * with type 0. The first failed batch stops the loop, and contacts already added stay.
	 */
	private class AddContactsThread extends Thread {
		
		
		public AddContactsThread() {
			
		}
		
		public void run() {
			int len = btListModelAdapter.getCount();
			
			boolean success = true;
			
			for(int i = 0; i < len; i++) {
				
				ContactVO cvo = (ContactVO)btListModelAdapter.getItem(i);

				String phone = "",
				email = "",
				street = "",
				city = "",
				country ="",
				zip = "",
				regionState = ""; 
				
				int phoneType = 0;
				int emailType = 0;
				
				if(cvo.phoneVOList.size() > 0) {
					phone = cvo.phoneVOList.get(0).number;
					phoneType = cvo.phoneVOList.get(0).typeID;
				}
				
				if(cvo.emailVOList.size() > 0) {
					email = cvo.emailVOList.get(0).email;
					emailType = cvo.emailVOList.get(0).typeID;
				}
					
					if(cvo.addressVOList.size() > 0) {
						street = cvo.addressVOList.get(0).street;
						city = cvo.addressVOList.get(0).city;
						country = cvo.addressVOList.get(0).country;
						zip = cvo.addressVOList.get(0).zip;
						regionState = cvo.addressVOList.get(0).regionState;
					}
					ArrayList<ContentProviderOperation> op_list = 
						new ArrayList<ContentProviderOperation>();
					
						op_list.add(ContentProviderOperation.newInsert(
							   RawContacts.CONTENT_URI)
	                           .withValue(RawContacts.ACCOUNT_TYPE, null)
	                           .withValue(RawContacts.ACCOUNT_NAME, null)
	                           .build());
	                op_list.add(ContentProviderOperation.
	                           newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
	                           .withValueBackReference(
	                           ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
	                           .withValue(ContactsContract.Data.MIMETYPE,
	                           ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	                           .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, cvo.fullName)
	                           .build());
	                op_list.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI) 
	                           .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0) 
	                           .withValue(ContactsContract.Data.MIMETYPE,
	                           ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
	                           .withValue(StructuredPostal.STREET, street)
	                           .withValue(StructuredPostal.CITY, city)
	                           .withValue(StructuredPostal.REGION, regionState)
	                           .withValue(StructuredPostal.POSTCODE, zip)
	                           .withValue(StructuredPostal.COUNTRY, country)
	                           .build());
	                
	                // useDefaultIcon is cleared by updateContactBitmap, so only contacts whose
	                // photo arrived get a photo row.
	                if(!cvo.useDefaultIcon) {
	                	ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 64);
	                	Bitmap bitmap = (Bitmap)cvo.photo;
	                	bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	                	
	                	byte[] buf = bos.toByteArray();
	                	
   
	                	op_list.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI) 
	    	                           .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0) 
	    	                           .withValue(ContactsContract.Data.MIMETYPE,
	    	                           ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
	    	                           .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, buf)
	    	                           .build());
	                	
	                }
	                
	                op_list.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI) 
	                           .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0) 
	                           .withValue(ContactsContract.Data.MIMETYPE,
	                           ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                           .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
	                           .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
	                           .build());   
	                
	                op_list.add(
	                           ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI) 
	                           .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0) 
	                           .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
	                           .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
	                           .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
	                           .build());
	                // The batch is applied per contact, so a failure affects only this contact and
	                // the ones after it.
	                try {
	                	getContentResolver().applyBatch(ContactsContract.AUTHORITY, 
	                			op_list);
	                }
	                catch(Exception e) {
	                	e.printStackTrace();
	                	Message msg = mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST);
	                	Bundle bundle = new Bundle();
	                	bundle.putString(Keys.TOAST, "Error adding contacts");
	                	msg.setData(bundle);
	                	mHandler.sendMessage(msg);
	                	success = false;
	                	break;
	                }
			}
			
			if(success) {
				Message msg = mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST);
            	Bundle bundle = new Bundle();
            	bundle.putString(Keys.TOAST, "Contacts added");
            	msg.setData(bundle);
            	mHandler.sendMessage(msg);
			}
			// Dismissed on success and after a failure alike, from this background thread.
			addingContactsDialog.dismiss();
		}
	}
   
    
}
