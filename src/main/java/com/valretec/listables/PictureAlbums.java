/*
 * Lists the device's picture albums from MediaStore and lets the user filter and open them. A
 * background LoadListThread walks the image table, keeps the first row of each bucket, decodes a
 * small thumbnail for it and posts each album to mHandler, which appends it to the static
 * listModel on the UI thread. A search keeps the current list as fullListAdapter once, then
 * rebuilds listModel from it; while that copy exists, newly loaded albums go into it and the last
 * query runs again. Both adapters are static, so a recreated activity reuses the list instead of
 * reloading, and refresh or loadList clear them to start over. Tapping an album opens Pictables
 * with its bucket id.
 */
package com.valretec.listables;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.Keys;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.models.PictureAlbumListModelAdapter;
import com.valretec.listables.donate.vo.PictureVO;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PictureAlbums extends Activity {
	private static final String TAG = "PictureAlbums";
	final private static boolean D = false;
	final private static boolean GLOBAL_DEBUG = false;
	final private static boolean LOCAL_DEBUG = true;
	
	protected Thread loadListThread;
	private Context context;
	private Button searchBtn;
	private ListView mLView;
	/**
	 * Static so it outlives the activity: onCreate only builds it and starts a load when it is
	 * null, otherwise it just reattaches it to the new ListView.
	 */
	public static PictureAlbumListModelAdapter listModel = null;
	/** Static like listModel, so a recreated activity still searches the full list. Each new load clears it. */
	private static PictureAlbumListModelAdapter fullListAdapter;
	/**
	 * Kept so the handler can rerun the same filter when an album arrives in the middle of a
	 * search.
	 */
	private static String lastQuery;
    /**
     * Created on the UI thread, so the loader thread's messages are handled there, where the list
     * adapters are changed.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerIDs.UPDATE_PROGRESS_DIALOG: // found
				PictureVO vo = (PictureVO)msg.obj;
				// While a search is shown, the album joins the full list and the search runs again.
				if (fullListAdapter != null) {
					fullListAdapter.addItem(vo);
					doMySearch(lastQuery);
					break;
				}
				listModel.addItem(vo);
				listModel.notifyDataSetChanged();
				break;
			}
        }
    };
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		context = this;
		setContentView(R.layout.picture_album_listview_layout);
		searchBtn = (Button)findViewById(R.id.search_btn);
		// On a first launch listModel is still null here, so handleIntent skips any search; on a
		// recreated activity the static list already exists and the search runs before the
		// ListView is wired.
		handleIntent(getIntent());
		SearchManager.OnCancelListener searchCancelListener;
		View.OnClickListener searchBtnListener;
		SearchManager sm = (SearchManager)getSystemService(SEARCH_SERVICE);
		
		searchCancelListener = new SearchManager.OnCancelListener() {
				public void onCancel(){
					return; 
				}
		};
		
		searchBtnListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		};

		if (listModel == null) {
			listModel = new PictureAlbumListModelAdapter(this);
			mLView = (ListView)findViewById(R.id.picture_list_view);
			mLView.setAdapter(listModel);
			mLView.setItemsCanFocus(true);
			// Despite its name this only starts the loader thread; albums then appear one by one
			// through mHandler.
			this.showPleaseWaitDialog();
		} else {
			mLView = (ListView)findViewById(R.id.picture_list_view);
			mLView.setAdapter(listModel);
			mLView.setItemsCanFocus(true);
		}
		
		searchBtn.setOnClickListener(searchBtnListener);
		sm.setOnCancelListener(searchCancelListener);
        mLView.setOnItemClickListener(myClickListener);
	}
	
	public boolean onSearchRequested(){
        return super.onSearchRequested();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
        // Before the first list exists there is nothing to search.
        if (intent != null && listModel != null) {
        	if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            doMySearch(query);
			}
        }
    }
    
    private void doMySearch(String query) {
    	lastQuery = query;
    	selectNone();
    	if (fullListAdapter == null) {
    		// The first search after a load keeps listModel's current contents as fullListAdapter;
    		// later queries filter that instead of the narrowed listModel.
    		fullListAdapter = (PictureAlbumListModelAdapter)listModel.clone();
    	}
    	listModel.reset();
		String patStr = query.trim().toLowerCase(); // case insensitive
		// Pattern.quote makes the query a literal, so characters such as '.' or '(' match
		// themselves, and with CASE_INSENSITIVE a query "Beach" matches an album "my beach trip".
		// The one matcher is reused for each item through reset.
		Matcher m = Pattern.compile(Pattern.quote(patStr), Pattern.CASE_INSENSITIVE).matcher(""); //blank is okay first time, we over-ride with reset() later
		int len = fullListAdapter.getCount();
		Log.d(TAG,"fullListAdapter length:" + (len));
		for (int i=0;i<len;i++) {
			try {
				PictureVO vo = fullListAdapter.getItem(i);
				
				String name = " ";
				String album = " ";
				String description = " ";
				String date = " ";

				if (vo.name != null && vo.name != "") {
					name = vo.name;
				}
				if (vo.album != null && vo.album != "") {
					album = vo.album;
				}
				if (vo.description != null && vo.description != "") {
					description = vo.description;
				}
				if (vo.date != null && vo.date != "") {
					date = vo.date;
				}
				// Fields are joined with spaces and blanks stand in for missing ones, so a match
				// can span two fields, e.g. the query "s b" finds name "Pics" followed by album
				// "beach".
				m.reset(name + " " + album.toLowerCase() + " " + description.toLowerCase() + " " + date.toLowerCase());
				if (m.find()) {
					listModel.addItem(vo);
					listModel.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// A failing item is logged and skipped so the rest of the list is still filtered.
				e.printStackTrace();
			}
		}
    }
    
	protected void selectNone() {
		listModel.selectNone();
		listModel.notifyDataSetChanged();
	}

	protected void selectAll() {
		listModel.selectAll();
		listModel.notifyDataSetChanged();
	}

	private void showPleaseWaitDialog() {
		loadList();
	}
	
	private void loadList() {
		// An earlier loader is stopped and its queued albums dropped, so a refresh lists each
		// album once.
		if (loadListThread != null) {
			((LoadListThread) loadListThread).cancel();
		}
		mHandler.removeMessages(HandlerIDs.UPDATE_PROGRESS_DIALOG);
		fullListAdapter = null;
		loadListThread = new LoadListThread();
		loadListThread.start();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		int refreshIcon = R.drawable.ic_menu_refresh;
		// The menu's one item; selecting it calls refresh.
		MenuItem item = menu.add(0, MenuIDs.REFRESH_MENU, 0, R.string.menu_refresh);
		item.setIcon(refreshIcon);
		
		return true;
	}

    protected void setMenuBackground(){
    }
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		getLatestPrefs();
		
		switch (item.getItemId()) {
		case MenuIDs.REFRESH_MENU:
			refresh();
			break;
		default:
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
    /**
     * Relies on each row view carrying its PictureVO as its tag; only the album's bucket id is
     * passed on.
     */
    public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            PictureVO vo = (PictureVO)v.getTag();
            Log.d(TAG, "onItemClick - album_id: " + vo.album_id);
            handleItemClick(vo.album_id);
        }
    };
    
	private void handleItemClick(int albumID) {
		Intent i = new Intent(this, Pictables.class);
		i.setAction(Keys.ACTION_START);
		i.putExtra(Keys.ALBUM_ID, albumID);
		startActivityForResult(i, 0);
	}	
	
	private void getLatestPrefs() {
	}

	private class LoadListThread extends Thread{
		final int IMAGE_MAX_SIZE = 96;
		private boolean shouldRun = true;
		public LoadListThread() {
		}

		/**
		 * Synchronized with the send block in run, so once cancel returns this thread posts no
		 * further album.
		 */
		public synchronized void cancel() {
			shouldRun = false;
		}
		
		@Override
		public void run() {
	        ContentResolver cr = getContentResolver();
	        
	        /*
	         * Picture Albums
	         */
	        
	        String[] projection = new String[] {
	        		MediaStore.Images.Media._ID,
	        		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
	        		MediaStore.Images.Media.BUCKET_ID,
	        		MediaStore.Images.Media.DATA
	        };
	        
	        // No selection or sort order: every external image row is read, and which image of a
	        // bucket becomes its cover depends on the provider's row order.
	        Cursor c = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					projection, 
					null,
					null,
					null
			);
	        
	        int i = 0;
			List previousAlbumIDs = new ArrayList();
			
			// The "all images" entry, id -1, is posted before any row is read, so it heads the
			// list and appears even when no cursor is returned.
			PictureVO voAll = new PictureVO();
			voAll.id = -1;
			voAll.album = getString(R.string.all_images_album_name);
			voAll.description = getString(R.string.all_images_album_desc);
			mHandler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG, voAll).sendToTarget();
			
			if (c == null) {
				mHandler.obtainMessage(HandlerIDs.LIST_LOADED, null).sendToTarget();
			} else {
				if (c.moveToFirst()) {
					do {
						i++;
						PictureVO vo = new PictureVO();

						vo.id = c.getLong( c.getColumnIndex(MediaStore.Images.Media._ID) );
						vo.album = c.getString( c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) );
						vo.album_id = c.getInt( c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID) );
						
						// Only the first row seen for each bucket id becomes an album entry; later
						// images from the same bucket are skipped without any decoding.
						if (!previousAlbumIDs.contains(vo.album_id)) {
								previousAlbumIDs.add(vo.album_id);
								
								vo.fullPath = c.getString( c.getColumnIndex(MediaStore.Images.Media.DATA) );
								
								Bitmap bmp = null;

								try {
									BitmapFactory.Options o = new BitmapFactory.Options();
									BitmapFactory.Options fullSizedImageOptions = new BitmapFactory.Options();

									o.inJustDecodeBounds = true;
									fullSizedImageOptions.inJustDecodeBounds = true;
									// Bounds-only decode of the full file: it fills outWidth and
									// outHeight with the image's stored size without allocating
									// pixels.
									BitmapFactory.decodeFile(vo.fullPath,fullSizedImageOptions);
									
									// This first call, with inJustDecodeBounds set in o, is used
									// to learn the thumbnail's size for the scale below.
									MediaStore.Images.Thumbnails.getThumbnail(
						        			cr,
						        			vo.id,
						        			MediaStore.Images.Thumbnails.MINI_KIND,
						        			o
						        			);
									vo.width = fullSizedImageOptions.outWidth;
									vo.height = fullSizedImageOptions.outHeight;
									
									int scale = 1;
									// calculate what the scale should be
									if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
										// Picks the power of two nearest, on a log scale, to the
										// longer side divided by 96: a 512x384 thumbnail gives
										// log(96/512)/log(0.5) ≈ 2.42, rounded to 2, so
										// inSampleSize 4 and about 128x96 pixels.
										scale = (int)Math.pow(2, (int)Math.round(Math.log(IMAGE_MAX_SIZE / 
									   		   (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
									}
									o.inSampleSize = scale;
									o.inJustDecodeBounds = false;
									bmp = MediaStore.Images.Thumbnails.getThumbnail(
						        			cr,
						        			vo.id,
						        			MediaStore.Images.Thumbnails.MINI_KIND,
						        			o
						        			);
									
								} catch (Exception e) {
									// A decode failure leaves bmp null; the album is still posted,
									// just without an image.
									e.printStackTrace();
								}
								vo.imageObj = bmp;
								Log.d(TAG, i + " " + vo.album);
								// Checked under the same lock as cancel, so a cancelled loader
								// cannot post an album after loadList has cleared the queue.
								synchronized (this) {
									if (shouldRun)
										mHandler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG, vo).sendToTarget();
								}
						}
					} while (c.moveToNext() && shouldRun);
				}
				c.close();
				// Sent once the cursor is exhausted, and also when the query returns no cursor.
				// The handler only acts on UPDATE_PROGRESS_DIALOG.
				mHandler.obtainMessage(HandlerIDs.LIST_LOADED, null).sendToTarget();
			}
		}
	}
	
	/**
	 * Tears the list down and reruns onCreate: with listModel null it builds a new adapter and
	 * starts a fresh load through loadList, which cancels the running loader, and the null intent
	 * keeps handleIntent from replaying an old search.
	 */
	public void refresh() {
		fullListAdapter = null;
		listModel.reset();
		listModel = null;
		setIntent(null);
		onCreate(null);
	}
}
