/*
 * The static volatile fields let the manager's worker thread publish a playlist that any thread
 * then reads. Each call replaces the previous playlist of that kind.
 */
package com.IxsaVan.music;

/**
 * Receives the playlists that Audio540877_PlaylistManager loads and expands. The app has no
 * playback, so it only keeps the last playlist of each kind.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
