package com.belmera.mute.model;

/**
 * Orders by sortKey. Comparing with a non-AppInfoEntry throws ClassCastException, and a null
 * sortKey throws NullPointerException.
 */
public class AppInfoEntry implements Comparable {
    public String title;
    public String summary;
    public String sortKey;

    @Override
    public int compareTo(Object other) {
        AppInfoEntry otherEntry = (AppInfoEntry) other;
        return sortKey.compareTo(otherEntry.sortKey);
    }
}
