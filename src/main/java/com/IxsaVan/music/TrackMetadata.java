/*
 * Holds the one value parsed from the status page: the song title, which the loader has already
 * trimmed.
 */
package com.IxsaVan.music;

/**
 * What a Shoutcast stream server's status page says of the stream that is playing.
 */
public class TrackMetadata {
    public final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }
}
