/*
 * Runs on the main thread, posted by Audio540877.getTrackInfo after SongInfo.read has run on a
 * worker thread. It writes the activity's trackInfo fields directly, then uses the activity's
 * static helpers to copy them into the views and show the dialog.
 */
package com.IxsaVan.music;

/**
 * Replaces dialog 3 with the track-info dialog 2, filled from the song info result.
 */
final class CachedTrackInfoListener implements SongInfoListener {
    final Audio540877 activity;
    final AudioItem audioItem;

    CachedTrackInfoListener(Audio540877 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSongInfo(SongInfo songInfo) {
        activity.removeDialog(3);
        Audio540877.clearTrackInfo(activity);
        activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog with artist, album and year blank. Title and
        // description always come from the audio item.
        if (songInfo != null) {
            activity.trackInfoArtist = songInfo.artist;
            activity.trackInfoAlbum = songInfo.album;
            activity.trackInfoYear = songInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        // updateTrackInfoViews only fills views that already exist. fillTrackInfoViews inflates
        // them first when there are none, so the fields reach the dialog in either case.
        Audio540877.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio540877.fillTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
