/*
 * Copies a ContactVO into the extras of a caller-supplied Intent and returns that same Intent,
 * modified in place. Emails and phones fill three slots each. The primary email and number values
 * come from the ContactDisplayVO, while their types come from slot 0. A slot with no entry keeps
 * an empty string and type 0.
 */
package com.valretec.listables.donate.factories;

import android.content.Intent;

import com.valretec.listables.donate.vo.ContactDisplayVO;
import com.valretec.listables.donate.vo.ContactVO;
import com.valretec.listables.donate.vo.EmailVO;
import com.valretec.listables.donate.vo.PhoneVO;

public class AddContactIntentFactory {
    public static Intent mergeContactVOWithIntent(ContactVO cvo, Intent intent) {
        // setType also clears any data URI set on the intent earlier.
        intent.setType("vnd.android.cursor.dir/contact");

        // cdvo, emailVOList and phoneVOList are all dereferenced without null checks, so each must
        // be set, even if only to an empty list.
        ContactDisplayVO cdvo = cvo.getContactDisplayVO();
        // Defaults for missing slots: with two emails, tertiary_email stays "" and
        // tertiary_email_type stays 0.
        String s2ndEmail = "";
        String s3rdEmail = "";
        int iemail1Type = 0;
        int iemail2Type = 0;
        int iemail3Type = 0;

        int iPhone1Type = 0;
        int iPhone2Type = 0;
        int iPhone3Type = 0;
        String s2ndNumber = "";
        String s3rdNumber = "";

        // At most indexes 0–2 are read, as the first, second and third email; anything past 2
        // does not reach the intent. An empty list leaves every slot at its default.
        for (int i = 0; i < cvo.emailVOList.size(); i++) {
            EmailVO evo = cvo.emailVOList.get(i);
            switch (i) {
                case 0:
                    String s1stMail = evo.email;
                    iemail1Type = evo.typeID;
                    break;
                case 1:
                    s2ndEmail = evo.email;
                    iemail2Type = evo.typeID;
                    break;
                case 2:
                    s3rdEmail = evo.email;
                    iemail3Type = evo.typeID;
                    break;
            }
        }

        // Same slotting as the emails: indexes 0–2 fill the first, second and third type and
        // number.
        for (int i = 0; i < cvo.phoneVOList.size(); i++) {
            PhoneVO pvo = cvo.phoneVOList.get(i);
            switch (i) {
                case 0:
                    String sFirstNumber = pvo.number;
                    iPhone1Type = pvo.typeID;
                    break;
                case 1:
                    s2ndNumber = pvo.number;
                    iPhone2Type = pvo.typeID;
                    break;
                case 2:
                    s3rdNumber = pvo.number;
                    iPhone3Type = pvo.typeID;
                    break;
            }
        }

        intent.putExtra("name", cvo.fullName);

        intent.putExtra("email", cdvo.email);
        intent.putExtra("email_type", iemail1Type);
        intent.putExtra("secondary_email", s2ndEmail);
        intent.putExtra("secondary_email_type", iemail2Type);
        intent.putExtra("tertiary_email", s3rdEmail);
        intent.putExtra("tertiary_email_type", iemail3Type);

        intent.putExtra("phone", cdvo.number);
        intent.putExtra("phone_type", iPhone1Type);
        intent.putExtra("secondary_phone", s2ndNumber);
        intent.putExtra("secondary_phone_type", iPhone2Type);
        intent.putExtra("tertiary_phone", s3rdNumber);
        intent.putExtra("tertiary_phone_type", iPhone3Type);

        // The postal extra is a single string from getPlainAddress, not separate address fields.
        intent.putExtra("postal", cvo.getPlainAddress());

        return intent;
    }
}
