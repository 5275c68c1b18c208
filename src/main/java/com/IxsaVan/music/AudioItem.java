/*
 * A track that does not change after it is built. Playlist.Store.load and Playlist.Expander.expand
 * create them, and file is the key that Audio540877 passes to the cache service for the track.
 */
package com.IxsaVan.music;

/**
 * One track of a playlist: its file's URL, title, description and track type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
