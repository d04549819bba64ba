/*
 * Builds a ContactVO for one contact. It first asks EclairAndBeyondContactLookups for the presence
 * flags and the full name, then fetches each detail list or the company only when its flag is
 * true.
 */
package com.valretec.listables.donate.factories;

import android.content.Context;

import com.valretec.listables.donate.adapters.EclairAndBeyondContactLookups;
import com.valretec.listables.donate.vo.ContactVO;

public class ContactVOFactory {
	private EclairAndBeyondContactLookups postEclairContacts;
	public ContactVOFactory(Context context) {
		// One lookup helper per factory, reused by every create call.
		postEclairContacts = new EclairAndBeyondContactLookups(context);
	}
	public ContactVO create(long contactID, String lookupKey) {
		ContactVO contactVO = new ContactVO();
		contactVO.id = contactID;
		contactVO.lookup = lookupKey;
		contactVO.hasPhone = postEclairContacts.getHasPhone(contactID, lookupKey);
		contactVO.hasEmail = postEclairContacts.getHasEmail(contactID, lookupKey);
		contactVO.hasIM = postEclairContacts.getHasIM(contactID, lookupKey);
		contactVO.hasAddress = postEclairContacts.getHasAddress(contactID, lookupKey);
		contactVO.hasCompany = postEclairContacts.getHasCompany(contactID, lookupKey);
		
		contactVO.fullName = postEclairContacts.getFullName(contactID, lookupKey);
						
		// The has-flags above must be set before these checks. A false flag skips that query and
		// leaves the field at whatever default ContactVO gives it.
		if(contactVO.hasPhone) {
			contactVO.phoneVOList = postEclairContacts.getPhonesArray(contactID, lookupKey);
		}
		if(contactVO.hasAddress) {
			contactVO.addressVOList = postEclairContacts.getAddressesArray(contactID, lookupKey);
		}
		
		if(contactVO.hasEmail) {
			contactVO.emailVOList = postEclairContacts.getEmailsArray(contactID, lookupKey);
		}
		
		if(contactVO.hasIM) {
			contactVO.InstanMessengerVOList = postEclairContacts.getIMsArray(contactID, lookupKey);
		}
		
		if(contactVO.hasCompany) {
			contactVO.company = postEclairContacts.getCompany(contactID, lookupKey);
		}
		
		

		return contactVO;
	}
}
