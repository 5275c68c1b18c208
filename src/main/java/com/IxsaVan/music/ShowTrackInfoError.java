/*
 * Ends a failed track-info lookup for the activity it holds. It removes a dialog and shows a
 * toast, so it has to run on the main thread.
 */
package com.IxsaVan.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class ShowTrackInfoError implements Runnable {
    final Audio540877 activity;

    ShowTrackInfoError(Audio540877 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog, unlike dismissDialog, drops the dialog, so the next showDialog(3) builds a
        // fresh one.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
