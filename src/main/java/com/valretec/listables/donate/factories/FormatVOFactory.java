/*
 * Builds a new FormatVO for a type and format. It copies both values through, then fills the
 * extension, display name, icon and description from app resources for the matched format.
 */
package com.valretec.listables.donate.factories;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.FormatVO;

public class FormatVOFactory {
	/**
	 * c is read only inside the matched cases, so an unmatched format returns without touching it,
	 * while a matched one needs a non-null Context.
	 */
	public static FormatVO create(int type, int format, Context c) {
		FormatVO fmt = new FormatVO();
		fmt.type = type;
		fmt.format = format;
		// A format outside FORMAT_CSV to FORMAT_BBCODE returns a FormatVO with only type and format
		// set. Each known case decodes its icon bitmap on every call.
		switch(format) {
		// BBCode and plain text both use ".txt", so extension alone cannot identify the
		// format.
		case FormatVO.FORMAT_BBCODE:
			fmt.extension = FormatVO.EXTENTION_BBCODE;
			// Name and description are resource strings resolved through c, while the extension
			// comes from a FormatVO constant.
			fmt.name = c.getString(R.string.fmt_bbcode_title);
			// decodeResource returns null if the drawable cannot be decoded, which leaves icon
			// null.
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.bbcode_icon);
			fmt.description = c.getString(R.string.fmt_bbcode_description);
			break;
		case FormatVO.FORMAT_XML:
			fmt.extension = FormatVO.EXTENTION_XML;
			fmt.name = c.getString(R.string.fmt_xml_title);
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.xml_icon);
			fmt.description = c.getString(R.string.fmt_xml_description);
			break;
		case FormatVO.FORMAT_PLAINTEXT:
			fmt.extension = FormatVO.EXTENTION_TXT;
			fmt.name = c.getString(R.string.fmt_txt_title);
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.text_icon);
			fmt.description = c.getString(R.string.fmt_txt_description);
			break;
		case FormatVO.FORMAT_HTML:
			fmt.extension = FormatVO.EXTENTION_HTML;
			fmt.name = c.getString(R.string.fmt_html_title);
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.html_icon);
			fmt.description = c.getString(R.string.fmt_html_description);
			break;
		case FormatVO.FORMAT_VCARD:
			fmt.extension = FormatVO.EXTENTION_VCARD;
			fmt.name = c.getString(R.string.fmt_vcard_title);
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.vcard);
			fmt.description = c.getString(R.string.fmt_vcard_description);
			break;
		case FormatVO.FORMAT_CSV:
			fmt.extension = FormatVO.EXTENTION_CSV;
			fmt.name = c.getString(R.string.fmt_csv_title);
			fmt.icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.csv);
			fmt.description = c.getString(R.string.fmt_csv_description);
			break;
		}
		return fmt;
	}
}
