/*
 * Holds one static localization format that each `setLocalizationFormat` call replaces.
 */
package com.zenvira.whitenoise.library.events;

public class Event {
    private static String localizationFormat;

    public static void setLocalizationFormat(String format) {
        localizationFormat = format;
    }
}
