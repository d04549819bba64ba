/*
 * Serializes an object's public non-transient fields into an XML fragment with one child element
 * per field. The wrapper element is named after the simple class name and carries the full class
 * name in a pname attribute.
 */
package com.valretec.listables.donate.factories;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class XMLFactory {

	public static String createXMLFromVO(Object vo) {
		Class voClass = vo.getClass();
		Field[] fieldsArray = voClass.getFields();
		int len = fieldsArray.length;
		String xmlReturnString = "";
		String fullClassName = voClass.getName();
		String className = voClass.getSimpleName();

		xmlReturnString += "\n\t<" + className + " pname=\"" + fullClassName + "\" >" + "\n";

		for (int i = 0; i < len; i++) {
			Field f = fieldsArray[i];
			String fieldName = f.getName();
			String val = "";
			int modsInt = f.getModifiers();

			if (!Modifier.isTransient(modsInt)) {
				try {
					// A null field value throws on toString, is caught below and leaves val empty,
					// so the element is written with no content. htmlEncode escapes markup
					// characters in the value.
					val = f.get(vo).toString();
					val = TextUtils.htmlEncode(val);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The type attribute holds Class.toString, such as "class java.lang.String" for
				// objects or just "int" for primitives.
				xmlReturnString += "\t\t<" + fieldName + " type=\"" + f.getType().toString() + "\">" + val + "</" + fieldName + ">" + "\n";
			}
		}

		xmlReturnString += ("\t</" + className + ">" + "\n");

		return xmlReturnString;
	}

}
