/*
 * Reacts to a finished offline-count task by showing a banner with the number of queued messages.
 * On the first positive count it attaches the overlay and wires its send button to start a sync.
 * Later counts reset the existing banner to its initial state, and the count text is then
 * refreshed.
 */
package com.talranex.mobile.hosts.android.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;

public final class OfflineMessagesListener implements AsyncTaskCallbacks.AsyncTaskListener {

    final Activity activity;
    final OfflineMessagesController controller;

    public OfflineMessagesListener(final OfflineMessagesController controller, final Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onAsyncTaskCompleted(Object asyncTaskResult) {
        // The task result must be a Long; this cast is outside the try, so another type throws.
        Long offlineMessages = (Long) asyncTaskResult;

        try {

            // A count of -1 or 0 leaves the banner untouched.
            if (offlineMessages != -1 && offlineMessages != 0) {

                final View overlay = activity.findViewById(R.id.offline_messages);

                // No banner view yet means it is not attached; attachOverlay places it
                // controller.topMargin pixels from the top, so topMargin must be set before the
                // task completes.
                if (overlay == null) {

                    //Attaches the view to the top of View Content
                    controller.attachOverlay(controller.inflater, (ViewGroup) activity.findViewById(R.id.view_holder), activity.findViewById(R.id.view_content), new Point(0, controller.topMargin));

                    ((TextView) activity.findViewById(R.id.offline_messages_send)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a network only the no-internet dialog appears and the banner
                            // keeps its state.
                            if (!AppUtils.isNetworkAvailable(activity)) {
                                AppUtils.showNoInternetDialog(activity);
                            } else {

                                //Toggles the overlay to the progress state
                                OfflineMessagesController.toggleOfflineMessagesView(controller, OfflineMessagesController.OfflineStatus.PROGRESS);

                                //Then triggers the Sync Service
                                AppUtils.startSyncService(activity, true);
                            }
                        }
                    });

                } else {
                    //Resets the view to the initial state
                    OfflineMessagesController.toggleOfflineMessagesView(controller, OfflineMessagesController.OfflineStatus.INITIAL);
                }

                // Looked up after either branch, so the view exists once attached.
                View offlineCountText = activity.findViewById(R.id.offline_messages_txt);

                // One message uses the singular label; any other count, e.g. 3, is formatted into
                // the plural label.
                if (offlineMessages == 1) {

                    ((TextView) offlineCountText).setText(activity.getString(R.string.item_queue_label_singular));

                } else {

                    ((TextView) offlineCountText).setText(activity.getString(R.string.item_queue_label_plural, offlineMessages));

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancellation leaves the banner as it is.
     */
    @Override
    public void onAsyncTaskCancelled(Object asyncTaskResult) {

    }

}
