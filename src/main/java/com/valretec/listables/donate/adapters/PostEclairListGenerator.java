/*
 * Loads the full contact list on a background thread and streams it to a Handler as messages.
 * poplulateDisplayModel stores the handler in a shared field and starts a new PopulateThread,
 * which reads that field. The thread queries all contacts sorted by display name and sends
 * LIST_TOTAL with the count. It then sends one UPDATE_PROGRESS_DIALOG per contact, carrying a
 * ContactDisplayVO with the first phone and first email. Finally it sends LIST_LOADED.
 */
package com.valretec.listables.donate.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.vo.ContactDisplayVO;

public class PostEclairListGenerator {
	private static final String TAG = "PostEclairListGenerator";
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean D = false;
	private Context context;
	private Handler handler;
	/**
	 * Holds only the most recently started thread. Calling poplulateDisplayModel again starts
	 * another thread without stopping the first, and both read the same handler field.
	 */
	private PopulateThread populateThread;
	

	public PostEclairListGenerator(Context ctx){
		this.context = ctx;
	}
	
    public void poplulateDisplayModel(Handler handler){
    	this.handler = handler;    	
    	populateThread = new PopulateThread();
    	populateThread.start();
    }
       
    private class PopulateThread extends Thread{
    	Uri contactsURI = ContactsContract.Contacts.CONTENT_URI;
		/**
		 * Field initializers run on the calling thread during construction, so the resolver is
		 * obtained before run starts.
		 */
		ContentResolver cr = context.getContentResolver();
		
		public PopulateThread(){
			setName("PopulateThread");
		}
		
		@Override
		public void run(){
			String[] projection = new String[] {android.provider.BaseColumns._ID, 
					android.provider.ContactsContract.Contacts.DISPLAY_NAME,
					android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER,
					android.provider.ContactsContract.Contacts.LOOKUP_KEY	
			};
			
			String order = android.provider.ContactsContract.Contacts.DISPLAY_NAME + " ASC";
			Cursor people = cr.query(contactsURI, projection, null, null, order);
			int max = people.getCount();
			// arg1 carries the row count and arg2 is -1. This message goes out before any row
			// message.
			handler.obtainMessage(HandlerIDs.LIST_TOTAL, max, -1, null).sendToTarget();
			
			// Message 2 follows the rows, and comes even when there are none.
			if (people.moveToFirst()) {
				do {
					String phone = "";
					String email = "";
				    int id = people.getInt(people.getColumnIndex(BaseColumns._ID));
				    int name = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				    String contact = people.getString(name);
				    String has_phone = people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				    
				    // HAS_PHONE_NUMBER is read as text. Any value other than "0" triggers a phone
				    // query, so contacts without numbers skip it.
				    if(!has_phone.contentEquals("0")){
					    Cursor pNums = cr.query(
					    		android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					    		new String[] {android.provider.BaseColumns._ID, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER}, 
					    		android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"="+id, 
					    		null, 
					    		null);
					    // Only the first phone row is used, formatted for display. phone stays
					    // empty when there is none.
					    if (pNums.moveToFirst()){
					    	phone = PhoneNumberUtils.formatNumber(pNums.getString(pNums.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)));
					    }
					    pNums.close();
				    }
				    
				    // Email is queried for every contact, with no flag check, and only the first
				    // address is kept.
				    String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id;
				    Cursor em = context.getContentResolver().query(
				    		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				    		new String[] {android.provider.BaseColumns._ID, ContactsContract.CommonDataKinds.Email.DATA}, where, null, null);
				    
				    if(em.moveToFirst()){
				    	email = em.getString(em.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				    }
				    
				    em.close();
				    
				    int personIdField = people.getColumnIndex(BaseColumns._ID);
					// The id is read again as a long for the value object. The earlier int read
					// only feeds the where clauses.
					long rContactID = people.getLong(personIdField);
					
					int lookupField = people.getColumnIndex(android.provider.ContactsContract.Contacts.LOOKUP_KEY);
					String lookup = people.getString(lookupField);
				    
				    ContactDisplayVO vo = new ContactDisplayVO(rContactID, contact, false, phone, lookup, email);
				    handler.obtainMessage(HandlerIDs.UPDATE_PROGRESS_DIALOG, vo).sendToTarget();
				    
				    // A 30 ms pause after each row spaces out the messages, so 200 contacts add
				    // about 6 seconds. An interruption is printed and the loop continues.
				    try{Thread.sleep(30);} catch(InterruptedException e){ e.printStackTrace();}
				}while(people.moveToNext());
			}
			people.close();
			// Sent after the cursor is closed, so it comes last, after every row message.
			handler.obtainMessage(HandlerIDs.LIST_LOADED, null).sendToTarget();
		}
    }
}
