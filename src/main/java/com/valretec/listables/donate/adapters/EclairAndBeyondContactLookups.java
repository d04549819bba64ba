/*
 * Reads one contact's details from the platform contacts provider by contact id, turning matching
 * rows into yes/no answers, value objects or single strings. Every query builds its where clause
 * by concatenating the id and runs through a ContentResolver. Each has-method only checks whether
 * at least one row exists. Each array method walks every row, turns each type code into a
 * localized label through the platform's label resource lookup, and upper-cases it. The lookup
 * argument is read only by getContactURI, and no state changes between calls, so the methods can
 * be called in any order.
 */
package com.valretec.listables.donate.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.valretec.listables.donate.vo.AddressVO;
import com.valretec.listables.donate.vo.EmailVO;
import com.valretec.listables.donate.vo.InstantMessengerVO;
import com.valretec.listables.donate.vo.PhoneVO;

import java.util.ArrayList;

public class EclairAndBeyondContactLookups {
	
	private Context context;
	/**
	 * Resolver taken once in the constructor and reused by every query except getIMsArray, which
	 * asks the context for its own.
	 */
	private ContentResolver cr;
	
	public EclairAndBeyondContactLookups(Context context){
		this.context = context;
		cr = context.getContentResolver();
	}
	
	/**
	 * True when at least one email data row exists for the contact id. The lookup argument is
	 * ignored, as in most methods here.
	 */
	public boolean getHasEmail(long id, String lookup){
		boolean emailTF = false;
		String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			emailTF = true;
			c.close();
		} else {
			emailTF = false;
			c.close();
		}
		
