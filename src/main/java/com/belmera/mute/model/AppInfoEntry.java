package com.belmera.mute.model;

/**
 * Orders by sortKey. A null sortKey throws NullPointerException.
 */
public class AppInfoEntry implements Comparable<AppInfoEntry> {
    public String packageName;
    public String label;
    public String sortKey;

    @Override
    public int compareTo(AppInfoEntry other) {
        return sortKey.compareTo(other.sortKey);
    }
}
