/*
 * Callback through which a reader of a file's song info hands back its result.
 */
package com.IxsaVan.music;

public interface SongInfoListener {
    /**
     * songInfo is null when the file has no ID3v1 tag.
     */
    void onSongInfo(SongInfo songInfo);
}
