/*
 * Connects one metadata load for a single audio item to the activity. On success it hands the item
 * and the parsed metadata to the activity's track-info display. On an error it only records the
 * page the server returned.
 */
package com.IxsaVan.music;

/**
 * Shows track info once metadata arrives. On error codes -1 and -3 the returned HTML is kept on
 * the activity; other codes are ignored.
 */
final class ShoutcastInfoListener implements TrackMetadataLoader.Listener {
    final Audio540877 activity;
    final AudioItem audioItem;

    ShoutcastInfoListener(Audio540877 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio540877.showTrackInfo(activity, this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -1 and -3 are the loader's format and stream-down errors, and both carry the
        // fetched page. Code -2 is a failed request with a null page, so it falls to default and
        // leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