		return emailTF;
	}
	
	/**
	 * Builds one EmailVO per email row, in provider order, and returns an empty list when the
	 * contact has none. For example, a row with TYPE_HOME resolves to the localized "Home" label,
	 * stored as "HOME" in type, while typeID keeps the raw code.
	 */
	public ArrayList<EmailVO> getEmailsArray(long id, String lookup){
		ArrayList<EmailVO> emailsVOList = new ArrayList<EmailVO>(); 
		
		String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			do{
				EmailVO emailVO = new EmailVO();
				emailVO.typeID = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				int label = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailVO.typeID);
				String type = context.getString(label);
				emailVO.type = type.toUpperCase();
				emailVO.email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				emailVO.id = id;
				emailsVOList.add(emailVO);
			}while(c.moveToNext());
			
			c.close();
		}
		
		c.close();
		return emailsVOList;
	}
	
	/**
	 * Same existence test as getHasEmail, but against the structured postal address rows.
	 */
	public boolean getHasAddress(long id, String lookup){
		boolean addyTF = false;
		String where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + id;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			addyTF = true;
			c.close();
		} else {
			addyTF = false;
			c.close();
		}
		
		return addyTF;
	}
	
	//retrieve all addresses from contact
	public ArrayList<AddressVO> getAddressesArray(long id, String lookup){
		// One AddressVO per postal row, carrying both the provider's preformatted address and its
		// separate street, city, region, postcode and country parts.
		ArrayList<AddressVO> addressVOList = new ArrayList<AddressVO>();
		String where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + id;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			do{
				AddressVO addyVO = new AddressVO();
				addyVO.id = id;
				addyVO.fullAddress = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				// Only the upper-cased label is stored here. Unlike emails and phones, the numeric
				// type code is not kept on the value object.
				int typeId = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				int label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(typeId);
				String type = context.getString(label);
				addyVO.type = type.toUpperCase();
				addyVO.street = c.getString(c.getColumnIndex(StructuredPostal.STREET));
				addyVO.city = c.getString(c.getColumnIndex(StructuredPostal.CITY));
				addyVO.regionState = c.getString(c.getColumnIndex(StructuredPostal.REGION));
				addyVO.zip = c.getString(c.getColumnIndex(StructuredPostal.POSTCODE));
				addyVO.country = c.getString(c.getColumnIndex(StructuredPostal.COUNTRY));
				addressVOList.add(addyVO);
			}while(c.moveToNext());
		}
		
		c.close();
		return addressVOList;
	}
	
	/**
	 * Any exception thrown while querying or reading the cursor is swallowed, and the method
	 * returns false in that case.
	 */
	public boolean getHasPhone(long id, String lookup){
		boolean phoneTF = false;
		try{
			String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id;
			Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, null, null);
			if(c.moveToFirst()){
				phoneTF = true;
				c.close();
			} else {
				phoneTF = false;
				c.close();
			}
			
		} catch(Exception e){}
		return phoneTF;
	}
	
	//retrieve all phones from contact
	public ArrayList<PhoneVO> getPhonesArray(long id, String lookup){
		// One PhoneVO per phone row, with the number kept as stored and not formatted, plus both
		// the upper-cased label and the raw type code.
		ArrayList<PhoneVO> phonesVOList = new ArrayList<PhoneVO>();
		String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			do{
				PhoneVO phoneVO = new PhoneVO();
				phoneVO.id = id;
				phoneVO.number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int typeId = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				int label = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(typeId);
				phoneVO.type = context.getString(label).toUpperCase();
				phoneVO.typeID = typeId;
				phonesVOList.add(phoneVO);
			}while(c.moveToNext());
		}
		
		c.close();
		return phonesVOList;
	}
	
	/**
	 * IM rows live in the generic Data table, so the filter pairs the contact id with the IM MIME
	 * type. Only _ID is projected because existence is all that is checked. Failures return false.
	 */
	public boolean getHasIM(long id, String lookup){
		boolean imTF = false;
		
		try{
			String where = ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
			String[] projection = new String[] {ContactsContract.Data._ID};
			Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, null);
			if(c.moveToFirst()){
				imTF = true;
				c.close();
			} else {
				imTF = false;
				c.close();
			}
			
		} catch(Exception e){}
		return imTF;
	}
	
	//retrieve all IMs from contact
	public ArrayList<InstantMessengerVO> getIMsArray(long id, String lookup){
		// Unlike the other list getters, any exception makes this return null rather than a list,
		// so callers must tell null apart from an empty list.
		ArrayList<InstantMessengerVO> imVOList = null;
		try{
			imVOList = new ArrayList<InstantMessengerVO>();
			String where = ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
			Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
			if(c.moveToFirst()){
				do{
					InstantMessengerVO imVO = new InstantMessengerVO();
					imVO.id = id;
					imVO.im = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
					// Each IM gets two labels. Protocol comes from PROTOCOL through the protocol
					// label table, and type comes from TYPE through the type label table.
					int typeId = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
					int label = ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(typeId);
					imVO.protocol = context.getString(label).toUpperCase();
					int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
					int im_label = ContactsContract.CommonDataKinds.Im.getTypeLabelResource(type);
					imVO.type = context.getString(im_label).toUpperCase();
					imVOList.add(imVO);
				}while(c.moveToNext());
			}
			
			c.close();
			
		} catch(Exception e){
		
			imVOList = null;
		}
		
		return imVOList;
	}
	
	/**
	 * Organization rows also live in the Data table, matched by contact id plus the organization
	 * MIME type.
	 */
	public boolean getHasCompany(long id, String lookup){
		boolean coTF = false;
		String where = ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			coTF = true;
			c.close();
		} else {
			coTF = false;
			c.close();
		}
		
		return coTF;
	}
	
	/**
	 * Loops over every organization row, so when there are several, the last row's COMPANY wins.
	 * Returns an empty string when there are none.
	 */
	public String getCompany(long id, String lookup){
		String company = "";
		String where = ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			do{
				company = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			}while(c.moveToNext());
		}
		
		c.close();
		return company;
	}
	
	/**
	 * Checks only that a contact row with this id exists, then builds the URI from the lookup key,
	 * not the id. Returns null when no row matches. For example, lookup "abc" gives
	 * CONTENT_LOOKUP_URI followed by "/abc".
	 */
	public Uri getContactURI(long id, String lookup){
		Uri contactsURI = null;
		String where = ContactsContract.Contacts._ID + "=" + id;
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			String path = ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + lookup;
			contactsURI = Uri.parse(path);
		}
		
		c.close();
		return contactsURI;
	}
	
	public String getFullName(long id, String lookup){
		String fullName = "";
		String where = ContactsContract.Contacts._ID + "=" + id;
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, where, null, null);
		if(c.moveToFirst()){
			// The Phone constant names the same display name column that the Contacts query
			// returns. The result stays an empty string when no contact matches.
			fullName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		
		c.close();
		return fullName;
	}
	

}
