package com.talranex.mobile.hosts.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.async.OfflineMessagesAsyncTask;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the offline-messages banner view and its current status. Callers assign context, inflater
 * and topMargin before attaching.
 */
public class OfflineMessagesController {

	public int topMargin;
	private final String tag = OfflineMessagesController.class.getSimpleName();
	public Context context = null;
	public BroadcastReceiver syncReceiver = null;
	public LocalBroadcastManager broadcastManager = null;
	public OfflineMessagesAsyncTask messagesTask = null;
	public LayoutInflater inflater = null;
	View offlineView = null;
	OfflineStatus status = null;

	enum OfflineStatus {
		INITIAL, PROGRESS, COMPLETE
	}

	/**
	 * Expands/Collapses the offline messages view according to the current status
	 *
	 * INITIAL    -> Shows Count and Send Text
	 * PROGRESS   -> Shows Count and a Progress Bar
	 * COMPLETE   -> Shows Loading is Synced Text
	 *
	 * @param status
	 */
	static void toggleOfflineMessagesView(OfflineMessagesController controller, OfflineStatus status) {
		// This does nothing until attachOverlay has created offlineView. Any failure while
		// toggling is swallowed.
		if (controller.offlineView != null) {
			try {

				// The status is recorded before the view changes, even if those changes fail.
				controller.status = status;

				if (status == OfflineStatus.INITIAL){

					// Only INITIAL makes the banner visible. PROGRESS and COMPLETE assume it is
					// already shown.
					controller.offlineView.setVisibility(View.VISIBLE);

					controller.offlineView.findViewById(R.id.offline_messages_txt).setVisibility(View.VISIBLE);
					controller.offlineView.findViewById(R.id.offline_messages_send).setVisibility(View.VISIBLE);
					controller.offlineView.findViewById(R.id.offline_messages_progress).setVisibility(View.GONE);
					controller.offlineView.findViewById(R.id.offline_messages_complete).setVisibility(View.GONE);
					controller.animateStatus(status);

				} else

					if (status == OfflineStatus.PROGRESS){

						controller.offlineView.findViewById(R.id.offline_messages_txt).setVisibility(View.VISIBLE);
						controller.offlineView.findViewById(R.id.offline_messages_progress).setVisibility(View.VISIBLE);
						controller.offlineView.findViewById(R.id.offline_messages_send).setVisibility(View.GONE);
						controller.offlineView.findViewById(R.id.offline_messages_complete).setVisibility(View.GONE);
						controller.animateStatus(status);

					} else if (status == OfflineStatus.COMPLETE) {

						// The collapse chain starts before the children are swapped to the
						// completed text.
						controller.animateStatus(status);

						controller.offlineView.findViewById(R.id.offline_messages_complete).setVisibility(View.VISIBLE);
						controller.offlineView.findViewById(R.id.offline_messages_txt).setVisibility(View.GONE);
						controller.offlineView.findViewById(R.id.offline_messages_send).setVisibility(View.GONE);
						controller.offlineView.findViewById(R.id.offline_messages_progress).setVisibility(View.GONE);

					}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Attaches the overlay with the proper configuration to the specified activity
	 * This method will remove the R.id.view_content element and add an overlay in the
	 * newly created holder view.
	 *
	 * @param content The view to overlay this to.
	 * @throws InflateException
	 */
	final View attachOverlay(LayoutInflater layoutInflater, ViewGroup viewHolder, View content, Point attachPosition) throws Exception {
		// context must be an Activity. The cast failure propagates to the caller.
		final Activity activity = (Activity)context;
		FrameLayout overlayHolder;
		View root = activity.findViewById(R.id.overlay_holder);

		// An existing holder is reused. A new one takes content's layout params so it fills
		// content's slot.
		if (root != null) {
			overlayHolder = ((FrameLayout) root);
		} else {
			overlayHolder = (FrameLayout) layoutInflater.inflate(R.layout.view_overlay_holder, viewHolder, false);
			overlayHolder.setLayoutParams(content.getLayoutParams());
		}

		// Inflating against overlayHolder without attaching yields FrameLayout.LayoutParams, which
		// the cast below needs.
		offlineView = layoutInflater.inflate(R.layout.view_offline_messages, overlayHolder, false);

		if (attachPosition != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) offlineView.getLayoutParams();
			params.setMargins(attachPosition.x, attachPosition.y, 0, 0);
		}

		// content must leave its parent first, because a view with a parent cannot be added
		// elsewhere.
		viewHolder.removeView(content);

		overlayHolder.addView(content);
		overlayHolder.addView(offlineView);

		// A new holder goes in at index 0, not at content's previous index; a reused one keeps its place.
		if (overlayHolder.getParent() == null) {
			viewHolder.addView(overlayHolder, 0);
		}

		// Fonts are applied after attaching, covering both the content and the banner.
		TypefaceUtils.applyFonts(activity, overlayHolder);

		return overlayHolder;
	}

	/**
	 * Animates the Transition from the current state to the newly specified one og OfflineStatus
	 *
	 * @param status
	 */
	final void animateStatus(OfflineStatus status) {
		// If offlineView is still null, the failure is swallowed by the catch below.
		try {

			if (status == OfflineStatus.INITIAL){

				Animation expand = AnimationUtils.loadAnimation(context, R.anim.expand);
				offlineView.setAnimation(expand);

			} else if (status == OfflineStatus.PROGRESS){

				//Nothing to do yet

			} else if (status == OfflineStatus.COMPLETE) {

				// Collapse, then expand 500 ms later, then collapse again 1200 ms later.
				Animation collapse = AnimationUtils.loadAnimation(context, R.anim.collapse);

				Animation expand = AnimationUtils.loadAnimation(context, R.anim.expand);
				expand.setStartOffset(500);

				Animation collapseLater = AnimationUtils.loadAnimation(context, R.anim.collapse);
				collapseLater.setStartOffset(1200);

				List<Animation> chain = Arrays.asList(collapse, expand, collapseLater);

				AppUtils.chainAnimations(offlineView, chain);

			}

		} catch (Exception ex) {
		}
	}

}
