/*
 * Holds two public static web addresses that other code reads to open store listing pages.
 */
package com.belmera.mute.util;

public class Links {
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.belmera.mute";
    public static String developerUrl = "https://play.google.com/store/apps/dev?id=0000000000000000000";
}
