/*
 * Maps sync-progress broadcasts onto the offline banner's three states through the controller it
 * was built with.
 */
package com.talranex.mobile.hosts.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talranex.mobile.hosts.android.services.SyncDataService;

public final class OfflineSyncReceiver extends BroadcastReceiver {

    final OfflineMessagesController controller;

    public OfflineSyncReceiver(final OfflineMessagesController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to -1 for progress and 0 for error, and neither default passes a
        // greater-than-zero test.
        int syncProgress = intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", -1);
        int syncError = intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR", 0);

        // Progress value 4 marks a finished sync
        if (syncProgress == SyncDataService.PROGRESS_FINISHED) {

            OfflineMessagesController.toggleOfflineMessagesView(controller, OfflineMessagesController.OfflineStatus.COMPLETE);

        } else if (syncProgress > 0) {

            // Tested after the finished check, so any other positive progress keeps the banner in
            // the progress state.
            OfflineMessagesController.toggleOfflineMessagesView(controller, OfflineMessagesController.OfflineStatus.PROGRESS);

        } else if (syncError > 0) {

            //TODO: Manage Error

        } else {

            // Reached when progress is neither finished nor positive and no error is set, e.g.
            // both extras missing, returning the banner to its send prompt.
            OfflineMessagesController.toggleOfflineMessagesView(controller, OfflineMessagesController.OfflineStatus.INITIAL);

        }

    }

}
