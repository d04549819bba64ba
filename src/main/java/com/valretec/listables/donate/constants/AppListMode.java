/*
 * String tags for app list modes, held as compile-time constants that callers inline.
 */
package com.valretec.listables.donate.constants;

public class AppListMode {
    public static final String CURRENTLY_INSTALLED = "CurrentlyInstalled";
    public static final String LOADED_FROM_XML = "LoadedFromXML";
    public static final String RECEIVED_FROM_BLUETOOTH = "LoadedFromXML";
}
