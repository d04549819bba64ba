/*
 * Serializable full contact record holding name parts, company, and lists of phones, addresses,
 * emails and instant-messenger entries. It can reduce itself to a ContactDisplayVO or render a
 * plain-text card. The photo is transient and is lost on serialization.
 */
package com.valretec.listables.donate.vo;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactVO implements Serializable {
	
	public long id;
	public Uri uri = null;
	public int contact_id;
	public String lookup = "";
	
	public String dateString = "";
	public String fullName = "";
	public String firstName = "";
	public String lastName = "";
	public String company = "";
	public String title = "";
	public String fullAddress = "";
	
	
	public boolean hasPhone = false;
	public boolean hasEmail = false;
	public boolean hasAddress = false;
	public boolean hasCompany = false;
	public boolean hasIM = false;
	
	public boolean useDefaultIcon = true;

	
	public ArrayList<PhoneVO> phoneVOList = new ArrayList<PhoneVO>();
	public ArrayList<AddressVO> addressVOList = new ArrayList<AddressVO>();
	public ArrayList<EmailVO> emailVOList = new ArrayList<EmailVO>();
	public ArrayList<InstantMessengerVO> InstanMessengerVOList = new ArrayList<InstantMessengerVO>();
	
	public transient Object photo;
	
	
	public ContactDisplayVO getContactDisplayVO() {
		
		PhoneVO pvo = new PhoneVO();
		EmailVO evo = new EmailVO();
		
		// The has-flags must agree with the lists: a flag set over an empty list makes get(0)
		// throw. Without the flag, the empty PhoneVO or EmailVO supplies an empty string.
		if(hasPhone) {
			pvo = phoneVOList.get(0);
		}
		if(hasEmail) {
			evo = emailVOList.get(0);
		}
		// Only the first phone and the first email reach the summary, and it starts unchecked.
		ContactDisplayVO vo = new ContactDisplayVO(this.id, this.fullName, false, pvo.number, this.lookup, evo.email);
		
		return vo;
	}
	
	public String getFormattedPlainText() {
		String contact = "";
			
		String phonesString = "";
		String addressString = "";
		String emailString = "";
		
		for(int i=0;i<addressVOList.size();i++) {
			// Each entry sits in its own try, so an entry that throws is left out and the rest
			// still print.
			try {
				AddressVO avo = addressVOList.get(i);
				addressString += avo.type + ":\r\n" + avo.fullAddress;
				addressString += "\n";
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		for(int i=0;i<emailVOList.size();i++) {
			try {
				EmailVO eevo = emailVOList.get(i);
				emailString += eevo.type + ": " + eevo.email;
				emailString += "\n";
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		for(int i=0;i<phoneVOList.size();i++) {
			try {
				PhoneVO ppvo = phoneVOList.get(i);
				phonesString += ppvo.type + ": " + PhoneNumberUtils.formatNumber(ppvo.number);
				phonesString += "\n";
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// The card runs name, phones, emails, addresses, then company, each entry ending in a
		// newline; a contact with no entries yields just the name line and the company line.
		contact += this.getFullName();
		contact += "\n";
		contact += phonesString;
		contact += emailString;
		contact += addressString;
		contact += this.getFullCompany();
		contact += "\n";
		
		return contact;
	}
	
	public String getPlainAddress() {
		String addressString = "";
		
		for(int i=0;i<addressVOList.size();i++) {
			AddressVO avo = addressVOList.get(i);
			// Addresses are joined with no separator between them.
			addressString += avo.fullAddress;
		}
		
		return addressString;
	}

	public String getFullName() {

		if(fullName != null) {
			return fullName;
		} else {
			return " ";
		}
	}

	public String getFullCompany() {
		
		if(company != null) {
			return company;
		} else {
			return " ";
		}
	}

}
