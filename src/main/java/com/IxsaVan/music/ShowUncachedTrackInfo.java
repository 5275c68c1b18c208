/*
 * Replaces waiting dialog 3 with track-info dialog 2 for an item that has no song info. It fills
 * the activity's shared track-info fields from the AudioItem alone.
 */
package com.IxsaVan.music;

/**
 * Opens the track-info dialog without song info, showing only the item's title and description.
 */
final class ShowUncachedTrackInfo implements Runnable {
    final Audio540877 activity;
    final AudioItem audioItem;

    ShowUncachedTrackInfo(Audio540877 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio540877.clearTrackInfo(activity);
        Audio540877.fillTrackInfoViews(activity);
        // Every other field is blanked so nothing from an earlier track remains.
        activity.trackInfoTitle = this.audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        // The views are refreshed only after every field is set, so the dialog never shows a mix
        // of old and new values.
        Audio540877.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
